/*
 * Process-wide request counter and id-to-request-type map, shared by every RoomClient.
 */
package com.app.log;

import java.util.HashMap;
import java.util.Map;

import com.app.room.RoomApi;

public class RequestTracker {
    public static int requestId = 0;

    public static Map<Integer,RoomApi.RequestType> requestTypes = new HashMap<>();
}
