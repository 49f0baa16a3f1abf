/*
 * Bridges the RKCloud SDK's base setup to JavaScript as the native module RongKCloudBase: debug
 * mode, root host, init and unInit. Init resolves or rejects a promise from the SDK's callback.
 * The constructor registers a fatal-exception callback, so SDK fatal errors reach JavaScript as
 * device events from the moment the module is built.
 */
package com.selreren.rctexports.rkcloud;

import android.support.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selreren.MainApplication;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;

public class RKCloudBaseModule extends ReactContextBaseJavaModule
{
    /**
     * Static, so the fatal-exception callback emits through the context of the most recently
     * constructed module.
     */
    private static ReactApplicationContext reactContext;

    public RKCloudBaseModule(ReactApplicationContext _reactContext) {
        super(_reactContext);
        reactContext = _reactContext;

        onRKCloudFatalException();
    }

    /**
     * Emits on the device event emitter; JavaScript listeners match on eventName, and params may
     * be null.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private void onRKCloudFatalException() {
        RKCloud.setOnRKCloudFatalExceptionCallBack(new RKCloudFatalExceptionCallBack() {
            @Override
            public void onRKCloudFatalException(int i) {
                WritableMap params = Arguments.createMap();
                // JavaScript receives the payload {errorCode: i} under the event name
                // OnRKCloudFatalException.
                params.putInt("errorCode", i);

                sendEvent(reactContext, "OnRKCloudFatalException", params);
            }
        });
    }

    @ReactMethod
    public void setDebugMode(Boolean isDebugMode) {
        RKCloud.setDebugMode(isDebugMode);
    }

    @ReactMethod
    public void setRootHost(String host, Integer port) {
        RKCloud.setRootHost(host, port);
    }

    @ReactMethod
    public void init(String appId, String appKey, Promise promise) {
        // The SDK gets the application instance, not the React context. The promise settles on
        // whichever callback fires.
        RKCloud.init(MainApplication.getInstance(), appId, appKey, new InitCallBack() {
            @Override
            public void onSuccess() {
                promise.resolve(null);
            }

            @Override
            public void onFail(int i) {
                // The reject code is the numeric SDK code as a string, e.g. failure 7 gives code
                // "7".
                promise.reject(String.valueOf(i),"RKCloud init fail");
            }
        });
    }

    @ReactMethod
    public void unInit() {
        RKCloud.unInit();
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.RongKCloudBase.
        return "RongKCloudBase";
    }
}
