// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A view that a video track is shown in. It draws nothing; it keeps the size of the last frame
 * it was given, its scaling and stacking, and tells its events of the first frame.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private VideoFrame lastFrame;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean onTop;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.events = rendererEvents;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    @Override
    public void setZOrderOnTop(boolean onTop) {
        super.setZOrderOnTop(onTop);
        this.onTop = onTop;
    }

    public boolean isZOrderOnTop() {
        return onTop;
    }

    public void release() {
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        boolean first = lastFrame == null;
        lastFrame = frame;
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            events.onFrameResolutionChanged(frame.width, frame.height, 0);
        }
    }

    public VideoFrame getLastFrame() {
        return lastFrame;
    }
}
