package com.selreren;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.selreren.rctexports.rkcloud.RKCloudPackage;

import java.util.Collections;
import java.util.List;

/**
 * The app's Application: it registers the app's React Native packages, and the SDK modules take it
 * as their context.
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public List<ReactPackage> getPackages() {
        return Collections.<ReactPackage>singletonList(new RKCloudPackage());
    }
}
