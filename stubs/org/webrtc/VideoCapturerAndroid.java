// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

import java.util.Arrays;

/**
 * A camera of the stand-in device. It captures nothing; it tells its source the format it was
 * started with.
 */
public class VideoCapturerAndroid {
    private String deviceName;
    private VideoSource source;
    private int width;
    private int height;
    private int fps;
    private boolean capturing;

    private VideoCapturerAndroid(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns null for a name the device does not have.
     */
    public static VideoCapturerAndroid create(String deviceName) {
        if (!Arrays.asList(CameraEnumerationAndroid.getDeviceNames()).contains(deviceName)) {
            return null;
        }
        return new VideoCapturerAndroid(deviceName);
    }

    synchronized void setSource(VideoSource source) {
        this.source = source;
        source.onCaptureFormat(width, height, fps, capturing);
    }

    public synchronized void startCapture(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        capturing = true;
        if (source != null) {
            source.onCaptureFormat(width, height, fps, true);
        }
    }

    public synchronized void stopCapture() {
        capturing = false;
        if (source != null) {
            source.onCaptureFormat(width, height, fps, false);
        }
    }

    public synchronized boolean switchCamera(String name) {
        if (!Arrays.asList(CameraEnumerationAndroid.getDeviceNames()).contains(name)) {
            return false;
        }
        deviceName = name;
        return true;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public void dispose() {
        stopCapture();
    }
}
