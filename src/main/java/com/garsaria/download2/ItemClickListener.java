/*
 * Opens a tapped entry: the clicked position indexes activity.downloadedTasks and that task is
 * passed to openDownloadedTask. The list this listener is attached to must therefore stay in step
 * with downloadedTasks.
 */
package com.garsaria.download2;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
	final DownloadListActivity activity;

	ItemClickListener(DownloadListActivity downloadListActivity) {
		activity = downloadListActivity;
	}
	
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d("DownloadListActivity", "arg2" + position + " mDownloadedlist" + activity.downloadedTasks.size());
		activity.openDownloadedTask(activity.downloadedTasks.get(position));
	}
}
