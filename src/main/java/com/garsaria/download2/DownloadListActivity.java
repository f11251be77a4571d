package com.garsaria.download2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The download manager screen: the tasks still downloading above, the downloaded ones below. A long
 * press, or in edit mode the delete icon of a row, offers to delete the task or the task and its
 * file; a tap on a downloaded task opens its file.
 */
public class DownloadListActivity extends Activity {
	Context context;
	List<DownloadTask> downloadingTasks;
	List<DownloadTask> downloadedTasks;
	ArrayAdapter<DownloadTask> downloadingAdapter;
	ArrayAdapter<DownloadTask> downloadedAdapter;
	private boolean editMode;
	private View editButton;
	private View doneButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		ResourceHelper.getInstance(this);
		setContentView(ResourceHelper.getLayoutId("download_list"));
		DownloadManager manager = DownloadManager.getInstance(this);
		downloadingTasks = manager.getTasks(false);
		downloadedTasks = manager.getTasks(true);
		// From now on the tasks still downloading report to this screen.
		for (DownloadTask task : downloadingTasks) {
			task.callback = new PendingTaskHolder(this, task);
		}

		DownloadingLongClickListener downloadingLongClickListener = new DownloadingLongClickListener(this);
		downloadingAdapter = new TaskAdapter(downloadingTasks, downloadingLongClickListener);
		ListView downloadingList = (ListView) findViewById(ResourceHelper.getViewId("download_downloading_list"));
		downloadingList.setAdapter(downloadingAdapter);
		downloadingList.setOnItemLongClickListener(downloadingLongClickListener);

		DownloadedLongClickListener downloadedLongClickListener = new DownloadedLongClickListener(this);
		downloadedAdapter = new TaskAdapter(downloadedTasks, downloadedLongClickListener);
		ListView downloadedList = (ListView) findViewById(ResourceHelper.getViewId("download_downloaded_list"));
		downloadedList.setAdapter(downloadedAdapter);
		downloadedList.setOnItemLongClickListener(downloadedLongClickListener);
		downloadedList.setOnItemClickListener(new ItemClickListener(this));

		editButton = findViewById(ResourceHelper.getViewId("download_edit"));
		editButton.setOnClickListener(new EditModeOnClickListener(this));
		doneButton = findViewById(ResourceHelper.getViewId("download_done"));
		doneButton.setOnClickListener(new EditModeOffClickListener(this));
		setEditMode(false);
	}

	/** In edit mode the rows show their delete icon and the done button replaces the edit button. */
	void setEditMode(boolean on) {
		editMode = on;
		editButton.setVisibility(on ? View.GONE : View.VISIBLE);
		doneButton.setVisibility(on ? View.VISIBLE : View.GONE);
		downloadingAdapter.notifyDataSetChanged();
		downloadedAdapter.notifyDataSetChanged();
	}

	/** Opens the file with the app that views its type. */
	void openDownloadedTask(DownloadTask task) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(task.file), MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(task.url)));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, ResourceHelper.getStringId("download_open_failed"), Toast.LENGTH_LONG).show();
		}
	}

	/** Rows of one list; the delete icon opens the list's delete dialog like a long press. */
	private final class TaskAdapter extends ArrayAdapter<DownloadTask> {
		private final AdapterView.OnItemLongClickListener deleteListener;

		TaskAdapter(List<DownloadTask> tasks, AdapterView.OnItemLongClickListener listener) {
			super(DownloadListActivity.this, 0, tasks);
			deleteListener = listener;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			DownloadViewHolder holder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(ResourceHelper.getLayoutId("download_item"), parent, false);
				holder = new DownloadViewHolder();
				holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("download_icon"));
				holder.actionView = (ImageView) convertView.findViewById(ResourceHelper.getViewId("download_action"));
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getViewId("download_title"));
				holder.sizeView = (TextView) convertView.findViewById(ResourceHelper.getViewId("download_size"));
				holder.statusView = (TextView) convertView.findViewById(ResourceHelper.getViewId("download_status"));
				holder.progressBar = (ProgressBar) convertView.findViewById(ResourceHelper.getViewId("download_progress"));
				convertView.setTag(holder);
			} else {
				holder = (DownloadViewHolder) convertView.getTag();
			}
			DownloadTask task = getItem(position);
			holder.iconView.setImageResource(task.finished ? android.R.drawable.stat_sys_download_done
					: android.R.drawable.stat_sys_download);
			holder.titleView.setText(task.file.getName());
			holder.sizeView.setText(Formatter.formatFileSize(context, task.size));
			holder.statusView.setText(task.message);
			holder.progressBar.setVisibility(task.finished ? View.GONE : View.VISIBLE);
			holder.progressBar.setProgress(task.total > 0 ? (int) (task.size * 100 / task.total) : 0);
			holder.actionView.setVisibility(editMode ? View.VISIBLE : View.GONE);
			final View row = convertView;
			holder.actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteListener.onItemLongClick((AdapterView<?>) parent, row, position, position);
				}
			});
			return convertView;
		}
	}
}
