// Stub server: a small working replacement for the room signaling server (JSON-RPC 2.0 over a
// WebSocket at ws://localhost:<port>/room). It relays signaling only: SDP answers are made from
// the offers, and no media flows.
package stubserver;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Errors: 104 user already in the room, 105 not in a room, 106 unknown sender, 401 wrong user or
 * token, 404 unknown room.
 */
public class RoomServer extends WebSocketServer {
    private final StubData data;
    private final Map<WebSocket, Participant> participants = new ConcurrentHashMap<>();

    private static class Participant {
        String uid;
        String name;
        String room;
        boolean published;
    }

    public RoomServer(StubData data, int port) {
        super(new InetSocketAddress("localhost", port));
        this.data = data;
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        int id = -1;
        try {
            JSONObject request = new JSONObject(message);
            id = request.optInt("id", -1);
            JSONObject params = request.optJSONObject("params");
            Object result = handle(conn, request.getString("method"), params == null ? new JSONObject() : params);
            if (result instanceof Integer) {
                conn.send(new JSONObject().put("jsonrpc", "2.0").put("id", id)
                        .put("error", new JSONObject().put("code", result).put("message", "error " + result)).toString());
            } else {
                conn.send(new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString());
            }
        } catch (JSONException e) {
            conn.send("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":-32700,\"message\":\"parse error\"}}");
        }
    }

    private List<Map.Entry<WebSocket, Participant>> inRoom(String room) {
        List<Map.Entry<WebSocket, Participant>> list = new ArrayList<>();
        for (Map.Entry<WebSocket, Participant> entry : participants.entrySet()) {
            if (entry.getValue().room.equals(room)) {
                list.add(entry);
            }
        }
        return list;
    }

    private void notifyRoom(String room, WebSocket except, String method, JSONObject params) throws JSONException {
        for (Map.Entry<WebSocket, Participant> entry : inRoom(room)) {
            if (entry.getKey() != except) {
                notify(entry.getKey(), method, params);
            }
        }
    }

    private static void notify(WebSocket conn, String method, JSONObject params) throws JSONException {
        if (conn.isOpen()) {
            conn.send(new JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).toString());
        }
    }

    /**
     * Flips each media section's direction: what the offer sends the answer receives.
     */
    static String answerFor(String offer, String streamId) {
        StringBuilder answer = new StringBuilder();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("o=")) {
                line = "o=- 1 1 IN IP4 127.0.0.1";
            } else if (line.equals("a=sendonly")) {
                line = "a=recvonly";
            } else if (line.equals("a=recvonly")) {
                line = "a=sendonly";
            } else if (line.startsWith("b=AS:")) {
                continue;
            }
            answer.append(line).append("\r\n");
            if (line.equals("a=sendonly") && streamId != null) {
                answer.append("a=msid:").append(streamId).append("\r\n");
            }
        }
        return answer.toString();
    }

    private Object handle(WebSocket conn, String method, JSONObject params) throws JSONException {
        Participant me = participants.get(conn);
        if (method.equals("joinRoom")) {
            String uid = params.optString("user");
            String room = params.optString("room");
            StubData.Account account = data.accountByUid(uid);
            if (account == null || !account.password.equals(params.optString("token"))) {
                return 401;
            }
            if (!data.hasRoom(room)) {
                return 404;
            }
            for (Map.Entry<WebSocket, Participant> entry : inRoom(room)) {
                if (entry.getValue().uid.equals(uid)) {
                    return 104;
                }
            }
            JSONArray peers = new JSONArray();
            for (Map.Entry<WebSocket, Participant> entry : inRoom(room)) {
                Participant other = entry.getValue();
                JSONArray streams = new JSONArray();
                if (other.published) {
                    streams.put(new JSONObject().put("id", "webcam"));
                }
                peers.put(new JSONObject().put("id", other.uid).put("name", other.name).put("streams", streams));
            }
            me = new Participant();
            me.uid = uid;
            me.name = account.username;
            me.room = room;
            notifyRoom(room, conn, "participantJoined", new JSONObject().put("id", uid).put("name", me.name));
            participants.put(conn, me);
            data.joinRoom(room, uid);
            return new JSONObject().put("value", peers).put("sessionId", Integer.toHexString(conn.hashCode()));
        }
        if (me == null) {
            return 105;
        }
        switch (method) {
            case "publishVideo":
                if (!me.published) {
                    me.published = true;
                    notifyRoom(me.room, conn, "participantPublished", new JSONObject().put("id", me.uid)
                            .put("streams", new JSONArray().put(new JSONObject().put("id", "webcam"))));
                }
                return new JSONObject().put("sdpAnswer", answerFor(params.getString("sdpOffer"), null));
            case "receiveVideoFrom": {
                String sender = params.optString("sender");
                String senderUid = sender.endsWith("_webcam") ? sender.substring(0, sender.length() - 7) : sender;
                for (Map.Entry<WebSocket, Participant> entry : inRoom(me.room)) {
                    if (entry.getValue().uid.equals(senderUid) && entry.getValue().published) {
                        return new JSONObject().put("sdpAnswer", answerFor(params.getString("sdpOffer"), senderUid));
                    }
                }
                return 106;
            }
            case "onIceCandidate": {
                String endpoint = params.optString("endpointName");
                String mid = params.optString("sdpMid");
                int index = Integer.parseInt(params.optString("sdpMLineIndex", "0"));
                notify(conn, "iceCandidate", new JSONObject().put("endpointName", endpoint).put("sdpMid", mid)
                        .put("sdpMLineIndex", index).put("candidate", "candidate:9" + index + " 1 udp 2122260223 127.0.0.1 " + (getPort() + 100 + index) + " typ host"));
                return new JSONObject();
            }
            case "unpublishVideo":
                me.published = false;
                return new JSONObject();
            case "leaveRoom":
                leave(conn);
                return new JSONObject();
            case "sendMessage":
                notifyRoom(me.room, null, "sendMessage", new JSONObject().put("room", me.room).put("user", me.uid)
                        .put("message", params.optString("message")));
                return new JSONObject();
            default:
                return new JSONObject();
        }
    }

    private synchronized void leave(WebSocket conn) {
        Participant me = participants.remove(conn);
        if (me == null) {
            return;
        }
        data.leaveRoom(me.room, me.uid);
        try {
            notifyRoom(me.room, conn, "participantLeft", new JSONObject().put("name", me.uid));
        } catch (JSONException e) {
            // Nothing to tell.
        }
    }

    /**
     * Tells the member it is evicted, then drops it from the room. False when it is not there.
     */
    public synchronized boolean evict(String room, String username) throws JSONException {
        for (Map.Entry<WebSocket, Participant> entry : inRoom(room)) {
            if (entry.getValue().name.equals(username)) {
                JSONObject text = new JSONObject().put("method", "participantEvicted").put("room", room);
                notify(entry.getKey(), "sendMessage", new JSONObject().put("room", room).put("user", entry.getValue().uid)
                        .put("message", text.toString()));
                leave(entry.getKey());
                return true;
            }
        }
        return false;
    }
}
