/*
 * Builds an AlertDialog that offers to open the system wireless settings. The static factory needs
 * no instance, while getInstance keeps one shared object whose constructor registers itself.
 */
package com.veldero.reader.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Builds the "network unavailable" dialog that BaseActivity shows for R.id.dialog_wireless_setting.
 */
public final class WirelessDialogs {
	private static WirelessDialogs instance;

	public WirelessDialogs() {
		instance = this;
	}

	/**
	 * The constructor stores itself in instance, so the discarded new expression is what fills it;
	 * any later explicit construction replaces the shared object.
	 */
	public static WirelessDialogs getInstance() {
		if (instance == null) {
			new WirelessDialogs();
		}
		return instance;
	}

	/**
	 * "Yes" opens the system's wireless settings, "No" cancels.
	 */
	public static Dialog createWirelessDialog(final Activity activity) {
		return new AlertDialog.Builder(activity).setTitle("温馨提示")
				.setMessage("网络不可用，是否打开网络设置？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Started from the activity passed in, so the settings screen opens over
						// that activity.
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
	}
}
