// Stand-in for the React Native host: its bridge needs native libraries that do not load here.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {

    public void setNativeId(T view, String nativeId) {
        view.setTag(nativeId);
    }
}
