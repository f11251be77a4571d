package com.garsaria.download2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Test screen: downloads the url in its field (filled from the intent's data) and lists the
 * download's messages.
 */
public class DownloadTestActivity extends Activity implements View.OnClickListener {
	EditText urlView;
	TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ResourceHelper.getInstance(this);
		setContentView(ResourceHelper.getLayoutId("download_test"));
		urlView = (EditText) findViewById(ResourceHelper.getViewId("download_test_url"));
		messageView = (TextView) findViewById(ResourceHelper.getViewId("download_test_messages"));
		urlView.setText(getIntent().getDataString());
		findViewById(ResourceHelper.getViewId("download_test_start")).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		DownloadManager.getInstance(this).addTask(urlView.getText().toString(), new DownloadActivityListener(this));
	}
}
