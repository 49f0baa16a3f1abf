package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.message.RKCloudCore;

import java.util.ArrayList;

import org.apache.http.HttpHost;

/**
 * The SDK's public entry points, a static facade over RKCloudCore.
 */
public class RKCloud {
    /**
     * Protocol type sent with conference requests.
     */
    private static final int PTYPE_MULTI_VIDEO = 4;

    public interface MessageCallBack {
        void onMessageReceive(ArrayList<String> messages);
    }

    /**
     * Signs in with appId and appKey as the user name and password.
     */
    public static void init(Context context, String appId, String appKey, InitCallBack callBack) {
        RKCloudCore.init(context, appId, appKey, callBack);
    }

    public static void unInit() {
        RKCloudCore.unInit();
    }

    public static void setDebugMode(boolean debug) {
        RKCloudCore.setDebug(debug);
    }

    public static void setRootHost(String host, int port) {
        RKCloudCore.setServerAddress(host, port);
    }

    public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
        RKCloudCore.setFatalExceptionCallBack(callBack);
    }

    public static boolean isSDKInitSuccess() {
        return RKCloudCore.isInitSuccess();
    }

    public static Context getContext() {
        return RKCloudCore.appContext;
    }

    public static String getUid() {
        return RKCloudCore.getUserId();
    }

    public static String getUserName() {
        return RKCloudCore.getUserName();
    }

    public static String getPwd() {
        return RKCloudCore.getPassword();
    }

    public static HttpHost getAPIHost() {
        return RKCloudCore.getApiHost();
    }

    /**
     * Sends a conference request with the signed-in session; the result reaches the request's
     * callback.
     */
    public static void multiVideoRequest(Request request) {
        RKCloudCore.apiClient.sendRequest(request, PTYPE_MULTI_VIDEO);
    }
}
