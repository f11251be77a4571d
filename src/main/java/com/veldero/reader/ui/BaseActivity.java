/*
 * Gives every reader screen a common setup: onCreate fills the shared fields with the application
 * context, resources, and the data, navigation and dialog helpers, stores the pad flag, and
 * records device info when none is held. A UiHandler bound to the activity accepts toast, dialog
 * and refresh messages and ends in onCreateDialog or updateUI.
 */
package com.veldero.reader.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.veldero.ah2.GlobalValue;
import com.veldero.ah2.R;
import com.veldero.reader.data.ImageManager;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.SessionManager;
import com.veldero.reader.data.WirelessDialogs;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.database.PrefStore;

public abstract class BaseActivity extends Activity {

	public Context context;
	protected Resources resources;
	protected ImageManager imgManager;
	protected WirelessDialogs dialogManager;
	public Navigator switchManager;
	protected GlobalValue globalValue;
	public BookDatabase dbManager;
	public SessionManager sessionManager;
	protected PrefStore xmlDB;
	/**
	 * UI handler, present as the UI thread's handler
	 */
	public Handler uiHandler = new UiHandler(this);

	/**
	 * Builds device info only when the session holds none, and it depends on sessionManager
	 * already being assigned, so it must run at the end of onCreate.
	 */
	private void checkEnv() {
		// 获取设备信息
		if (null == sessionManager.getDeviceInfo()) {
			sessionManager.setDeviceInfo(DeviceUtils.buildDeviceInfo(context));
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		globalValue = (GlobalValue) getApplication();
		resources = this.getResources();
		imgManager = ImageManager.getInstance(context);
		dbManager = BookDatabase.getInstance();
		sessionManager = SessionManager.getInstance();
		// The pad flag is set again every time any screen is created.
		sessionManager.setPad(DeviceUtils.isPad(context));
		xmlDB = PrefStore.getInstance();
		switchManager = Navigator.getInstance();
		dialogManager = WirelessDialogs.getInstance();
		checkEnv();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only the wireless settings id yields a dialog; any other id returns null.
		case R.id.dialog_wireless_setting:
			dialog = WirelessDialogs.createWirelessDialog(this);
			break;
		}
		return dialog;
	}

	/**
	 * Does nothing by default; UiHandler calls it with msg.arg1 boxed as an Integer, so subclasses
	 * override it to refresh their views.
	 */
	protected void updateUI(Object object) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resources = null;
		context = null;
	}

}
