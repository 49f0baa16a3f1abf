/*
 * Receives every event a PeerVideoSession forwards, each tagged with the originating session so
 * one listener can serve several sessions at once.
 */
package com.app.log;

import com.app.rtc.StreamEndpoint;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface PeerVideoSessionListener {


    void onIceCandidate(PeerVideoSession session, IceCandidate candidate, StreamEndpoint peerConnection);
    void onIceConnectionChanged(PeerVideoSession session, PeerConnection.IceConnectionState iceConnectionState, StreamEndpoint peerConnection);
    void onRemoteStream(PeerVideoSession session, MediaStream stream, StreamEndpoint peerConnection);
    void onRemoteStreamRemoved(PeerVideoSession session, MediaStream stream, StreamEndpoint peerConnection);
    /**
     * Receives local descriptions produced while the session is PUBLISHING or PUBLISHED;
     * onDescriptionSent receives them in every other state. Only one of the two fires per
     * description.
     */
    void onSessionDescription(PeerVideoSession session, SessionDescription description, StreamEndpoint peerConnection);
    void onDescriptionSent(PeerVideoSession session, SessionDescription description, StreamEndpoint peerConnection);
    void onStats(PeerVideoSession session, StatsReport[] reports);

}
