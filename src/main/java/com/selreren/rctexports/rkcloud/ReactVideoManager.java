/*
 * View manager registered as RCTVideoView that creates ReactVideoViewGroup hosts and maps two
 * props onto them. Setting nativeId binds the SDK's video for that id into the view on the UI
 * queue thread. zOrderOnTop is stored on the view and applied to any renderer already inside it.
 * The conference module later reads both stored fields when it rebinds video.
 */
package com.selreren.rctexports.rkcloud;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.calvodor.conference.RKCloudConference;

import org.webrtc.SurfaceViewRenderer;

public class ReactVideoManager extends SimpleViewManager<ReactVideoViewGroup> {
    public static final String REACT_CLASS = "RCTVideoView";
    /**
     * Holds the context from the latest createViewInstance, which setNativeId uses to post its
     * work.
     */
    ThemedReactContext context;

    @Override
    public ReactVideoViewGroup createViewInstance(ThemedReactContext context) {
        this.context = context;

        return new ReactVideoViewGroup(context);
    }

    @Override
    @ReactProp(name = "nativeId")
    public void setNativeId(ReactVideoViewGroup view, final String nativeId) {
        // Stored before the empty check, so the conference module's tree search always sees the
        // current id. A removed prop comes as null and, like an empty id, selects no view.
        view.nativeId = nativeId;

        if (nativeId == null || nativeId.isEmpty()) {
            return;
        }

        context.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // Old children are removed first, so rebinding to a new id leaves only the new
                // renderer.
                view.removeAllViews();
                RKCloudConference rkCloudConference = RKCloudConference.getInstance();
                rkCloudConference.setVideoDisplay(nativeId, view);
            }
        });

    }

    @ReactProp(name = "zOrderOnTop", defaultBoolean = false)
    public void setZOrderOnTop(ReactVideoViewGroup view, boolean isOnTop) {
        // Stored so the conference module's setVideoDisplay can apply it to a renderer created
        // later.
        view.zOrderOnTop = isOnTop;

        SurfaceViewRenderer surfaceViewRenderer = view.getVideoView(view);

        if (surfaceViewRenderer != null) {
            surfaceViewRenderer.setZOrderOnTop(isOnTop);
            surfaceViewRenderer.setZOrderMediaOverlay(isOnTop);
        }
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

}
