package com.veldero.ah2;

import android.os.Environment;
import android.provider.Settings;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The device's part under Robolectric (robolectric.properties names this application): a real device
 * has an ANDROID_ID, which DeviceUtils.getDeviceId2 derives the device id from, and a mounted SD card,
 * where the app keeps its books (each test gets its own); Robolectric's has neither.
 */
public class TestGlobalValue extends GlobalValue {

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
        super.onCreate();
    }
}
