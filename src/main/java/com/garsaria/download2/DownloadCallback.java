/*
 * Declares the events a download reports: lifecycle changes, progress and text messages.
 */
package com.garsaria.download2;

public interface DownloadCallback
{
	void onStart();

	void onProgress(int progressValue, int max, int completePercent);

	void onPause();

	void onCancel();

	void onFinish();

	void onMessage(String message);

}
