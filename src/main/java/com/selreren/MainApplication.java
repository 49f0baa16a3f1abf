package com.selreren;

import android.app.Application;

/**
 * The app's Application; the SDK modules take it as their context.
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
}
