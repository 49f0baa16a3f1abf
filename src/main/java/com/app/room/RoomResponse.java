package com.app.room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A successful JSON-RPC answer. A join answer's "value" lists the peers already in the room, each
 * with its id, name and published streams.
 */
public class RoomResponse {
    private final int id;
    private final RoomApi.RequestType requestType;
    private final JSONObject result;

    public RoomResponse(int id, RoomApi.RequestType requestType, JSONObject result) {
        this.id = id;
        this.requestType = requestType;
        this.result = result != null ? result : new JSONObject();
    }

    public int getId() {
        return id;
    }

    public RoomApi.RequestType getRequestType() {
        return requestType;
    }

    /**
     * The value under key as a list: the elements of an array, or the one value.
     */
    public List<Object> getValues(String key) {
        List<Object> values = new ArrayList<>();
        Object value = result.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                values.add(array.opt(i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    /**
     * Peer id to true for every listed peer that publishes a stream.
     */
    public Map<String, Boolean> getPublishedPeers() {
        Map<String, Boolean> published = new HashMap<>();
        for (Object peer : getValues("value")) {
            JSONArray streams = ((JSONObject) peer).optJSONArray("streams");
            if (streams != null && streams.length() > 0) {
                published.put(((JSONObject) peer).optString("id"), true);
            }
        }
        return published;
    }

    /**
     * Peer id to name for every listed peer.
     */
    public Map<String, String> getPeerNames() {
        Map<String, String> names = new HashMap<>();
        for (Object peer : getValues("value")) {
            JSONObject json = (JSONObject) peer;
            names.put(json.optString("id"), json.optString("name", json.optString("id")));
        }
        return names;
    }

    @Override
    public String toString() {
        return "RoomResponse[id=" + id + ", type=" + requestType + ", " + result + "]";
    }
}
