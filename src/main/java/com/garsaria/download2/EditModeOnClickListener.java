/*
 * Turns the activity's edit mode on each time the attached view is clicked, by calling
 * setEditMode(true).
 */
package com.garsaria.download2;

import android.view.View;

final class EditModeOnClickListener implements View.OnClickListener {
	final DownloadListActivity activity;

	EditModeOnClickListener(DownloadListActivity downloadListActivity) {
		activity = downloadListActivity;
	}
	
	@Override
	public final void onClick(View view) {
		activity.setEditMode(true);
	}

}
