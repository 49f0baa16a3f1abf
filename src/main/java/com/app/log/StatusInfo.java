package com.app.log;

/**
 * Holds a peer name and a status code. The errorCode parameter becomes statusCode.
 */
public class StatusInfo {
    public String peerName;
    public Integer statusCode;

    public StatusInfo(String peerName, Integer errorCode) {
        this.peerName = peerName;
        this.statusCode = errorCode;
    }
}
