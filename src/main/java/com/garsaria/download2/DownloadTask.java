package com.garsaria.download2;

import java.io.File;

/**
 * One download: the url, the file it is saved to, the bytes received so far and the total (-1 while
 * unknown), the last message, and the callback told of its events. DownloadManager's download thread
 * changes it; a screen reads it and may take over the callback.
 */
public final class DownloadTask {
	final String url;
	final File file;
	volatile long size;
	volatile long total = -1;
	volatile boolean finished;
	volatile boolean cancelled;
	volatile String message;
	volatile DownloadCallback callback;

	DownloadTask(String url, File file) {
		this.url = url;
		this.file = file;
	}
}
