/*
 * RelativeLayout that hosts the SDK's video renderer and carries the nativeId and zOrderOnTop
 * values used to find and configure it. Each requestLayout also posts a manual measure and layout
 * pass at the group's current bounds, so children added from native code are sized and placed.
 */
package com.selreren.rctexports.rkcloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.webrtc.SurfaceViewRenderer;

public class ReactVideoViewGroup extends RelativeLayout {
    public String nativeId;
    public boolean zOrderOnTop = false;

    public ReactVideoViewGroup(Context context) {
        super(context);
    }

    /**
     * Measures exactly at the current size, e.g. a 320×240 group measures its children against
     * 320×240, then lays out at the unchanged bounds.
     */
    private final Runnable measureAndLayout = new Runnable() {
        @Override
        public void run() {
            measure(
                    View.MeasureSpec.makeMeasureSpec(getWidth(),
                            View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getHeight(),
                            View.MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    };

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The pass is posted, not run inline, so it happens after the current layout request is
        // handled.
        post(measureAndLayout);
    }

    /**
     * Depth-first search that returns the first SurfaceViewRenderer at or below rootView, or null.
     * Callers pass the group itself.
     */
    public SurfaceViewRenderer getVideoView(View rootView) {
        if (rootView instanceof SurfaceViewRenderer) {
            return (SurfaceViewRenderer) rootView;
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;

            for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
                SurfaceViewRenderer videoView = getVideoView(rootViewGroup.getChildAt(i));

                if (videoView != null) {
                    return videoView;
                }
            }
        }

        return null;
    }
}
