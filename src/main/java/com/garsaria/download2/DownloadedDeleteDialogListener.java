/*
 * Acts on the option picked in the delete dialog for an entry of the activity's downloadedTasks
 * list. A which of 0 deletes the task through DownloadManager. A which of 1 deletes the task and
 * then its file. Any other value does nothing. After a delete, a long toast is shown, the entry at
 * the stored position is removed from downloadedTasks, and downloadedAdapter is told to redraw.
 */
package com.garsaria.download2;

import android.content.DialogInterface;
import android.widget.Toast;

/** 删除任务对话框的监听器 */
final class DownloadedDeleteDialogListener implements
		DialogInterface.OnClickListener {
	final DownloadedLongClickListener parent;

	DownloadedDeleteDialogListener(DownloadedLongClickListener downloadedLongClickListener, int id) {
		super();
		parent = downloadedLongClickListener;
		position = id;
	}

	/**
	 * Index into activity.downloadedTasks, fixed when the dialog was built; it must still point at
	 * the same task when an option is picked.
	 */
	private final int position;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			Toast.makeText(parent.activity.context, ResourceHelper.getInstance(parent.activity.context).getStringId("download_deleted_task_ok"), Toast.LENGTH_LONG)
			.show();
			DownloadManager.getInstance(parent.activity.context).deleteTask(parent.activity.downloadedTasks.get(position));
			parent.activity.downloadedTasks.remove(position);
			parent.activity.downloadedAdapter.notifyDataSetChanged();
		}else if (which == 1) {
			Toast.makeText(parent.activity.context, ResourceHelper.getInstance(parent.activity.context).getStringId("download_deleted_task_file_ok"), Toast.LENGTH_LONG)
			.show();
			DownloadManager.getInstance(parent.activity.context).deleteTask(parent.activity.downloadedTasks.get(position));
			// The file delete runs before the remove below, which shifts later entries and would
			// make this index point at another task.
			DownloadManager.getInstance(parent.activity.context).deleteTaskFile(parent.activity.downloadedTasks.get(position));
			parent.activity.downloadedTasks.remove(position);
			parent.activity.downloadedAdapter.notifyDataSetChanged();
		}
	}

}
