/*
 * Mutable record of one attendee: an account plus integer mic, camera and network states. The
 * no-argument constructor leaves the account null and all states 0. Network state can only be
 * written here, through its setter.
 */
package com.calvodor.conference;

/**
 * One attendee with its microphone, camera and network states.
 */
public class RKCloudConfUserObj {
    private String attendeeAccount;
    private int memberMicState;
    private int memberCameraState;
    private int memberNetState;

    public RKCloudConfUserObj() {
    }

    /**
     * Network state is not taken here and stays 0, the int default, until setMemberNetState is
     * called.
     */
    public RKCloudConfUserObj(String account, int micState, int cameraState) {
        this.attendeeAccount = account;
        this.memberMicState = micState;
        this.memberCameraState = cameraState;
    }

    public String getAttendeeAccount() {
        return attendeeAccount;
    }

    public void setAttendeeAccount(String attendeeAccount) {
        this.attendeeAccount = attendeeAccount;
    }

    public int getMemberMicState() {
        return memberMicState;
    }

    public void setMemberMicState(int memberMicState) {
        this.memberMicState = memberMicState;
    }

    public int getMemberCameraState() {
        return memberCameraState;
    }

    public void setMemberCameraState(int memberCameraState) {
        this.memberCameraState = memberCameraState;
    }

    public void setMemberNetState(int memberNetState) {
        this.memberNetState = memberNetState;
    }
}
