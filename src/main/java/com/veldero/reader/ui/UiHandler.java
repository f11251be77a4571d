/*
 * Dispatches messages to the owning activity by their what code: a toast, showing or dismissing a
 * dialog, or a UI refresh. In each case arg1 carries the string resource, the dialog id or the
 * refresh value.
 */
package com.veldero.reader.ui;

import android.os.Handler;
import android.os.Message;

import com.veldero.ah2.R;
import com.veldero.reader.net.DeviceUtils;

class UiHandler extends Handler {

	final BaseActivity activity;

	UiHandler(BaseActivity activity) {
		this.activity = activity;
	}

	public void handleMessage(Message msg) {

		switch (msg.what) {
		case R.id.ui_show_text:
			DeviceUtils.showToast(activity.context, msg.arg1);
			break;
		case R.id.ui_show_dialog:
			activity.showDialog(msg.arg1);
			break;
		case R.id.ui_dismiss_dialog:
			activity.dismissDialog(msg.arg1);
			break;
		case R.id.ui_update_ui:
			activity.updateUI(msg.arg1);
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}

}
