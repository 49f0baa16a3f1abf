/*
 * Provides the one MveEngine implementation: a process-wide singleton that forwards each API call
 * to a single CloudMveSession. initialize must run first with a non-null Context. It points MveLog
 * at the listener and creates the session. Until then, every call except getVersion reports an
 * error through MveLog and returns false, null or nothing. The session is created once and kept,
 * so later initialize calls only replace the stored context and the logging listener.
 */
package com.app.log;

import android.content.Context;
import android.view.ViewGroup;

public class CloudMveEngine extends MveEngine {

    /**
     * The simple class name is the log tag, so a subclass logs under its own name.
     */
    protected String tag = getClass().getSimpleName();

    private static String sdkVersion = "1.1.4.1";

    /**
     * Volatile so that the unsynchronized first check in getSingleton sees a fully constructed
     * engine published by another thread.
     */
    private static volatile CloudMveEngine instance;

    protected Context appContext;

    /**
     * Set by the first successful initialize and never cleared here; null means initialize has not
     * yet succeeded.
     */
    private CloudMveSession session = null;

    /**
     * Protected: outside the package and subclasses, instances come only from getSingleton.
     */
    protected CloudMveEngine() {
    }

    /**
     * Double-checked locking. The outer check skips the lock once the engine exists, and the inner
     * check under the lock stops two threads racing on first use from each creating one. The lock
     * is the MveEngine class object, so it is shared with any other code that synchronizes on that
     * class.
     */
    public static MveEngine getSingleton() {
        if (instance == null) {
            synchronized (MveEngine.class) {
                if (instance == null) {
                    instance = new CloudMveEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean initialize(EventListener listener, Context context) {
        MveLog.logDebug(tag, "initialize with listener - context:" + context);
        if (context != null) {
            // Keeps the application context, not the caller's, so the long-lived singleton does
            // not hold on to a short-lived context such as an Activity.
            this.appContext = context.getApplicationContext();
            MveLog.setListener(listener);
            // The session keeps the listener it was created with. A second initialize with a
            // different listener redirects MveLog output only, not session events.
            if (session == null)
                session = new CloudMveSession(listener,appContext);
        } else {
            // A null context leaves the listener, context and session unchanged.
            return false;
        }
        return true;
    }

    @Override
    public String getVersion() {
        return sdkVersion;
    }

    @Override
    public boolean dial(String roomUrl, String roomName, String userId, String token, MediaType mediaType) {
        if (null == session) {
            MveLog.logError(tag, "dial cloudMVEInstance is null return");
            return false;
        }
        // True means the join was handed to the room client; whether the room is reached is
        // reported later through the listener.
        return session.dial(roomUrl, roomName, userId, token, mediaType);
    }

    @Override
    public boolean hangup() {
        if (null == session) {
            MveLog.logError(tag, "hangup cloudMVEInstance is null return");
            return false;
        }
        return session.hangup();
    }

    @Override
    public boolean setMediaServer(String roomId) {
        if (null == session) {
            MveLog.logError(tag, "setMediaServer cloudMVEInstance is null return");
            return false;
        }
        return session.setMediaServer(roomId);
    }

    @Override
    public void setVideoRenderMode(boolean isFullScreen) {
        if (null == session) {
            MveLog.logError(tag, "setVideoRenderMode cloudMVEInstance is null return");
            return;
        }
        session.setVideoRenderMode(isFullScreen);
    }

    @Override
    public boolean setVideoOptions(VideoOptionKey videoOptionKey, VideoOptionValue optionValue) {
        if (null == session) {
            MveLog.logError(tag, "setVideoOptions cloudMVEInstance is null return");
            return false;
        }
        return session.setVideoOptions(videoOptionKey,optionValue);
    }

    @Override
    public boolean setVideoDisplayRender(ViewGroup groupView, String peer) {
        if (null == session) {
            MveLog.logError(tag, "setVideoDisplayRender cloudMVEInstance is null return");
            return false;
        }
        return session.setVideoDisplayRender(groupView, peer);
    }

    @Override
    public String[] enumCameraList() {
        if (null == session) {
            MveLog.logError(tag, "enumCameraList cloudMVEInstance is null return");
            // Unlike the boolean methods, an uninitialized engine yields null here rather than an
            // empty array, so callers must check for it.
            return null;
        }
        return session.enumCameraList();
    }

    @Override
    public boolean setCaptureCamera(String cameraName, boolean roomCapture) {
        if (null == session) {
            MveLog.logError(tag, "setCaptureCamera cloudMVEInstance is null return");
            return false;
        }
        return session.setCaptureCamera(cameraName, roomCapture);
    }

    @Override
    public boolean stopCamera() {
        if (null == session) {
            MveLog.logError(tag, "stopCamera cloudMVEInstance is null return");
            return false;
        }
        return session.stopCamera();
    }

    @Override
    public boolean startCamera() {
        if (null == session) {
            MveLog.logError(tag, "startCamera cloudMVEInstance is null return");
            return false;
        }
        return session.startCamera();
    }

    @Override
    public boolean mute(boolean isMute, MediaType mediaType) {
        if (null == session) {
            MveLog.logError(tag, "mute cloudMVEInstance is null return");
            return false;
        }
        return session.mute(isMute, mediaType);
    }

    @Override
    public boolean muteRemoteMedia(boolean isMute, MediaType mediaType) {
        if (null == session) {
            MveLog.logError(tag, "muteRemoteMedia cloudMVEInstance is null return");
            return false;
        }
        return session.muteRemoteMedia(isMute, mediaType);
    }

    @Override
    public boolean muteRemoteUserMedia(boolean isMute, MediaType mediaType, String userName) {
        if (null == session) {
            MveLog.logError(tag, "muteRemoteUserMedia cloudMVEInstance is null return");
            return false;
        }
        return session.muteRemoteUserMedia(isMute, mediaType, userName);
    }

    @Override
    public void setDisplayName(String name) {
        if (null == session) {
            MveLog.logError(tag, "setDisplayNikeName cloudMVEInstance is null return");
            return;
        }
        MveLog.logInfo(tag, "setDisplayNikeName nikeName：" + name);
        // The session only stores the name; it is sent with the next dial, not to a call already
        // in progress.
        session.setDisplayName(name);
    }

    @Override
    public boolean sendTextMessage(String msg) {
        if (null == session) {
            MveLog.logError(tag, "sendTextMessage cloudMVEInstance is null return");
            return false;
        }
        return session.sendTextMessage(msg);
    }
}
