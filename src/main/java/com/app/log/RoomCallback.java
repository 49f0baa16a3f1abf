/*
 * Listener through which RoomClient reports room events to the app: connection failure after the
 * retries run out, peers joining and leaving, text messages, error status codes, network quality
 * as 1 or 0, remote streams added or removed, and ICE state changes. Participant arguments carry a
 * peer id and a display name looked up from the client's name map.
 */
package com.app.log;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public interface RoomCallback {

    void onConnectError(RoomClient roomClient, Error error);

    void onPeerJoined(RoomClient roomClient, RemoteParticipant participant);

    void onPeerLeft(RoomClient roomClient, RemoteParticipant remoteParticipant);

    void onMessageReceived(RoomClient roomClient, String message, RemoteParticipant remoteParticipant);

    void onRoomError(RoomClient roomClient, Error error);

    void onNetworkQuality(RoomClient roomClient, Integer quality);

    void onStreamAdded(RoomClient roomClient, MediaStream stream, RemoteParticipant remoteParticipant);

    void onStreamRemoved(RoomClient roomClient, MediaStream stream, RemoteParticipant remoteParticipant);

    void onIceStateChanged(RoomClient roomClient, PeerConnection.IceConnectionState state, RemoteParticipant remoteParticipant);

    void onConnectStatus(RoomClient roomClient, Integer errorCode);



}
