package com.garsaria.download2;

final class RefreshAdapterRunnable3 implements Runnable {
	final PendingTaskHolder holder;

	RefreshAdapterRunnable3(PendingTaskHolder pendingTaskHolder) {
		holder = pendingTaskHolder;
	}
	
	/**
	 * Redraws the downloading list; adapter updates must run on the UI thread.
	 */
	@Override
	public void run() {
		holder.activity.downloadingAdapter.notifyDataSetChanged();
	}
}
