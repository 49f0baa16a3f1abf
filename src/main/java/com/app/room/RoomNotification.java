/*
 * Holds a server notification's method name and its params as a key-to-value map, which RoomApi
 * copies from the JSON params object; getParam looks up one key and returns null when it is
 * absent.
 */
package com.app.room;

import java.util.Map;

/**
 * A JSON-RPC request from the server, which expects no answer.
 */
public class RoomNotification {
    private final String method;
    private final Map<String, Object> params;

    public RoomNotification(String method, Map<String, Object> params) {
        this.method = method;
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getParam(String key) {
        return params.get(key);
    }

    @Override
    public String toString() {
        return "RoomNotification[" + method + " " + params + "]";
    }
}
