/*
 * Turns the activity's edit mode off each time the attached view is clicked, by calling
 * setEditMode(false).
 */
package com.garsaria.download2;

import android.view.View;

final class EditModeOffClickListener implements View.OnClickListener {
	final DownloadListActivity activity;

	EditModeOffClickListener(DownloadListActivity downloadListActivity) {
		activity = downloadListActivity;
	}
	
	@Override
	public final void onClick(View view) {
		activity.setEditMode(false);
	}

}
