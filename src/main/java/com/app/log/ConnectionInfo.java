package com.app.log;

/**
 * Pairs a peer name with a text message from that peer. Both fields are public.
 */
public class ConnectionInfo {
    public String peerName;
    public String message;
    public ConnectionInfo(String peerName, String message) {
        this.peerName = peerName;
        this.message = message;
    }
}
