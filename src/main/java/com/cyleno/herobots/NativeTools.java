package com.cyleno.herobots;

import android.provider.Settings;

public class NativeTools {

    // The device's ANDROID_ID, which the game's server knows the device by
    public static String getDeviceId() {
        return Settings.Secure.getString(MainActivity.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
