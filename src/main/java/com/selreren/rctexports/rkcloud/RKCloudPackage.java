/*
 * MainApplication.getPackages supplies this package. React Native calls both factory methods with
 * its application context and builds each module on that context.
 */
package com.selreren.rctexports.rkcloud;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the SDK's modules and the video view with React Native.
 */
public class RKCloudPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds fresh module instances and a fresh ReactVideoManager, so nothing is
        // shared between React contexts.
        return Arrays.<NativeModule>asList(
                new RKCloudBaseModule(reactContext),
                new RKCloudLogModule(reactContext),
                new RKCloudConferenceModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new ReactVideoManager());
    }
}
