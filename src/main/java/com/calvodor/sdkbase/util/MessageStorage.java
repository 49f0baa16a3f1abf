/*
 * Reads and writes strings in its own preferences file, and every write or remove commits
 * synchronously. It is not a singleton: each instance opens the same file through the context it
 * is given.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Text kept in its own preferences file, "rkcloud_storage", so that it outlives ConfigStore.clear.
 */
public class MessageStorage {
    private final SharedPreferences preferences;

    public MessageStorage(Context context) {
        preferences = context.getSharedPreferences("rkcloud_storage", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
