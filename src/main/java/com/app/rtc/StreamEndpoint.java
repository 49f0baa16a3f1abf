package com.app.rtc;

import org.webrtc.PeerConnection;

/**
 * One peer connection of a WebRtcPeer, kept under its connection id; the id is also the room's
 * peer id it sends to or receives from.
 */
public class StreamEndpoint {
    private final String connectionId;
    final PeerConnection connection;

    StreamEndpoint(String connectionId, PeerConnection connection) {
        this.connectionId = connectionId;
        this.connection = connection;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getPeerId() {
        return connectionId;
    }
}
