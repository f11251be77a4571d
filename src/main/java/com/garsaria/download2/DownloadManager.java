package com.garsaria.download2;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tasks of this process, downloading and downloaded, and downloads each on a thread of
 * its own into the app's external download dir, under the last part of the url's path.
 */
public final class DownloadManager {
	private static DownloadManager instance;
	private Context context;
	private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();

	private DownloadManager(Context context) {
		this.context = context.getApplicationContext();
		ResourceHelper.getInstance(this.context);
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	/** Adds a task for url and starts downloading it; callback hears of its events. */
	public DownloadTask addTask(String url, DownloadCallback callback) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		final DownloadTask task = new DownloadTask(url, new File(dir, url.substring(url.lastIndexOf('/') + 1)));
		task.callback = callback;
		synchronized (tasks) {
			tasks.add(task);
		}
		new Thread() {
			@Override
			public void run() {
				download(task);
			}
		}.start();
		return task;
	}

	/** A new list of the tasks that are finished, or of those that are not. */
	public List<DownloadTask> getTasks(boolean finished) {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.finished == finished) {
					list.add(task);
				}
			}
		}
		return list;
	}

	/** Stops the task if it is still downloading and forgets it; its file stays. */
	public void deleteTask(DownloadTask task) {
		task.cancelled = true;
		synchronized (tasks) {
			tasks.remove(task);
		}
	}

	/** Deletes the task's file, whole or partial. */
	public void deleteTaskFile(DownloadTask task) {
		// Under the task's lock, so a stopped download cannot create the file after this.
		synchronized (task) {
			task.file.delete();
		}
	}

	private void message(DownloadTask task, String name, Object... args) {
		task.message = context.getString(ResourceHelper.getStringId(name), args);
		task.callback.onMessage(task.message);
	}

	private void download(DownloadTask task) {
		HttpURLConnection conn = null;
		try {
			message(task, "download_message_start", task.file.getName());
			task.callback.onStart();
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			task.total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out;
			synchronized (task) {
				if (task.cancelled) {
					in.close();
					task.callback.onCancel();
					return;
				}
				task.file.getParentFile().mkdirs();
				out = new FileOutputStream(task.file);
			}
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					if (task.cancelled) {
						task.callback.onCancel();
						return;
					}
					out.write(buffer, 0, n);
					task.size += n;
					task.callback.onProgress((int) task.size, (int) task.total,
							task.total > 0 ? (int) (task.size * 100 / task.total) : 0);
				}
			} finally {
				out.close();
				in.close();
			}
			task.finished = true;
			message(task, "download_message_finish", task.file.getName());
			task.callback.onFinish();
		} catch (IOException e) {
			message(task, "download_message_failed", task.file.getName(), e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
