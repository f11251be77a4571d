/*
 * Adapts DownloadCallback events for a DownloadTestActivity; only onMessage does anything, and
 * every other callback is empty.
 */
package com.garsaria.download2;

final class DownloadActivityListener implements DownloadCallback
{
	final DownloadTestActivity activity;

	DownloadActivityListener(DownloadTestActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel()
	{

	}

	@Override
	public final void onFinish()
	{
	}

	@Override
	public final void onMessage(String message)
	{
		// Wraps this listener and the message in a MessageRunnable and queues it on the activity's
		// UI thread.
		this.activity.runOnUiThread(new MessageRunnable(this, message));
	}

	@Override
	public final void onPause()
	{

	}

	@Override
	public final void onProgress(int progressValue, int max,
			int completePercent)
	{

	}

	@Override
	public final void onStart()
	{
	}

}
