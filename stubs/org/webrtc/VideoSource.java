// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

/**
 * Takes the capture format from the capturer that feeds it; a remote source has a fixed size.
 */
public class VideoSource {
    private volatile int width;
    private volatile int height;
    private volatile int fps;
    private volatile boolean capturing;

    VideoSource(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    void onCaptureFormat(int width, int height, int fps, boolean capturing) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.capturing = capturing;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getFps() {
        return fps;
    }

    boolean isCapturing() {
        return capturing;
    }
}
