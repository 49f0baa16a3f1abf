/*
 * Abstract API for conference control: joining and leaving a room, camera and video capture
 * choice, video quality and render mode, muting, media switching, and attendee queries. Callers
 * get an instance only through getInstance, which hands back the ConferenceImpl object. Room
 * events reach the RKCloudConfCallback given to joinRoom. Mute targets and media types are chosen
 * with the RKConfMuteType and RKConfMediaType enums.
 */
package com.calvodor.conference;

import android.view.ViewGroup;

import com.calvodor.conference.impl.ConferenceImpl;
import com.calvodor.conference.interfaces.RKCloudConfCallback;

import java.util.Map;

/**
 * The conference SDK's public surface; getInstance returns the one implementation.
 */
public abstract class RKCloudConference {

    /**
     * Returns whatever ConferenceImpl.getInstance returns, typed as this abstract class.
     */
    public static RKCloudConference getInstance() {
        return ConferenceImpl.getInstance();
    }

    public abstract boolean init();

    public abstract void unInit();

    public abstract String sdkVision();

    public abstract boolean leaveRoom();

    public abstract boolean joinRoom(String roomNumber, RKCloudConfCallback roomEventCallback);

    public abstract void setVideoDisplay(String usrName, ViewGroup rootVideoView);

    public abstract boolean selectVideoCapture(String deviceName);

    public abstract void setVideoQuality(RKConfVideoQuality quality);

    public abstract void switchVideoQuality(RKConfVideoQuality quality);

    public abstract void setVideoRenderMode(int mode);

    public abstract boolean stopCamera();

    public abstract boolean startCamera();

    public abstract boolean mute(boolean muted, RKConfMuteType muteType);

    public abstract boolean switchMediaTo(RKConfMediaType mediaType);

    public abstract String[] enumVideoCapture();

    public abstract RKCloudConfInfo getConferenceInfo();

    public abstract Map<String, RKCloudConfUserObj> getCurrAttendees();
}
