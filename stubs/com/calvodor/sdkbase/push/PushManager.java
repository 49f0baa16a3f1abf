package com.calvodor.sdkbase.push;

import android.content.Context;

import com.calvodor.sdkbase.RKCloudLog;

/**
 * Stand-in for the phone maker's push service that the SDK registers with. That service is not
 * part of this project, so registering gets no registration id and unregistering only logs.
 */
public class PushManager {
    private static final String TAG = "PushManager";
    private static final PushManager instance = new PushManager();
    private static String paramKey;
    private static String paramValue;
    private static String tags;

    public static PushManager getInstance() {
        return instance;
    }

    public static void setParams(String key, String value) {
        paramKey = key;
        paramValue = value;
    }

    public static void setTags(String pushTags) {
        tags = pushTags;
    }

    public void init(Context context) {
        RKCloudLog.d(TAG, "init push stand-in, params " + paramKey + "=" + paramValue + ", tags " + tags);
    }

    public void registerPush() {
        RKCloudLog.d(TAG, "registerPush: the stand-in has no push service to register with");
    }

    public void unregisterPush(String registerId) {
        RKCloudLog.d(TAG, "unregisterPush " + registerId);
    }
}
