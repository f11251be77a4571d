package com.garsaria.download2;

final class RefreshAdapterRunnable1 implements Runnable {
	final PendingTaskHolder holder;

	RefreshAdapterRunnable1(PendingTaskHolder pendingTaskHolder) {
		holder = pendingTaskHolder;
	}
	
	/**
	 * Redraws the downloading list; adapter updates must run on the UI thread.
	 */
	@Override
	public final void run() {
		holder.activity.downloadingAdapter.notifyDataSetChanged();
	}
}
