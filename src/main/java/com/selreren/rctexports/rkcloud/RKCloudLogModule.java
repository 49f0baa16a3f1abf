/*
 * Exposes the SDK logger's setup to JavaScript as RongKCloudLog. init hands the logger the
 * application context, and setDebug switches debug logging.
 */
package com.selreren.rctexports.rkcloud;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.selreren.MainApplication;
import com.calvodor.sdkbase.RKCloudLog;

public class RKCloudLogModule extends ReactContextBaseJavaModule
{
    public RKCloudLogModule(ReactApplicationContext _reactContext) {
        super(_reactContext);
    }

    @ReactMethod
    public void init() {
        // Takes the application instance, not the React context, as the logger's context.
        RKCloudLog.setContext(MainApplication.getInstance());
    }

    @ReactMethod
    public void setDebug(Boolean isDebug) {
        RKCloudLog.setDebug(isDebug);
    }

    @Override
    public String getName() {
        return "RongKCloudLog";
    }
}
