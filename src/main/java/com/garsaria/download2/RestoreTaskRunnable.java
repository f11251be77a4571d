/*
 * Moves holder.task between the activity's adapters: after refreshing downloadingAdapter, it adds
 * the task to downloadedAdapter and then removes it from downloadingAdapter.
 */
package com.garsaria.download2;

final class RestoreTaskRunnable implements Runnable {
	final PendingTaskHolder holder;

	RestoreTaskRunnable(PendingTaskHolder pendingTaskHolder) {
		holder = pendingTaskHolder;
	}
	
	@Override
	public void run() {
		holder.activity.downloadingAdapter.notifyDataSetChanged();
		holder.activity.downloadedAdapter.add(holder.task);
		holder.activity.downloadingAdapter.remove(holder.task);
	}
}
