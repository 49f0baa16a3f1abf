/*
 * Static readers of device facts. Only the sdk key touches storage: it is created on the first
 * call and read back afterwards. The other methods return the package name, a fixed OS name and
 * Build fields.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * What the sign-in request says about this device.
 */
public class DeviceInfo {

    /**
     * The device key: made once at random and kept in the preferences file "rkcloud_device".
     */
    public static synchronized String getSdkKey(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("rkcloud_device", Context.MODE_PRIVATE);
        String key = preferences.getString("sdk_key", null);
        // synchronized keeps two first calls in this process from storing different keys. Dropping
        // the UUID's 4 dashes leaves 32 hex characters.
        if (key == null) {
            key = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("sdk_key", key).commit();
        }
        return key;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
