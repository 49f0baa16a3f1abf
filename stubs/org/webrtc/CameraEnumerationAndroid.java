// Stand-in for the WebRTC media engine (org.webrtc): no media is captured, coded or sent.
package org.webrtc;

/**
 * The stand-in device has a back and a front camera.
 */
public class CameraEnumerationAndroid {
    private static final String[] DEVICES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"
    };

    public static String[] getDeviceNames() {
        return DEVICES.clone();
    }

    public static String getNameOfFrontFacingDevice() {
        return DEVICES[1];
    }
}
