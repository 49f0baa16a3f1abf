/*
 * Runs one conference session as a single shared instance that links an app-facing API, an HTTP
 * room service and a media engine. joinRoom marks the session started and fetches the room config.
 * The reply configures the engine and dials, then fetches member info, which fills the attendee
 * map. The engine reports back through onEvent, whose handlers update the shared flags and
 * attendee map and forward member changes to the callback given to joinRoom. Local mute and camera
 * actions post the new state to the server and broadcast it to peers in the msgtype/msgbody format
 * that processMessage reads. init must run first, since most methods return early while the engine
 * is null.
 */
package com.calvodor.conference.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.app.log.ConnectionInfo;
import com.app.log.ErrorEvent;
import com.app.log.LabelledCount;
import com.app.log.LabelledValue;
import com.app.log.MveEngine;
import com.app.log.MveEngine.EventListener;
import com.app.log.MveEngine.MediaType;
import com.app.log.MveEngine.VideoOptionKey;
import com.app.log.MveEngine.VideoOptionValue;
import com.app.log.MveLog;
import com.app.log.StatusInfo;
import com.calvodor.conference.RKCloudConfConfig;
import com.calvodor.conference.RKCloudConfInfo;
import com.calvodor.conference.RKCloudConfMemberState;
import com.calvodor.conference.RKCloudConfState;
import com.calvodor.conference.RKCloudConfUserObj;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKConfMediaType;
import com.calvodor.conference.RKConfMuteType;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.conference.interfaces.RKCloudConfCallback;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EventListener so that the engine, once initialized in init with this instance,
 * delivers every event to onEvent here.
 */
public class ConferenceImpl extends RKCloudConference implements EventListener {
    private static final String TAG = "a";

    /**
     * Counts consecutive bad-network reports. It returns to zero on any good report, after
     * reaching 5, and whenever the session is left or reset.
     */
    private int networkBadCount = 0;
    /**
     * Result of the last engine dial. The config reply reads it to decide whether to report error
     * 2, so it must be false before a new join.
     */
    private boolean dialed = false;
    /**
     * True only after a successful stopCamera. It gates startCamera and stopCamera so that each
     * acts only from the opposite state.
     */
    private boolean cameraStopped = false;
    /**
     * CONF_STATE_START from joinRoom until a successful leaveRoom (END) or resetState (INIT). Most
     * media calls refuse to act outside START.
     */
    private RKCloudConfState state = RKCloudConfState.CONF_STATE_INIT;
    /**
     * Set by switchMediaTo. processStream reapplies it to each remote video stream that arrives
     * later.
     */
    private boolean remoteMediaMuted = false;

    private Context context;
    private Request request;
    private RKCloudConfConfig config;
    private MveEngine mediaEngine;
    private RKCloudConfCallback callback;

    /**
     * Keyed by account name. parseConferenceMembers and processPeerState fill it, and a successful
     * leaveRoom clears it. getCurrAttendees hands out this same map object.
     */
    private Map<String, RKCloudConfUserObj> attendees;
    private RKCloudConfInfo confInfo;
    /**
     * Last quality asked for. switchVideoQuality compares against it to skip a switch to the
     * quality already in use.
     */
    private RKConfVideoQuality videoQuality;
    /**
     * captureDevice is kept so that switchVideoQuality can reselect the camera after rejoining.
     * roomName is reused for the rejoin and for every room request.
     */
    private String captureDevice = null, roomName;
    /**
     * Volatile because switchVideoQuality sets it on the caller's thread while a Timer thread
     * started in processStream clears it.
     */
    private volatile boolean switchingQuality = false;

    /**
     * Private, so getInstance is the only way to obtain the instance. The attendee map is created
     * once here and then cleared and reused, never replaced.
     */
    private ConferenceImpl() {
        attendees = new HashMap<>();
    }

    /**
     * The holder class is loaded only on the first call, so the instance is created lazily, and
     * JVM class initialization makes that creation happen once even across threads.
     */
    public static ConferenceImpl getInstance() {
        return ConferenceImpl.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static ConferenceImpl INSTANCE = new ConferenceImpl();
    }

