/*
 * Full-screen start screen that offsets its content, then starts SplashLoadTask, which moves to
 * the shelf after a short pause.
 */
package com.veldero.ah2;

import android.os.Bundle;
import android.widget.RelativeLayout;

import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.ui.BaseActivity;

public class Splash extends BaseActivity {

	private SplashLoadTask loader;
	private RelativeLayout layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DeviceUtils.setFullScreen(this);
		setContentView(R.layout.splash);
        layout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        // The top margin is a fifth of screen height divided by density: 1920 / 3.0 * 0.2 = 128.
        lp.setMargins(0, (int)(DeviceUtils.getScreenHeight(context)/DeviceUtils.getDensity(context) *0.2f), 0, 0);
        layout.setLayoutParams(lp);
        DeviceUtils.getDeviceId2(context);
		this.loader = new SplashLoadTask(this);
		this.loader.execute(new String[0]);
	}

}
