/*
 * Tells the activity's downloadingAdapter to redraw, reaching the activity through the
 * PendingTaskHolder it was given.
 */
package com.garsaria.download2;

final class RefreshDownloadingListRunnable implements Runnable {
	final PendingTaskHolder holder;

	RefreshDownloadingListRunnable(PendingTaskHolder pendingTaskHolder) {
		holder = pendingTaskHolder;
	}
	
	@Override
	public final void run() {
		holder.activity.downloadingAdapter.notifyDataSetChanged();
	}
}