    @Override
    public boolean init() {
        if (!RKCloud.isSDKInitSuccess()) {
            RKCloudLog.d(TAG, "--init RKCloud has not been init.");
            return false;
        }

        boolean initResult = true;
        MveLog.configure(true, true);
        if (context == null) {
            context = RKCloud.getContext();
        }
        state = RKCloudConfState.CONF_STATE_INIT;
        if (mediaEngine == null) {
            mediaEngine = MveEngine.getInstance();
            // Registers this instance as the engine's event listener. The result becomes init's
            // return value.
            initResult = mediaEngine.initialize(this, context);
        }
        RKCloudLog.d(TAG,"--conference sdk init version = "+sdkVision());

        return initResult;
    }

    @Override
    public void unInit() {
        RKCloudLog.d(TAG, "--sdk unInit ");
        confInfo = null;
        config = null;
    }

    @Override
    public String sdkVision() {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--sdkVision RKCloudMVE is object null");
            return null;
        }

        String version = "2.0.3.4";

        RKCloudLog.i(TAG, "--sdkVision MVE " + mediaEngine.getVersion());
        return version;
    }

    @Override
    public boolean leaveRoom() {
        boolean result = false;
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--leaveRoom RKCloudMVE is object null");
            return result;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.e(TAG, "--leaveRoom RKCloudConfState error");
            return result;
        }

        if (mediaEngine != null) {
            result = mediaEngine.hangup();
            if (result) {
                state = RKCloudConfState.CONF_STATE_END;
                if (attendees.size() > 0) {
                    attendees.clear();
                }
                dialed = false;
                networkBadCount = 0;
                config = null;
                confInfo = null;
                cameraStopped = false;
                remoteMediaMuted = false;
            }

            RKCloudLog.d(TAG, "--leaveRoom " + result);

        } else {
            RKCloudLog.d(TAG, "--leaveRoom failed mRKCloudMVE is null return");
        }

        return result;
    }

    @Override
    public boolean joinRoom(String roomNumber, RKCloudConfCallback roomEventCallback) {
        if (roomEventCallback == null) {
            RKCloudLog.d(TAG, "--joinRoom callback is null");
            return false;
        }

        if (TextUtils.isEmpty(roomNumber) || roomNumber.length() > 50) {
            roomEventCallback.onConfErrorCallBack(3);
            RKCloudLog.d(TAG, "--joinRoom callee account can not be null, and callback is not be null also.");
            return false;
        }

        if (!RKCloud.isSDKInitSuccess()) {
            roomEventCallback.onConfErrorCallBack(4);
            RKCloudLog.d(TAG, "--joinRoom SDK has not been initialized.");
            return false;
        }

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--joinRoom RKCloudMVE is object null");
            return false;
        }

        if (state == RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.e(TAG, "--joinRoom RKCloudConfState error");
            roomEventCallback.onConfErrorCallBack(9);
            return false;
        }

        RKCloudLog.d(TAG, "--joinRoom " + roomNumber);
        this.roomName = roomNumber;
        cameraStopped = false;
        this.callback = roomEventCallback;
        // State becomes START before the HTTP reply, so a second joinRoom in the meantime is
        // rejected with 9. resetState puts it back to INIT if the join then fails.
        state = RKCloudConfState.CONF_STATE_START;
        requestConference(roomNumber);

        return true;
    }

    @Override
    public void onEvent(int eventType, Object data) {
        if (data == null) {
            return;
        }

        // 处理事件回调
        switch (eventType) {
            case 4:
                processPeerState(data);
                break;

            case 1:
                processMessage(data);
                break;

            case 0:
                processConnState(data);
                break;

            case 3:
                RKCloudLog.i(TAG, (String) data);
                // Acts only on a text containing this user's uid followed by the leave suffix. The
                // success callback then runs 400 ms later on a one-shot Timer thread, which
                // cancels itself so the thread ends.
                if (((String) data).contains(RKCloud.getUid() + "_real_leaveroom_success")) {
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            callback.onConfLeaveRoomSuccess();
                            timer.cancel();
                        }
                    };
                    timer.schedule(task, 400);
                }
                break;

            case 2:
                processStream(data);
                break;

            case 5:
                processMVError(data);
                break;

            case 6:
                processNetwork(data);
                break;

            default:
                break;
        }
    }

    /**
     * A count of 1 notifies JOIN, then stores a new attendee with mic and camera states of 1,
     * replacing any entry with the same name. A count of 2 notifies LEAVE and removes the entry.
     * Any other count is ignored.
     */
    private void processPeerState(Object data) {
        // 1、与会者第一次加入 2、与会者第一次离开
        LabelledCount tempState = (LabelledCount) data;
        String peerName = tempState.label;
        if (TextUtils.isEmpty(peerName)) {
            return;
        }

        switch (tempState.count) {
            case 1:
                callback.onConfMemberStateChangeCallBack(peerName, RKCloudConfMemberState.CONF_MEMBER_STATE_JOIN);
                RKCloudConfUserObj attendee = new RKCloudConfUserObj(peerName, 1, 1);
                attendees.put(peerName, attendee);
                MveLog.logDebug(TAG, "--processPeerState join user: " + peerName + " members " + attendees.size() + " state " + tempState.count);
                break;

            case 2:
                callback.onConfMemberStateChangeCallBack(peerName, RKCloudConfMemberState.CONF_MEMBER_STATE_LEAVE);
                attendees.remove(peerName);
                MveLog.logDebug(TAG, "--processPeerState leave user: " + peerName + " members " + attendees.size() + " state " + tempState.count);
                break;
        }
    }

    /**
     * The parameter named state shadows the session state field, so here it means the engine
     * payload. Updates about other users are ignored. For the own user, status 4 reports CLOSE and
     * status 3 reports the join success that joinRoom waits for.
     */
    private void processConnState(Object state) {
        StatusInfo peerConnState = (StatusInfo) state;
        if (peerConnState == null) {
            RKCloudLog.d(TAG, "--processConnState peerConnState is null");
            return;
        }

        // 当前只关心当前用户的状态
        if (TextUtils.isEmpty(peerConnState.peerName) || !peerConnState.peerName.equals(RKCloud.getUserName())) {
            return;
        }

        String usrName = peerConnState.peerName;
        RKCloudLog.d(TAG, "--processConnState usrName " + usrName + " state " + peerConnState.statusCode);

        if (peerConnState.statusCode.intValue() == 4) {
            callback.onConfMemberStateChangeCallBack(usrName, RKCloudConfMemberState.CONF_MEMBER_STATE_CLOSE);
        }

        if(peerConnState.statusCode.intValue() == 3)
            callback.onConfJoinRoomSuccess();
    }

    /**
     * Codes 102 and 104 end the session in the same way. leaveRoom runs first, while state is
     * still START, so a hangup is attempted. resetState then forces INIT whether or not the hangup
     * worked, and the raw engine code goes to the callback. Other codes are only logged.
     */
    private void processMVError(Object data) {
        ErrorEvent event = (ErrorEvent) data;

        RKCloudLog.d(TAG, "--processMVError " + event.code);
        if (event.code == 102) {
            leaveRoom();
            resetState();
            callback.onConfErrorCallBack(event.code);
        } else if (event.code == 104) {
            leaveRoom();
            resetState();
            callback.onConfErrorCallBack(event.code);
        }
    }

    private void processNetwork(Object data) {
        // 网络质量差触发此事件，此处处理策略是：在连续检测到网络差5次时即发送一条网络质量差到其他与会者
        Integer info = (Integer) data;
        RKCloudLog.i(TAG, "--processNetwork network is " + (info == 0 ? "Bad" : "Good") + " info " + data);

        // Example: reports 0,0,0,0,0 reach 5 on the fifth, which raises a local WEAKNET,
        // broadcasts type 2 body 5 and starts again from 0. A good report in between, as in
        // 0,0,1,0, leaves the count at 1.
        if (info == 0) { // 0表示网络差
            networkBadCount++;
            if (networkBadCount >= 5) {
                callback.onConfMemberStateChangeCallBack(RKCloud.getUserName(), RKCloudConfMemberState.CONF_MEMBER_STATE_WEAKNET);
                sendConfMessage(2, 5);
                networkBadCount = 0;
            }
        } else {
            networkBadCount = 0;
        }
    }

    /**
     * Acts only on value 1. A remote video muted earlier through switchMediaTo is muted again on
     * this new stream before the app is asked to render it.
     */
    private void processStream(Object data) {
        // 会议得到自己正在接收的视频流时触发此事件
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--processStream RKCloudMVE is object null");
            return;
        }

        LabelledValue tempState = (LabelledValue) data;
        if (tempState == null) {
            RKCloudLog.d(TAG, "--processStream tempState is null");
            return;
        }

        String peerName = tempState.label;
        if (TextUtils.isEmpty(peerName)) {
            RKCloudLog.d(TAG, "--processStream peerName is null");
            return;
        }

        RKCloudLog.d(TAG, "--processStream stream state " + tempState.value + " usrName " + peerName);

        if (tempState.value.intValue() == 1) {
            // 如果当前正好已经静默了媒体，又释放了一个新的视频流，在调用MVE释放渲染时静默一次
            if (remoteMediaMuted) {
                RKCloudLog.d(TAG, "--processStream muteRemoteUserMedia state" + remoteMediaMuted);
                mediaEngine.muteRemoteUserMedia(remoteMediaMuted, MveEngine.MediaType.RKMVEMediaTypeVideo, peerName);
            }
            callback.onConfMemberRequireRenderCallBack(peerName);

            // The own stream coming back after a rejoin is what ends a quality switch. The name is
            // compared ignoring case here, unlike the exact match used in processConnState and
            // processMessage.
            if (peerName.equalsIgnoreCase(RKCloud.getUserName())) {
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    public void run() {
                        // 此时表示用户已经切换视频质量可以开启下一次的切换功能
                        switchingQuality = false;
                        timer.cancel();
                    }
                };

                // switchingQuality is cleared 200 ms later, so a new switchVideoQuality can run
                // only after that.
                timer.schedule(task, 200);
            }
        }
    }


    /**
     * 处理发往当前用户的消息
     */
    private void processMessage(Object o) {
        ConnectionInfo info = (ConnectionInfo) o;
        if (TextUtils.isEmpty(info.peerName)) {
            return;
        }

        String usrName = info.peerName;
        RKCloudLog.d(TAG, "--processMessage msg usrName " + usrName + " info " + info.message);

        RKCloudConfMemberState memberState = null;

        // This is a plain substring test on the raw text, so any payload that contains the word
        // takes this branch.
        if (info.message.contains("method")) {
            JSONObject jsonMsg;
            try {
                jsonMsg = new JSONObject(info.message);
                String method = jsonMsg.getString("method");
                switch (method) {
                    case "participantEvicted":
                        memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_EVICTED;
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RKCloudLog.d(TAG, "--processMessage usrName " + usrName + " memberState " + memberState);
            // Only participantEvicted maps to a state. Any other method, or a parse failure,
            // forwards a null state.
            callback.onConfMemberStateChangeCallBack(usrName, memberState);

        } else {
            // Peer messages from names not in the attendee map are dropped, so a message that
            // arrives before the member list has loaded is lost.
            RKCloudConfUserObj user = attendees.get(usrName);
            if (user == null) {
                return;
            }

            // 如果是当前与会者的自己状态，拦截底层消息
            if (usrName.equals(RKCloud.getUserName())) {
                return;
            }

            try {
                JSONObject msg = new JSONObject(info.message);
                // optInt yields 0 for a missing or non-numeric key. 0 matches no case, so such a
                // message forwards a null state.
                int type = msg.optInt("msgtype");
                int body = msg.optInt("msgbody");
                RKCloudLog.d(TAG, "--processMessage type " + type + " body " + body);

                switch (type) {
                    case 2:
                        switch (body) {
                            case 2:
                                memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_UNAMUTE;
                                user.setMemberMicState(1);
                                break;

                            case 1:
                                memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_AMUTE;
                                user.setMemberMicState(0);
                                break;

                            case 4:
                                memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_UNVMUTE;
                                user.setMemberCameraState(1);
                                break;

                            case 3:
                                memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_VMUTE;
                                user.setMemberCameraState(0);
                                break;

                            case 5:
                                memberState = RKCloudConfMemberState.CONF_MEMBER_STATE_WEAKNET;
                                user.setMemberNetState(1);
                                break;
                        }
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            RKCloudLog.d(TAG, "--processMessage usrName " + usrName + " memberState " + memberState);
            callback.onConfMemberStateChangeCallBack(usrName, memberState);
        }
    }

    @Override
    public void setVideoDisplay(String usrName, ViewGroup rootVideoView) {
        if (TextUtils.isEmpty(usrName)) {
            RKCloudLog.d(TAG, "--setVideoDisplay usrName is null");
            return;
        }

        if (rootVideoView == null) {
            RKCloudLog.d(TAG, "--setVideoDisplay RenderView is null");
            return;
        }

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--setVideoDisplay RKCloudMVE is object null");
            return;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.e(TAG, "--setVideoDisplay RKCloudConfState error");
            return;
        }

        RKCloudLog.d(TAG, "--setVideoDisplay usr " + usrName);
        mediaEngine.setVideoDisplayRender(rootVideoView, usrName);
    }

    @Override
    public boolean selectVideoCapture(String deviceName) {
        boolean result = false;

        if (TextUtils.isEmpty(deviceName)) {
            RKCloudLog.d(TAG, "--selectVideoCapture deviceName is null");
            return result;
        }

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--selectVideoCapture RKCloudMVE is object null");
            return result;
        }

        RKCloudLog.d(TAG, "--selectVideoCapture deviceName " + deviceName);
        captureDevice = deviceName;

        if (state == RKCloudConfState.CONF_STATE_START) {
            result = mediaEngine.setCaptureCamera(deviceName, true);
        } else {
            result = mediaEngine.setCaptureCamera(deviceName,false);
        }

        return result;
    }

    @Override
    public void setVideoQuality(RKConfVideoQuality rkConfVideoQuality) {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--setVideoQuality RKCloudMVE is object null");
            return;
        }

        videoQuality = rkConfVideoQuality;
        RKCloudLog.d(TAG, "--setVideoQuality " + rkConfVideoQuality);

        switch (rkConfVideoQuality) {
            case CONF_VIDEO_QUALITY_LOW:
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoResolutionKey, VideoOptionValue.RKMVE_Resolution_320);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoFPSKey, VideoOptionValue.RKMVE_FPS_8);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoBitrateKey, VideoOptionValue.RKMVE_Bitrate_200);
                break;

            case CONF_VIDEO_QUALITY_HIGH:
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoResolutionKey, VideoOptionValue.RKMVE_Resolution_1280);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoFPSKey, VideoOptionValue.RKMVE_FPS_15);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoBitrateKey, VideoOptionValue.RKMVE_Bitrate_1000);
                break;

            case CONF_VIDEO_QUALITY_VERYHIGH:
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoResolutionKey, VideoOptionValue.RKMVE_Resolution_1920);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoFPSKey, VideoOptionValue.RKMVE_FPS_15);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoBitrateKey, VideoOptionValue.RKMVE_Bitrate_1500);
                break;

            case CONF_VIDEO_QUALITY_MEDIUM:
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoResolutionKey, VideoOptionValue.RKMVE_Resolution_640);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoFPSKey, VideoOptionValue.RKMVE_FPS_10);
                mediaEngine.setVideoOptions(VideoOptionKey.RKMVE_VideoBitrateKey, VideoOptionValue.RKMVE_Bitrate_500);
                break;
        }
    }

    @Override
    public void switchVideoQuality(final RKConfVideoQuality quality) {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--switchVideoQuality RKCloudMVE is object null");
            return;
        }

        if (videoQuality == quality) {
            return;
        }

        // 确保设置视频分辨率时的串行性
        if (switchingQuality) {
            return;
        }

        // Set before the rejoin and cleared only in processStream, once the own stream arrives
        // again, so overlapping switch requests return here.
        switchingQuality = true;
        // Updated before the delay, so a repeated request for the same quality during the wait
        // returns at the equality check.
        videoQuality = quality;

        leaveRoom();

        callback.onConfMemberStateChangeCallBack(RKCloud.getUserName(), RKCloudConfMemberState.CONF_MEMBER_STATE_LEAVE);

        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                if (captureDevice != null) {
                    selectVideoCapture(captureDevice);
                }

                setVideoQuality(quality);
                joinRoom(roomName, callback);

                RKCloudLog.d(TAG, "--switchVideoQuality " + quality);
                timer.cancel();
            }
        };

        // 延迟1 sec发请求
        timer.schedule(task, 1000);
    }

    @Override
    public void setVideoRenderMode(int mode) {

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--setVideoRenderMode RKCloudMVE is object null");
            return;
        }

        boolean result = false;
        switch (mode) {
            case 1:
                result = true;
                break;
        }

        mediaEngine.setVideoRenderMode(result);
        RKCloudLog.d(TAG, "--setVideoRenderMode mode =  " + mode);
    }

    @Override
    public boolean stopCamera() {
        boolean result = false;

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--stopCamera RKCloudMVE is object null");
            return result;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.d(TAG, "--stopCamera RKCloudConfState error");
            return result;
        }

        if (cameraStopped) {
            RKCloudLog.d(TAG, "--stopCamera isStopCamera error");
            return result;
        }

        // The flag follows the engine call, so a failed stop leaves the camera counted as running.
        result = mediaEngine.stopCamera();
        cameraStopped = result;

        if (result) {
            // 关闭摄像头，视为闭摄像头，向服务器发消息
            int state = 3;
            updateMemberState(state);
            sendConfMessage(2, state);
        }

        RKCloudLog.d(TAG, "--stopCamera " + result);
        return result;
    }

    @Override
    public boolean startCamera() {
        boolean result = false;

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--startCamera RKCloudMVE is object null");
            return result;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.d(TAG, "--startCamera RKCloudConfState error");
            return result;
        }

        if (!cameraStopped) {
            RKCloudLog.d(TAG, "--startCamera isStopCamera error");
            return result;
        }

        // The flag follows the engine call, the same as in stopCamera.
        result = mediaEngine.startCamera();
        cameraStopped = !result;

        if (result) {
            // 开启摄像头，视为开摄像头，向服务器发消息
            int state = 4;
            updateMemberState(state);
            sendConfMessage(2, state);
        }

        RKCloudLog.d(TAG, "--startCamera " + result);
        return result;
    }

    @Override
    public boolean mute(boolean muted, RKConfMuteType muteType) {
        boolean result = false;

        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--mute RKCloudMVE is object null");
            return result;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.d(TAG, "--mute RKCloudConfState error");
            return result;
        }

        RKCloudLog.d(TAG, "--mute " + muted + " type " + muteType);

        // This local shadows the session state field, and only the code number is meant here.
        int state = 0;
        MediaType type = null;
        switch (muteType) {
            case CONF_MUTE_TYPE_AUDIO:
                if (muted) {
                    state = 1;
                } else {
                    state = 2;
                }
                type = MediaType.RKMVEMediaTypeAudio;
                break;

            case CONF_MUTE_TYPE_VIDEO:
                if (muted) {
                    state = 3;
                } else {
                    state = 4;
                }
                type = MediaType.RKMVEMediaTypeVideo;
                break;

            case CONF_MUTE_TYPE_ALL:
                // Audio, then video, each sending its own state.
                return mute(muted, RKConfMuteType.CONF_MUTE_TYPE_AUDIO) & mute(muted, RKConfMuteType.CONF_MUTE_TYPE_VIDEO);
        }

        // Server update and broadcast happen only after the engine confirms the change, so a
        // failed mute informs no one.
        result = mediaEngine.mute(muted, type);
        if (result) {
            updateMemberState(state);
            sendConfMessage(2, state);
        }

        RKCloudLog.d(TAG, "--mute " + muteType + " result " + result);
        return result;
    }

    @Override
    public boolean switchMediaTo(RKConfMediaType rkConfMediaType) {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--switchMediaTo RKCloudMVE is object null");
            return false;
        }

        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.d(TAG, "--switchMediaTo RKCloudConfState error");
            return false;
        }

        switch (rkConfMediaType) {
            case CONF_MEDIA_TYPE_AUDIO:
                remoteMediaMuted = true;
                break;

            case CONF_MEDIA_TYPE_VIDEO:
                remoteMediaMuted = false;
                break;
        }

        mute(remoteMediaMuted, RKConfMuteType.CONF_MUTE_TYPE_VIDEO);

        RKCloudLog.d(TAG, "--switchMediaTo muteRemoteMedia mediaType " + rkConfMediaType);
        mediaEngine.muteRemoteMedia(remoteMediaMuted, MveEngine.MediaType.RKMVEMediaTypeVideo);

        return true;
    }

    @Override
    public String[] enumVideoCapture() {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--enumVideoCapture RKCloudMVE is object null");
            return new String[0];
        }

        if (mediaEngine.enumCameraList() != null) {
            RKCloudLog.d(TAG, "--enumVideoCapture camera " + mediaEngine.enumCameraList().length);
        } else {
            RKCloudLog.d(TAG, "--enumVideoCapture camera  null");
        }

        return mediaEngine.enumCameraList();
    }


    @Override
    public RKCloudConfInfo getConferenceInfo() {
        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.e(TAG, "--getConferenceInfo RKCloudConfState error");
            return null;
        }

        return confInfo;
    }

    @Override
    public Map<String, RKCloudConfUserObj> getCurrAttendees() {
        if (state != RKCloudConfState.CONF_STATE_START) {
            RKCloudLog.e(TAG, "--getCurrAttendees RKCloudConfState error");
            return null;
        }

        return attendees;
    }

    /**
     * 发送由用户行为产生的消息到与会者
     */
    private void sendConfMessage(int type, Object state) {
        if (mediaEngine == null) {
            RKCloudLog.d(TAG, "--sendConfMessage RKCloudMVE is object null");
            return;
        }

        JSONObject msgInfo = new JSONObject();
        try {
            msgInfo.put("msgtype", type);
            msgInfo.put("msgbody", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RKCloudLog.d(TAG, "--sendConfMessage " + msgInfo.toString());
        mediaEngine.sendTextMessage(msgInfo.toString());
    }

    /**
     * 根据房间号，请求房间配置信息
     *
     * @param roomName 唯一房间号
     */
    private void requestConference(String roomName) {
        request = new Request(RequestType.GET_CONFERENCE, RKCloud.getAPIHost(), "/3.0/getConference.do");
        request.params = new HashMap<>();
        request.params.put("room", roomName);
        request.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadProgress(Progress progress) {
            }

            @Override
            public void onThreadResponse(Result mResult) {
                if (mResult.getResultCode() == 0) {
                    try {
                        JSONObject body = new JSONObject(mResult.getJsonResult());
                        config = new RKCloudConfConfig();
                        // getString throws when "room" is missing, which lands in the catch as
                        // error 3. The optional fields fall back to empty text or 0.
                        config.setRoomId(body.getString("room"));
                        config.setIceServer(body.optString("ice"));
                        config.setMsServer(body.optString("ms"));
                        config.setWss(body.optInt("wss"));
                        config.setWs(body.optInt("ws"));

                        boolean result = mediaEngine.setMediaServer(config.getIceServer());
                        RKCloudLog.d(TAG, "--JoinRoom MediaServer :" + result);
                        if (result) {
                            mediaEngine.setDisplayName(RKCloud.getUserName());
                            dialed = mediaEngine.dial(config.getMsServer(), config.getRoomId(), RKCloud.getUid(), RKCloud.getPwd(), MediaType.RKMVEMediaTypeVideo);
                            RKCloudLog.d(TAG, "--JoinRoom Dial :" + dialed);
                            if (dialed) {
                                requestConferenceInfo();
                            }
                        }
                        // Media setup or dial that fails puts the state back to INIT, reported
                        // with 2.
                        if (!dialed) {
                            // This also covers a failed setMediaServer, since dial is then skipped
                            // and dialed keeps the false value left by the previous leaveRoom or
                            // resetState.
                            resetState();
                            callback.onConfErrorCallBack(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A body that can't be read is reported with 3, as an unparseable
                        // response is.
                        resetState();
                        callback.onConfErrorCallBack(3);
                    }
                } else {
                    resetState();
                    if (mResult.getResultCode() == 4001) {
                        callback.onConfErrorCallBack(5001);
                    } else {
                        callback.onConfErrorCallBack(mResult.getResultCode());
                    }
                    RKCloudLog.d(TAG, "--getConference request fail error :" + mResult.getResultCode());
                }
            }
        };

        // Each request method overwrites the request field, so it only ever holds the latest
        // request.
        RKCloud.multiVideoRequest(request);
    }

    /**
     * Clears the same session fields as a successful leaveRoom but sets INIT instead of END, so
     * joinRoom can be called again. The attendee map is left as it is.
     */
    private void resetState() {
        dialed = false;
        networkBadCount = 0;
        config = null;
        confInfo = null;
        cameraStopped = false;
        remoteMediaMuted = false;
        state = RKCloudConfState.CONF_STATE_INIT;
    }

    /**
     * 根据房间号，请求房间状态信息
     */
    private void requestConferenceInfo() {
        request = new Request(RequestType.GET_CONFERENCE_INFO, RKCloud.getAPIHost(), "/3.0/getConferenceInfo.do");
        request.params = new HashMap<>();
        request.params.put("room", roomName);
        request.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadResponse(Result mResult) {
                if (mResult.getResultCode() == 0) {
                    parseConferenceMembers(mResult.getJsonResult());
                } else {
                    callback.onConfErrorCallBack(mResult.getResultCode());
                }
                RKCloudLog.d(TAG, "--doGetConferenceInfo request fail error :" + mResult.getResultCode());
            }

            @Override
            public void onThreadProgress(Progress mProgress) {

            }
        };

        RKCloud.multiVideoRequest(request);
    }

    /**
     * 更新当前与会者的状态
     */
    private void updateMemberState(int state) {
        request = new Request(RequestType.UPDATE_MEMBER_STATE, RKCloud.getAPIHost(), "/3.0/updateConfMbrState.do");
        request.params = new HashMap<>();
        request.params.put("room", roomName);
        request.params.put("uid", RKCloud.getUid());
        request.params.put("st", String.valueOf(state));

        request.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadResponse(Result mResult) {
                if (mResult.getResultCode() == 0) {
                    RKCloudLog.i(TAG, "--The status of the conference room members has been updated");
                } else {
                    if (mResult.getResultCode() == 4006) {
                        callback.onConfErrorCallBack(5002);
                    } else {
                        callback.onConfErrorCallBack(mResult.getResultCode());
                    }
                    RKCloudLog.d(TAG, "--updateConfMemberState error " + mResult.getResultCode());
                }
            }

            @Override
            public void onThreadProgress(Progress mProgress) {
            }
        };

        RKCloud.multiVideoRequest(request);
    }

    /**
     * Clears the attendee map first. The outer "result" field holds JSON text, which is parsed
     * again. cnfstatus 0, 1 or 2 sets INIT, START or END on the new info object, not on the
     * session state field; other values leave that state unset. A parse error is only logged and
     * can leave the map partly filled.
     */
    private void parseConferenceMembers(String json) {
        if (attendees != null && attendees.size() > 0) {
            attendees.clear();
        }

        JSONObject jsonObject, resultObject, mbObject, mb;
        RKCloudConfUserObj attendee;
        JSONArray jsonArray;
        int state = 0;

        try {
            jsonObject = new JSONObject(json);
            resultObject = new JSONObject(jsonObject.getString("result"));
            RKCloudConfInfo conferenceInfo = new RKCloudConfInfo();

            state = resultObject.optInt("cnfstatus");
            RKCloudLog.d(TAG, "--parseConferenceMembers state " + state);
            switch (state) {
                case 0:
                    conferenceInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_INIT);
                    break;

                case 1:
                    conferenceInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_START);
                    break;

                case 2:
                    conferenceInfo.setCurrentConfState(RKCloudConfState.CONF_STATE_END);
                    break;
            }
            confInfo = conferenceInfo;

            if(resultObject.isNull("result")) {
                mbObject = new JSONObject(jsonObject.getString("result"));
                jsonArray = new JSONArray(mbObject.optString("mbs"));
                int len = jsonArray.length();

                if(len > 0) {
                    for (int i = 0; i < len; i++) {
                        mb = jsonArray.getJSONObject(i);
                        int memberState = mb.optInt("ste");
                        // Only members whose "ste" is 1 are stored, using their "mute" and "vmute"
                        // values as mic and camera states.
                        if (memberState == 1) {
                            //往会议类中添加数据
                            attendee = new RKCloudConfUserObj();
                            attendee.setAttendeeAccount(mb.optString("un"));
                            attendee.setMemberMicState(mb.optInt("mute"));
                            attendee.setMemberCameraState(mb.optInt("vmute"));
                            attendees.put(attendee.getAttendeeAccount(), attendee);
                        }
                    }
                    // Notification runs only when the member list was not empty.
                    notifyMemberStates();
                } else { // mbs的值为null 房间为创建状态  自己是第1个进去的 设置默认值

                    // An empty member list gets one default entry for the own user, with mic and
                    // camera at 1 and network at 0.
                    attendee = new RKCloudConfUserObj();
                    attendee.setAttendeeAccount(RKCloud.getUserName());
                    attendee.setMemberMicState(1);
                    attendee.setMemberCameraState(1);
                    attendee.setMemberNetState(0);
                    attendees.put(attendee.getAttendeeAccount(), attendee);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            RKCloudLog.d(TAG, "parseConferenceMembers--exception info=" + e.getMessage());
        }
    }

    /**
     * For each attendee, a mic state of 1 raises AMUTE and a camera state of 1 raises VMUTE. A
     * member with both at 1 produces two callbacks. The order across members follows HashMap
     * iteration and is not defined.
     */
    private void notifyMemberStates() {
        if (attendees != null && attendees.size() > 0) {
            for (Map.Entry<String, RKCloudConfUserObj> entry : attendees.entrySet()) {
                if (entry.getValue().getMemberMicState() == 1) {
                    callback.onConfMemberStateChangeCallBack(entry.getKey(), RKCloudConfMemberState.CONF_MEMBER_STATE_AMUTE);
                }

                if (entry.getValue().getMemberCameraState() == 1) {
                    callback.onConfMemberStateChangeCallBack(entry.getKey(), RKCloudConfMemberState.CONF_MEMBER_STATE_VMUTE);
                }
            }
        }
    }
}
