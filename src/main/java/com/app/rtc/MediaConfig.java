/*
 * Holds a publishing peer's requested capture size, frame rate, bitrate and camera name, which
 * WebRtcPeer reads in initialize and when it builds offers. Each field is volatile so a value set
 * on one thread is seen by another, and VideoParams is immutable and replaced whole.
 */
package com.app.rtc;

/**
 * Capture and send settings for a publishing peer. A zero width, height or fps, or a bitrate of
 * zero, means the default.
 */
public class MediaConfig {
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_FPS = 15;
    /**
     * In kilobits per second, the unit of the SDP b=AS line that WebRtcPeer writes.
     */
    public static final int DEFAULT_BITRATE = 500;

    private volatile VideoParams videoParams = new VideoParams(0, 0, 3, 0);
    private volatile int videoBitrate;
    /**
     * A null name makes WebRtcPeer open the front-facing camera.
     */
    private volatile String cameraName;

    public static class VideoParams {
        public final int width;
        public final int height;
        public final int format;
        public final int fps;

        public VideoParams(int width, int height, int format, int fps) {
            this.width = width;
            this.height = height;
            this.format = format;
            this.fps = fps;
        }
    }

    public void setVideoParams(VideoParams videoParams) {
        this.videoParams = videoParams;
    }

    public VideoParams getVideoParams() {
        return videoParams;
    }

    public void setVideoBitrate(int videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoBitrate() {
        return videoBitrate;
    }

    public void setCameraName(String cameraName) {
        this.cameraName = cameraName;
    }

    public String getCameraName() {
        return cameraName;
    }
}
