/*
 * Carries the id, error code and message of a failed room request to RoomObserver.onRoomError;
 * only the code has a getter, and toString shows all three.
 */
package com.app.room;

/**
 * A JSON-RPC error answer, or a socket error (code -1).
 */
public class RoomErrorEvent {
    private final int id;
    private final int code;
    private final String message;

    public RoomErrorEvent(int id, int code, String message) {
        this.id = id;
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "RoomError[id=" + id + ", code=" + code + ", message=" + message + "]";
    }
}
