package com.garsaria.download2;

/**
 * Adds one message of the download to the test screen's message list; runs on its UI thread.
 */
final class MessageRunnable implements Runnable {
	final DownloadActivityListener listener;
	final String message;

	MessageRunnable(DownloadActivityListener downloadActivityListener, String msg) {
		listener = downloadActivityListener;
		message = msg;
	}

	@Override
	public final void run() {
		listener.activity.messageView.append(message + "\n");
	}
}
