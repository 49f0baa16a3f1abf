/*
 * Plain holder for a room's id, ICE server and media server text. It also holds two ints, wss and
 * ws, which this class lets callers set but gives no getter for. Every field starts as null or 0
 * until its setter is called.
 */
package com.calvodor.conference;

/**
 * A room's servers as getConference returns them.
 */
public class RKCloudConfConfig {
    private String roomId;
    private String iceServer;
    private String msServer;
    private int wss;
    private int ws;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getIceServer() {
        return iceServer;
    }

    public void setIceServer(String iceServer) {
        this.iceServer = iceServer;
    }

    public String getMsServer() {
        return msServer;
    }

    public void setMsServer(String msServer) {
        this.msServer = msServer;
    }

    public void setWss(int wss) {
        this.wss = wss;
    }

    public void setWs(int ws) {
        this.ws = ws;
    }
}
