/*
 * Defines the public API of the conferencing engine as an abstract class. Its static getInstance
 * always returns the CloudMveEngine singleton. Callers initialize with a listener and context,
 * configure capture options, dial a room and later hang up. The results of those calls arrive
 * asynchronously as numbered events through EventListener.
 */
package com.app.log;

import android.content.Context;
import android.view.ViewGroup;

public abstract class MveEngine {

    /**
     * Every call returns the same object, created lazily on first use.
     */
    public static MveEngine getInstance() {
        return CloudMveEngine.getSingleton();
    }
    public abstract boolean initialize(EventListener listener, Context context);
    public abstract String getVersion();
    public abstract boolean dial(String roomUrl, String roomName, String userId, String token, MediaType mediaType);
    public abstract boolean hangup();
    public abstract boolean setMediaServer(String roomId);
    public abstract void setVideoRenderMode(boolean isFullScreen);
    public abstract boolean setVideoOptions(VideoOptionKey videoOptionKey, VideoOptionValue optionValue);
    public abstract boolean setVideoDisplayRender(ViewGroup groupView, String peer);
    public abstract String[] enumCameraList();
    public abstract boolean setCaptureCamera(String cameraName, boolean roomCapture);
    public abstract boolean stopCamera();
    public abstract boolean startCamera();
    public abstract boolean mute(boolean isMute, MediaType mediaType);
    public abstract boolean muteRemoteMedia(boolean isMute, MediaType mediaType);
    public abstract boolean muteRemoteUserMedia(boolean isMute, MediaType mediaType, String userName);
    public abstract void setDisplayName(String name);
    public abstract boolean sendTextMessage(String msg);

    /**
     * Single callback for all engine output. The type number decides the payload's class; for
     * example, 3 carries a log string and 2 a stream change.
     */
    public interface EventListener {
        public void onEvent(int type, Object obj);
    }

    public enum MediaType {
        RKMVEMediaTypeAudio,
        RKMVEMediaTypeVideo,
        /**
         * dial accepts RKMVEMediaTypeAll, but the mute methods act only on the audio and video
         * values.
         */
        RKMVEMediaTypeAll
    }

    public enum VideoOptionKey {
        RKMVE_VideoResolutionKey,
        RKMVE_VideoBitrateKey,
        RKMVE_VideoFPSKey
    }

    /**
     * One flat set of values for all keys. Only values from the group matching the key change a
     * setting; for example, RKMVE_FPS_15 under the resolution key changes nothing.
     */
    public enum VideoOptionValue {
        RKMVE_Resolution_320,
        RKMVE_Resolution_352,
        RKMVE_Resolution_640,
        RKMVE_Resolution_1280,
        RKMVE_Resolution_1920,
        RKMVE_Bitrate_60,
        RKMVE_Bitrate_80,
        RKMVE_Bitrate_100,
        RKMVE_Bitrate_150,
        RKMVE_Bitrate_200,
        RKMVE_Bitrate_300,
        RKMVE_Bitrate_500,
        RKMVE_Bitrate_800,
        RKMVE_Bitrate_1000,
        RKMVE_Bitrate_1500,
        RKMVE_Bitrate_2000,
        RKMVE_Bitrate_3000,
        RKMVE_Bitrate_4000,
        RKMVE_Bitrate_5000,
        RKMVE_FPS_2,
        RKMVE_FPS_4,
        RKMVE_FPS_6,
        RKMVE_FPS_8,
        RKMVE_FPS_10,
        RKMVE_FPS_15,
        RKMVE_FPS_20,
        RKMVE_FPS_25
    }
  }
