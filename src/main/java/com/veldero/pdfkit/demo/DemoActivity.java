/*
 * Activity that only displays the about layout and defines no other behavior.
 */
package com.veldero.pdfkit.demo;

import android.app.Activity;
import android.os.Bundle;

import com.veldero.ah2.R;

public class DemoActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
