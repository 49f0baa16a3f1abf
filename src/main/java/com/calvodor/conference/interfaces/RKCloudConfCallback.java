/*
 * Receives conference events: error codes as ints, member render requests and state changes, and
 * the results of joining and leaving.
 */
package com.calvodor.conference.interfaces;

import com.calvodor.conference.RKCloudConfMemberState;

public interface RKCloudConfCallback {
    void onConfErrorCallBack(int errorCode);

    void onConfMemberRequireRenderCallBack(String userName);

    void onConfMemberStateChangeCallBack(String userName, RKCloudConfMemberState state);

    void onConfJoinRoomSuccess();

    void onConfLeaveRoomSuccess();
}
