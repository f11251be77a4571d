/*
 * On a long press in the list, opens a two-item dialog whose labels are looked up by resource name
 * through ResourceHelper. The pressed position and this listener go to a
 * DownloadedDeleteDialogListener, which acts on the chosen item against downloadedTasks.
 */
package com.garsaria.download2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/** 长按一个子选项的监听器 */
final class DownloadedLongClickListener implements AdapterView.OnItemLongClickListener {
	final DownloadListActivity activity;

	DownloadedLongClickListener(DownloadListActivity downloadListActivity) {
		activity = downloadListActivity;
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(activity.context);
		// Option 0 deletes the task only, option 1 also its file; DownloadedDeleteDialogListener
		// relies on this order.
		String mStrings[] = new String[2];
		// 查找资源ID前先确保资源类已初始化
		ResourceHelper.getInstance(activity.context);
		mStrings[0] = activity.context.getString(ResourceHelper.getStringId("download_delete_task"));
		ResourceHelper.getInstance(activity.context);
		mStrings[1] = activity.context.getString(ResourceHelper.getStringId("download_delete_task_file"));

		mBuilder.setItems(mStrings, new DownloadedDeleteDialogListener(this, position))
		.create().show();
		// Returning false tells the AdapterView that the long press was not consumed.
		return false;
	}
}
