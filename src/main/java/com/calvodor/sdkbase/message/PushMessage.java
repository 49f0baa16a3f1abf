/*
 * Parses push message text into a typed message and gives subclasses JSON getters that never
 * throw.
 */
package com.calvodor.sdkbase.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONObject;

public abstract class PushMessage {
    private static final String TAG = "f";

    /**
     * Returns null for empty text, unparsable JSON, a missing "type" or an unknown type. Both PPM
     * and PPMC yield a PpmMessage.
     */
    public static PushMessage parse(String messageText) {
        if (TextUtils.isEmpty(messageText)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(messageText);
            String type = json.getString("type");
            if ("PPM".equals(type)) {
                return PpmMessage.fromJson(json);
            } else if ("PPMC".equals(type)) {
                return PpmMessage.fromJson(json);
            } else {
                RKCloudLog.w(TAG, "unKnow message = " + messageText);
            }
        } catch (Exception e) {
            RKCloudLog.e(TAG, "build -- error info=" + e.getMessage(), e);
        }
        return null;
    }

    public abstract String getType();

    /**
     * has() turns an absent key into an empty string, and the catch turns any getString failure
     * into the same, so callers never see an exception.
     */
    static String getStringOrEmpty(JSONObject json, String key) {
        try {
            return json.has(key) ? json.getString(key) : "";
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getString -- not find key =" + key);
            return "";
        }
    }

    /**
     * Same pattern as getStringOrEmpty, with 0 for an absent key or a value getLong cannot
     * convert.
     */
    static long getLongOrZero(JSONObject json, String key) {
        try {
            return json.has(key) ? json.getLong(key) : 0;
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getLong -- not find key =" + key);
            return 0;
        }
    }
}
