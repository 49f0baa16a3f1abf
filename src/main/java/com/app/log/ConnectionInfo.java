package com.app.log;

/**
 * Pairs a peer id with its endpoint name. Both fields are public.
 */
public class ConnectionInfo {
    public String peerId;
    public String endpointName;
    public ConnectionInfo(String peerId, String endpoint) {
        this.peerId = peerId;
        this.endpointName = endpoint;
    }
}
