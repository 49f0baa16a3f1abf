/*
 * Exposes the conference SDK singleton to JavaScript as RongKCloudConference: joining and leaving
 * rooms, media switching, mute, camera, video quality and render mode, speaker routing, and
 * binding video into ReactVideoViewGroup views found by nativeId. Most calls hop onto the UI queue
 * thread before touching the SDK. The callbacks passed at join time turn SDK events into device
 * events named after each callback. The keep-screen-on flag is set when joining and cleared on
 * leaving, on eviction and on conference close. A headset listener registered in the constructor
 * reroutes audio whenever the headset state changes.
 */
package com.selreren.rctexports.rkcloud;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selreren.headset.HeadsetManager;
import com.calvodor.conference.RKCloudConference;
import com.calvodor.conference.RKCloudConfMemberState;
import com.calvodor.conference.RKConfMediaType;
import com.calvodor.conference.RKConfMuteType;
import com.calvodor.conference.RKConfVideoQuality;
import com.calvodor.conference.interfaces.RKCloudConfCallback;

import java.util.HashMap;
import java.util.Map;

import net.qiujuer.genius.kit.handler.Run;

import org.webrtc.SurfaceViewRenderer;

public class RKCloudConferenceModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RKCloudConferenceModule";

    /**
     * Static and shared with the join callbacks, which emit events through it.
     */
    static ReactApplicationContext reactContext;
    /**
     * The singleton is fetched once, when the class loads, and every method here uses it.
     */
    static final RKCloudConference RKCloudConferenceInstance = RKCloudConference.getInstance();
    private int currVolume = 0;

    public RKCloudConferenceModule(ReactApplicationContext _reactContext) {
        super(_reactContext);
        reactContext = _reactContext;

        // Render mode 1 is applied as soon as the module is built, before init() is called.
        RKCloudConferenceInstance.setVideoRenderMode(1);

        // Route audio again whenever the headset state changes
        HeadsetManager.getInstance().addListener(e -> {
            // Mode 1 asks for the speaker; changeAudioOutput still keeps it off while a headset is
            // detected.
            changeAudioOutput(1);
        });
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        // The map is left empty, so JavaScript sees no constants on this module.
        final Map<String, Object> constants = new HashMap<>();


        return constants;
    }

    final void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void init() {
        // Render mode 1 is set again right after SDK init, in the same task on the UI queue
        // thread.
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.init();
            RKCloudConferenceInstance.setVideoRenderMode(1);
        });
    }

    @ReactMethod
    public void unInit() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.unInit();
        });
    }

    @ReactMethod
    public void setVideoQuality(Integer index) {
        // The index is an ordinal into RKConfVideoQuality's declaration order, e.g. 0 selects the
        // first constant. Unlike switchVideoQuality, this runs on the calling thread.
        RKConfVideoQuality videoQuality = RKConfVideoQuality.values()[index];

        RKCloudConferenceInstance.setVideoQuality(videoQuality);
    }

    @ReactMethod
    public void joinRoom(String confId) {
        reactContext.runOnUiQueueThread(() -> {
            // The screen stays on for the call; the flag is cleared in leaveRoom() and when this
            // member is evicted or the conference closes. With no current activity (the app is in
            // the background) there is no window to flag.
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            _joinRoom(confId);
        });
    }

    private void _joinRoom(String confId) {
        // Each SDK callback becomes a device event whose name mirrors the callback name.
        RKCloudConferenceInstance.joinRoom(confId, new RKCloudConfCallback() {
            @Override
            public void onConfErrorCallBack(int i) {
                WritableMap params = Arguments.createMap();

                params.putInt("errorCode", i);

                sendEvent(reactContext, "OnConfErrorCallBack", params);
            }

            @Override
            public void onConfMemberRequireRenderCallBack(String s) {
                WritableMap params = Arguments.createMap();

                // The payload carries the SDK's member string under the key "username".
                params.putString("username", s);
                sendEvent(reactContext, "OnConfMemberRequireRenderCallBack", params);
            }

            @Override
            public void onConfMemberStateChangeCallBack(String userName, RKCloudConfMemberState rkCloudConfMemberState) {
                // This check is made for any userName. The room is left and the screen flag
                // cleared on the UI thread, and the state event below is still sent.
                if (rkCloudConfMemberState == RKCloudConfMemberState.CONF_MEMBER_STATE_EVICTED || rkCloudConfMemberState == RKCloudConfMemberState.CONF_MEMBER_STATE_CLOSE) {
                    Run.onUiSync(() -> {
                        RKCloudConferenceInstance.leaveRoom();
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    });
                }


                WritableMap params = Arguments.createMap();

                params.putString("username", userName);
                // The state is sent as the enum's toString() value.
                params.putString("state", rkCloudConfMemberState.toString());

                sendEvent(reactContext, "OnConfMemberStateChangeCallBack", params);
            }

            @Override
            public void onConfJoinRoomSuccess() {
                // The join and leave success events carry no payload.
                sendEvent(reactContext, "OnConfJoinRoomSuccess", null);
            }

            @Override
            public void onConfLeaveRoomSuccess() {
                sendEvent(reactContext, "OnConfLeaveRoomSuccess", null);
            }
        });
    }

    @ReactMethod
    public void changeAudioOutput(Integer mode) {
        // Runs on the calling thread. Mode 0 turns the speaker off. Mode 1 turns it on unless a
        // headset is detected, e.g. mode 1 with status 2 keeps it off.
        AudioManager audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);

        int headsetStatus = HeadsetManager.getInstance().getHeadsetStatus(reactContext);

        try {
            // Speaker stays off in mode 0 or while a headset (status 1 or 2) is plugged in
            if (mode == 0 || headsetStatus == 1 || headsetStatus == 2) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        } catch (Exception e) {
            // Any exception from the audio manager is printed and swallowed, so JavaScript gets no
            // error.
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setVideoDisplay(String nativeId) {
        // An empty id returns before any thread hop and selects no view.
        if (nativeId.isEmpty()) {
            return;
        }

        reactContext.runOnUiQueueThread(() -> {
            // Depth-first search from the activity content root; the first matching view wins.
            // Without a current activity there is no view to search.
            Activity activity = getCurrentActivity();
            if (activity == null) {
                return;
            }
            View rootView = activity.findViewById(android.R.id.content);
            ReactVideoViewGroup videoView = getVideoView(rootView, nativeId);

            if (videoView != null) {
                // Clears the group before the SDK attaches its renderer, so the group holds only
                // the new video.
                videoView.removeAllViews();
                RKCloudConferenceInstance.setVideoDisplay(nativeId, videoView);

                // The renderer is looked up after setVideoDisplay. The zOrderOnTop value stored by
                // the view manager is applied to it here, because the prop may have been set
                // before any renderer existed.
                SurfaceViewRenderer surfaceViewRenderer = videoView.getVideoView(videoView);

                if (surfaceViewRenderer != null) {
                    surfaceViewRenderer.setZOrderOnTop(videoView.zOrderOnTop);
                    surfaceViewRenderer.setZOrderMediaOverlay(videoView.zOrderOnTop);
                }
            }
        });
    }

    @ReactMethod
    public void leaveRoom(Promise promise) {
        reactContext.runOnUiQueueThread(() -> {
            // The promise resolves with leaveRoom's return value before the screen flag is
            // cleared.
            promise.resolve(RKCloudConferenceInstance.leaveRoom());
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @ReactMethod
    public void switchVideoQuality(Integer index) {
        // The enum is resolved on the calling thread. Only the switch itself runs on the UI queue
        // thread.
        RKConfVideoQuality videoQuality = RKConfVideoQuality.values()[index];

        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.switchVideoQuality(videoQuality);
        });
    }

    @ReactMethod
    public void setVideoRenderMode(Integer index) {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.setVideoRenderMode(index);
        });
    }

    @ReactMethod
    public void selectVideoCapture(Integer  index) {
        // The device list is read here for the bounds check and read again on the UI thread. With
        // two devices, index 1 selects the second name.
        if(RKCloudConferenceInstance.enumVideoCapture().length > index){
            reactContext.runOnUiQueueThread(() -> {
                String deviceName = RKCloudConferenceInstance.enumVideoCapture()[index];

                RKCloudConferenceInstance.selectVideoCapture(deviceName);
            });
        }
    }

    @ReactMethod
    public void stopCamera() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.stopCamera();
        });
    }

    @ReactMethod
    public void startCamera() {
        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.startCamera();
        });
    }

    @ReactMethod
    public void switchMediaTo(String type) {
        reactContext.runOnUiQueueThread(() -> {
            // Any type other than "VIDEO" or "AUDIO" leaves the media type unchanged.
            if(type.equals("VIDEO")) {
                RKCloudConferenceInstance.switchMediaTo(RKConfMediaType.CONF_MEDIA_TYPE_VIDEO);
            } else if(type.equals("AUDIO")){
                RKCloudConferenceInstance.switchMediaTo(RKConfMediaType.CONF_MEDIA_TYPE_AUDIO);
            }
        });
    }

    @ReactMethod
    public void mute(boolean isMuted, String type) {
        RKConfMuteType rkConfMuteType;

        switch (type) {
            case "VIDEO":
                rkConfMuteType = RKConfMuteType.CONF_MUTE_TYPE_VIDEO;
                break;
            case "AUDIO":
                rkConfMuteType = RKConfMuteType.CONF_MUTE_TYPE_AUDIO;
                break;
            // Any other string, e.g. "ALL" or "", mutes both audio and video.
            default:
                rkConfMuteType = RKConfMuteType.CONF_MUTE_TYPE_ALL;
                break;
        }

        reactContext.runOnUiQueueThread(() -> {
            RKCloudConferenceInstance.mute(isMuted, rkConfMuteType);
        });
    }

    /**
     * Depth-first search. A ReactVideoViewGroup whose id does not match returns null without
     * searching its own children.
     */
    private ReactVideoViewGroup getVideoView(View rootView, String nativeId) {
        if (rootView instanceof ReactVideoViewGroup) {
            ReactVideoViewGroup reactVideoViewGroup = (ReactVideoViewGroup) rootView;

            if (nativeId.equals(reactVideoViewGroup.nativeId)) {
                return reactVideoViewGroup;
            } else {
                return null;
            }
        }

        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;

            for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
                ReactVideoViewGroup videoView = getVideoView(rootViewGroup.getChildAt(i), nativeId);

                if (videoView != null) {
                    return videoView;
                }
            }
        }

        return null;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.RongKCloudConference.
        return "RongKCloudConference";
    }
}
