/*
 * Application subclass set up once per process before any activity. Its constructor publishes the
 * instance and creates a shared task Vector with a lock object. onCreate stores the application
 * context in a static field, builds the reader's helper objects and records device details in
 * PrefStore on first run.
 */
package com.veldero.ah2;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.veldero.reader.data.ImageManager;
import com.veldero.reader.data.Navigator;
import com.veldero.reader.data.WirelessDialogs;
import com.veldero.reader.net.DeviceUtils;
import com.veldero.reader.database.BookDatabase;
import com.veldero.reader.database.PrefStore;

import java.util.Vector;

public class GlobalValue extends Application {
    private static GlobalValue instance;
    
	public static Context appContext;
	public static int defaultMode = 1;
	public static int alternateMode = 2;

    public GlobalValue() {
        instance = this;
        pendingTasks = new Vector();
        lock = new Object();
    }

    public Vector pendingTasks;
    public Object lock;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	

        // Set before the helper constructors run, and each of them receives this same context.
        appContext = getApplicationContext();
		// A failing constructor skips the ones after it, and the error is only printed.
		try {
			new ImageManager(appContext);
			new BookDatabase(appContext);
			new PrefStore(appContext);
			new Navigator();
			new WirelessDialogs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// deviceId and DeviceType are written only when no deviceId is stored, so later launches
		// keep the first values.
		if(TextUtils.isEmpty(PrefStore.getInstance().getString("deviceId")))
		{
			PrefStore.getInstance().putString("deviceId", DeviceUtils.getDeviceId2(appContext));
			PrefStore.getInstance().putString("DeviceType", DeviceUtils.getDeviceType(appContext));
		}
	}
	


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

}
