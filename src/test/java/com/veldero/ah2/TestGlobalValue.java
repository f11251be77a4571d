package com.veldero.ah2;

import android.provider.Settings;

/**
 * The device's part under Robolectric (robolectric.properties names this application): a real device
 * has an ANDROID_ID, which DeviceUtils.getDeviceId2 derives the device id from; Robolectric's has none.
 */
public class TestGlobalValue extends GlobalValue {

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
        super.onCreate();
    }
}
