/*
 * A lazily created singleton over one SharedPreferences file, with typed getters and setters.
 * Every write, remove and clear commits synchronously before returning. getLong and putLong only
 * forward to the long overloads, which gives callers a name that cannot pick the int overload by
 * mistake.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.sdkbase.message.RKCloudCore;

/**
 * The SDK's preferences, in the shared preferences file "rkcloud_config" of the application
 * context that RKCloudCore holds.
 */
public class ConfigStore {
    private static ConfigStore instance;
    private final SharedPreferences preferences;

    private ConfigStore(Context context) {
        preferences = context.getSharedPreferences("rkcloud_config", Context.MODE_PRIVATE);
    }

    /**
     * Created on the first call from RKCloudCore.appContext, so that context must be set by then;
     * synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore(RKCloudCore.appContext);
        }
        return instance;
    }

    public String get(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * The overload follows the default's static type: get(key, 10) reads an int. A key stored as
     * long must be read with a long default or getLong, because SharedPreferences throws
     * ClassCastException on a type mismatch.
     */
    public int get(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return get(key, defValue);
    }

    public void put(String key, String value) {
        // commit writes on the caller's thread, so the value is stored when put returns.
        preferences.edit().putString(key, value).commit();
    }

    public void put(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
