/*
 * Shows the about screen by inflating the about layout after the shared BaseActivity setup.
 */
package com.veldero.reader.ui.action;

import android.os.Bundle;
import android.webkit.WebView;

import com.veldero.ah2.R;
import com.veldero.reader.ui.BaseActivity;

public class AboutActivity extends BaseActivity {

	private WebView browser;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
