/*
 * Holds connection settings for one room: its name, a normalized URL, the data channel flag and
 * the local participant.
 */
package com.app.log;

import java.util.HashSet;
import java.util.Set;

public class RoomInfo {

    protected String tag = getClass().getSimpleName();

    public String roomName;
    public String roomUrl;
    private Set participants;
    public RemoteParticipant localPeer;
    public boolean dataChannelEnabled;

    public RoomInfo(String userId,String token, String displayName, String roomName, String roomUrl, boolean dataChannelEnabled) {

        this.roomName = roomName;
        // A value starting with http, which includes https, is kept unchanged. Any other value,
        // such as a bare media-host, gets the http scheme added in front and /room added at the
        // end.
        if (roomUrl.startsWith("https") || roomUrl.startsWith("http"))
            this.roomUrl = roomUrl;
        else
            this.roomUrl = "http://" + roomUrl + "/room";

        this.dataChannelEnabled = dataChannelEnabled;
        participants = new HashSet();
        this.localPeer = new RemoteParticipant(userId,displayName,token);


    }

    public String describe() {
        return "roomname:" + roomName + "; roomUrl:" + roomUrl + "; dataChannel:" + dataChannelEnabled + "; localPeer:" + localPeer.describe();
    }
}
