package com.app.room;

/**
 * Receives what the room server sends, on the signaling socket's thread.
 */
public interface RoomObserver {
    void onRoomResponse(RoomResponse response);

    void onRoomError(RoomErrorEvent error);

    void onRoomNotification(RoomNotification notification);

    /**
     * Reported when a connection attempt ends; RoomApi.isConnected tells whether it succeeded.
     */
    void onConnected();

    void onDisconnected();
}
