package com.garsaria.download2;

/**
 * Callback of one task on the downloading list: each event redraws the list on the UI thread, and
 * the finish moves the task to the downloaded list.
 */
final class PendingTaskHolder implements DownloadCallback {
	final DownloadListActivity activity;
	final DownloadTask task;

	PendingTaskHolder(DownloadListActivity downloadListActivity, DownloadTask downloadTask) {
		activity = downloadListActivity;
		task = downloadTask;
	}

	@Override
	public final void onStart() {
		activity.runOnUiThread(new RefreshDownloadingListRunnable(this));
	}

	@Override
	public final void onProgress(int progressValue, int max, int completePercent) {
		activity.runOnUiThread(new RefreshDownloadingListRunnable(this));
	}

	@Override
	public final void onPause() {
		activity.runOnUiThread(new RefreshDownloadingListRunnable(this));
	}

	@Override
	public final void onCancel() {
		activity.runOnUiThread(new RefreshDownloadingListRunnable(this));
	}

	@Override
	public final void onMessage(String message) {
		activity.runOnUiThread(new RefreshDownloadingListRunnable(this));
	}

	@Override
	public final void onFinish() {
		activity.runOnUiThread(new RestoreTaskRunnable(this));
	}
}
