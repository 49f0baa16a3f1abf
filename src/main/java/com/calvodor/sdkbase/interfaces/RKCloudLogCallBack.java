package com.calvodor.sdkbase.interfaces;

/**
 * Gets every line RKCloudLog writes, with its android.util.Log level.
 */
public interface RKCloudLogCallBack {
    void onLog(int level, String tag, String message);
}
