/*
 * Holds the state of one conference connection and translates between the engine API and
 * RoomClient. Some calls from CloudMveEngine go straight to the room client. Capture settings and
 * the display name are instead kept in fields and in a MediaConfig that dial passes to join, so
 * they must be set before dialing to take effect. In the other direction, RoomClient calls the
 * RoomCallback methods here, which turn stream, peer, message, ICE, error and network events into
 * numbered listener events with a small payload object. Width, height and frame rate are
 * remembered separately, so each option call rebuilds the complete capture parameters.
 */
package com.app.log;

import android.content.Context;
import android.view.ViewGroup;

import com.app.log.MveEngine.MediaType;
import com.app.rtc.MediaConfig;

import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public class CloudMveSession implements RoomCallback {

    protected String tag = getClass().getSimpleName();

    /**
     * Width, height and frame rate start at 0 and keep their last set value; setVideoOptions
     * combines all three each time it rebuilds VideoParams.
     */
    private Integer videoWidth = 0;

    private Integer videoHeight = 0;

    private Integer videoFps = 0;

    /**
     * Set by dial. onIceStateChanged dereferences it, so ICE events depend on dial having run
     * first.
     */
    private RoomInfo currentParams = null;

    private RoomClient roomManager = null;

    private MveEngine.EventListener listener = null;

    private Context appContext = null;

    /**
     * Capture configuration handed to every join. setVideoOptions, and setCaptureCamera with
     * roomCapture false, change only this object.
     */
    private MediaConfig mediaCapture = null;

    private MediaType mediaType = null;

    private String displayName = null;

    public CloudMveSession(MveEngine.EventListener listener, Context context) {
        this.listener = listener;
        // This session is passed as the room client's callback target, so the RoomCallback methods
        // below run for its events.
        roomManager = new RoomClient(this, null, context);
        mediaCapture = new MediaConfig();
    }

    public boolean dial(String roomUrl, String roomName, String userId, String token, MediaType mediaType) {
        this.mediaType = mediaType;
        // Captures the current displayName at this moment, so setDisplayName must come before dial
        // for the name to be sent.
        currentParams = new RoomInfo(userId, token, displayName, roomName, roomUrl, false);
        MveLog.logInfo(tag, "internalDial " + currentParams.describe());
        if (null != roomManager) {
            // Returns true once join is requested; the outcome of joining arrives through the
            // callbacks.
            roomManager.join(currentParams, mediaCapture);
        } else {
            MveLog.logInfo(tag, "internalDial for roomManager is null return");
            return false;
        }
        return true;
    }

    public boolean hangup() {
        MveLog.logInfo(tag, "internalHangup ");
        if(null == roomManager){
            return false;
        }
        roomManager.leave();
        return true;
    }

    public boolean setMediaServer(String roomId) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalSetMediaServer " + roomId + "--roomManager null return");
            return false;
        }
        // Example: roomId "abc" becomes "stun:abc", which is what setRoomId receives.
        String serverId = "stun:" + roomId;
        MveLog.logInfo(tag, "internalSetMediaServer " + serverId);
        roomManager.setRoomId(serverId);
        return true;
    }

    public void setVideoRenderMode(boolean isFullScreen) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalSetVideoRenderMode --roomManager null return");
            return;
        }
        MveLog.logInfo(tag, "internalSetVideoRenderMode renderMode  " + isFullScreen);
        roomManager.setVideoRenderMode(isFullScreen);
    }

    public boolean setVideoOptions(MveEngine.VideoOptionKey videoOptionKey, MveEngine.VideoOptionValue optionValue) {
        MveLog.logInfo(tag, "setVideoOptions " + videoOptionKey + "---values: " + optionValue);
        // A null key throws NullPointerException from this switch. Every handled key returns true,
        // whether or not the value matched.
        switch (videoOptionKey) {
            case RKMVE_VideoResolutionKey:
                // A value from another group, such as an FPS value, matches no case. Width and
                // height stay as they were, and VideoParams is still rebuilt from them.
                switch (optionValue) {
                    case RKMVE_Resolution_320:
                        videoWidth = 320;
                        videoHeight = 240;
                        break;
                    case RKMVE_Resolution_352:
                        videoWidth = 352;
                        videoHeight = 288;
                        break;
                    case RKMVE_Resolution_640:
                        videoWidth = 640;
                        videoHeight = 480;
                        break;
                    case RKMVE_Resolution_1280:
                        videoWidth = 1280;
                        videoHeight = 720;
                        break;
                    case RKMVE_Resolution_1920:
                        videoWidth = 1920;
                        videoHeight = 1080;
                        break;
                }
                // Example: after FPS_15 and then Resolution_640, this builds VideoParams(640, 480,
                // 3, 15). Before any FPS call, the frame rate passed is 0.
                mediaCapture.setVideoParams(new MediaConfig.VideoParams(videoWidth, videoHeight, 3, videoFps));
                break;
            case RKMVE_VideoFPSKey:
                switch (optionValue) {
                    case RKMVE_FPS_2:
                        videoFps = 2;
                        break;
                    case RKMVE_FPS_4:
                        videoFps = 4;
                        break;
                    case RKMVE_FPS_6:
                        videoFps = 6;
                        break;
                    case RKMVE_FPS_8:
                        videoFps = 8;
                        break;
                    case RKMVE_FPS_10:
                        videoFps = 10;
                        break;
                    case RKMVE_FPS_15:
                        videoFps = 15;
                        break;
                    case RKMVE_FPS_20:
                        videoFps = 20;
                        break;
                    case RKMVE_FPS_25:
                        videoFps = 25;
                        break;
                }
                // Uses the stored resolution, so setting FPS before any resolution sends a width
                // and height of 0.
                mediaCapture.setVideoParams(new MediaConfig.VideoParams(videoWidth, videoHeight, 3, videoFps));
                break;
            case RKMVE_VideoBitrateKey:
                // Bitrate is not kept in a field. A value outside this group leaves it at 0, and 0
                // is what setVideoBitrate receives.
                Integer bitrate = 0;
                switch (optionValue) {
                    case RKMVE_Bitrate_60:
                        bitrate = 60;
                        break;
                    case RKMVE_Bitrate_80:
                        bitrate = 80;
                        break;
                    case RKMVE_Bitrate_100:
                        bitrate = 100;
                        break;
                    case RKMVE_Bitrate_150:
                        bitrate = 150;
                        break;
                    case RKMVE_Bitrate_200:
                        bitrate = 200;
                        break;
                    case RKMVE_Bitrate_300:
                        bitrate = 300;
                        break;
                    case RKMVE_Bitrate_500:
                        bitrate = 500;
                        break;
                    case RKMVE_Bitrate_800:
                        bitrate = 800;
                        break;
                    case RKMVE_Bitrate_1000:
                        bitrate = 1000;
                        break;
                    case RKMVE_Bitrate_1500:
                        bitrate = 1500;
                        break;
                    case RKMVE_Bitrate_2000:
                        bitrate = 2000;
                        break;
                    case RKMVE_Bitrate_3000:
                        bitrate = 3000;
                        break;
                    case RKMVE_Bitrate_4000:
                        bitrate = 4000;
                        break;
                    case RKMVE_Bitrate_5000:
                        bitrate = 5000;
                        break;
                }
                mediaCapture.setVideoBitrate(bitrate);
                break;
        }
        return true;
    }

    public boolean setVideoDisplayRender(ViewGroup groupView, String peer) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalSetVideoDisplayRender --" + peer + "--roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalSetVideoDisplayRender --" + peer);
        roomManager.setRenderForPeer(groupView, peer);
        return true;
    }

    public String[] enumCameraList() {
        if(null == roomManager) {
            MveLog.logError(tag, "internalEnumCameraList --roomManager null return");
            return null;
        }
        MveLog.logInfo(tag, "internalEnumCameraList");
        // Lists device camera names through WebRTC's CameraEnumerationAndroid; the room client is
        // only checked, not used.
        return CameraEnumerationAndroid.getDeviceNames();
    }

    public boolean setCaptureCamera(String cameraName, boolean roomCapture) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalSetCaptureCamera --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalSetCaptureCamera -- cameraName--" + cameraName);
        // With roomCapture set, the running capture switches camera now. Otherwise the name is
        // only stored in mediaCapture and takes effect when the next dial joins.
        if(roomCapture) {
            roomManager.switchCamera(cameraName);
        } else {
            mediaCapture.setCameraName(cameraName);
        }
        return true;
    }

    public boolean stopCamera() {
        if(null == roomManager) {
            MveLog.logError(tag, "internalStopCamera --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalStopCamera ");
        // The success flag comes from the room client, unlike most methods here, which return true
        // after delegating.
        return roomManager.stopCamera();
    }

    public boolean startCamera() {
        if(null == roomManager) {
            MveLog.logError(tag, "internalStartCamera --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalStartCamera ");
        return roomManager.startCamera();
    }

    public boolean mute(boolean isMute, MediaType mediaType) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalMute --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalMute -- isMute:" + isMute + " mediaType--" + mediaType);
        // isMute is inverted into an enabled flag; for example, mute(true, audio) calls
        // setLocalAudioEnabled(false). RKMVEMediaTypeAll matches neither case, changes nothing and
        // still returns true. A null mediaType throws from the switch.
        switch (mediaType) {
            case RKMVEMediaTypeAudio:
                roomManager.setLocalAudioEnabled(!isMute);
                break;
            case RKMVEMediaTypeVideo:
                roomManager.setLocalVideoEnabled(!isMute);
                break;
        }
        return true;
    }

    public boolean muteRemoteMedia(boolean isMute, MediaType mediaType) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalMuteRemoteMedia --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalMuteRemoteMedia -- isMute:" + isMute + " mediaType--" + mediaType);
        // Same inverted mapping as mute, applied to the media of all remote participants.
        switch (mediaType) {
            case RKMVEMediaTypeAudio:
                roomManager.setRemoteAudioEnabled(!isMute);
                break;
            case RKMVEMediaTypeVideo:
                roomManager.setRemoteVideoEnabled(!isMute);
                break;
        }
        return true;
    }

    public boolean muteRemoteUserMedia(boolean isMute, MediaType mediaType, String userName) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalMuteRemoteUserMedia --roomManager null return");
            return false;
        }
        MveLog.logInfo(tag, "internalMuteRemoteUserMedia -- isMute:" + isMute + " mediaType--" + mediaType + " userName--" + userName);
        switch (mediaType) {
            case RKMVEMediaTypeAudio:
                // Same mapping, limited to the participant named userName.
                roomManager.setRemoteAudioEnabled(!isMute, userName);
                break;
            case RKMVEMediaTypeVideo:
                roomManager.setRemoteVideoEnabled(!isMute, userName);
                break;
        }
        return true;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public boolean sendTextMessage(String msg) {
        if(null == roomManager) {
            MveLog.logError(tag, "internalSendTextMessage --roomManager null return");
            return false;
        }
        MveLog.logError(tag, "internalSendTextMessage -- msg:" + msg);
        roomManager.sendTextMessage(msg);
        return true;
    }

    @Override
    public void onStreamAdded(RoomClient roomClient, MediaStream stream, RemoteParticipant peer) {
        if (listener != null) {
            // Event type 2 reports stream changes: the payload pairs the peer name with 1 for
            // added and 2 for removed.
            listener.onEvent(2, new LabelledValue(peer.getName(), 1));
        }
    }

    @Override
    public void onStreamRemoved(RoomClient roomClient, MediaStream stream, RemoteParticipant peer) {
        if (listener != null) {
            listener.onEvent(2, new LabelledValue(peer.getName(), 2));
        }
    }

    @Override
    public void onPeerJoined(RoomClient roomClient, RemoteParticipant peer) {
        if (listener != null) {
            // Event type 4 reports membership: 1 when a peer joins and 2 when it leaves, as in
            // onPeerLeft.
            listener.onEvent(4, new LabelledCount(peer.getName(), 1));
        }
    }

    @Override
    public void onPeerLeft(RoomClient roomClient, RemoteParticipant peer) {
        if (listener != null) {
            listener.onEvent(4, new LabelledCount(peer.getName(), 2));
        }
    }

    @Override
    public void onMessageReceived(RoomClient roomClient, String message, RemoteParticipant peer) {
        if (listener != null) {
            // Event type 1 delivers received text together with the sender's name.
            listener.onEvent(1, new ConnectionInfo(peer.getName(), message));
        }
    }

    @Override
    public void onIceStateChanged(RoomClient roomClient, PeerConnection.IceConnectionState iceState, RemoteParticipant peer) {
        // States without a case, such as NEW, are reported as 0. The others map in order, from
        // CHECKING = 1 to CLOSED = 6.
        Integer state = 0;
        switch (iceState) {
            case CHECKING:
                state = 1;
                break;
            case CONNECTED:
                state = 2;
                break;
            case COMPLETED:
                state = 3;
                break;
            case FAILED:
                state = 4;
                break;
            case DISCONNECTED:
                state = 5;
                break;
            case CLOSED:
                state = 6;
                break;
        }
        // Only the ICE state of the dialed peer is reported
        if(listener != null && peer.getId() == currentParams.localPeer.getId()) {
            // Event type 0 carries the peer name and the mapped state number.
            listener.onEvent(0, new StatusInfo(peer.getName(), state));
        }
    }

    @Override
    public void onConnectError(RoomClient roomClient, Error error) {
    }

    @Override
    public void onRoomError(RoomClient roomClient, Error error) {
        if (listener != null) {
            // Room errors share event type 5 with connection status. They are told apart by the
            // fixed code 7001 and a non-null error.
            listener.onEvent(5, new ErrorEvent(7001, error));
        }
    }

    @Override
    public void onConnectStatus(RoomClient roomClient, Integer status) {
        if (listener != null) {
            // The status number itself becomes the code, with no error object.
            listener.onEvent(5, new ErrorEvent(status, null));
        }
    }

    @Override
    public void onNetworkQuality(RoomClient roomClient, Integer state) {
        if (listener != null) {
            // Event type 6 passes the quality value as a bare Integer rather than a wrapper
            // object.
            listener.onEvent(6, state);
        }
    }

}
