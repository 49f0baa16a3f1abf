/*
 * Speaks JSON-RPC 2.0 to the room server. Each public request method builds its params, and send
 * records the request type under the caller's id before writing the message. Replies arrive on the
 * WebSocket client's own thread, where onText parses them and hands a RoomNotification,
 * RoomErrorEvent or RoomResponse to the observer through socket.execute. connect has to run and
 * open the socket first, because send drops requests while no open client exists. The client field
 * is replaced on every connect, and only the current client's close is reported.
 */
package com.app.room;

import com.app.log.MveLog;
import com.app.stats.SignalingSocket;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 with the room server over a WebSocket. Requests carry the ids the caller gives and
 * their type is recorded per id; answers, errors and notifications reach the RoomObserver on the
 * signaling socket's thread. Once the answer to leaveRoom arrives the room layer logs
 * "<user>_real_leaveroom_success" and closes the socket.
 */
public class RoomApi {
    private static final String TAG = "RoomApi";

    /**
     * One value per request method; the type stored under a request id lets RoomResponse tell
     * which request an answer belongs to.
     */
    public enum RequestType {
        JOIN_ROOM, LEAVE_ROOM, PUBLISH_VIDEO, UNPUBLISH_VIDEO, RECEIVE_VIDEO, STOP_RECEIVE_VIDEO,
        ON_ICE_CANDIDATE, SEND_MESSAGE, PING, PAUSE_VIDEO, RESUME_VIDEO
    }

    private final SignalingSocket socket;
    private final URI uri;
    private final RoomObserver observer;
    /**
     * Written by send on the caller's thread and emptied by onText on the client's reading thread,
     * hence the concurrent map; an id reused before its answer arrives overwrites the earlier
     * type.
     */
    private final Map<Integer, RequestType> requestTypes = new ConcurrentHashMap<>();
    private KeyStore keyStore;
    private boolean secure;
    private volatile WebSocketClient client;
    private volatile String user;
    /**
     * Id of the pending leaveRoom request, -1 until one is sent; an answer with this id closes the
     * session.
     */
    private volatile int leaveId = -1;

    public RoomApi(SignalingSocket socket, String url, RoomObserver observer) {
        this.socket = socket;
        this.uri = URI.create(url.replaceFirst("^http", "ws"));
        this.observer = observer;
    }

    public void addCertificate(String alias, Certificate certificate) {
        try {
            // The store is made on first use; load(null, null) initializes it empty, which
            // KeyStore requires before any entry is set.
            if (keyStore == null) {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
            }
            keyStore.setCertificateEntry(alias, certificate);
        } catch (Exception e) {
            // Failures are only logged; the caller gets no exception.
            MveLog.logError(TAG, "addCertificate " + e);
        }
    }

    /**
     * Takes effect on the next connect, and only once addCertificate has made a key store;
     * otherwise no socket factory is set on the client.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isConnected() {
        // Reads the volatile field once so the null check and isOpen apply to the same client.
        WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    /**
     * Connects on the signaling socket's thread and then reports onConnected, whether or not the
     * connection opened.
     */
    public void connect() {
        socket.execute(() -> {
            WebSocketClient newClient = new Client(uri);
            try {
                // The TLS context trusts the certificates that addCertificate put into keyStore.
                if (secure && keyStore != null) {
                    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trust.init(keyStore);
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, trust.getTrustManagers(), null);
                    newClient.setSocketFactory(context.getSocketFactory());
                }
                // Assigned before connecting so the new client counts as current: its onClose then
                // reports onDisconnected, and a replaced client's later close does not.
                client = newClient;
                // Blocks the signaling socket's thread for up to 10 seconds.
                if (!newClient.connectBlocking(10, TimeUnit.SECONDS)) {
                    MveLog.logError(TAG, "could not connect to " + uri);
                }
            } catch (Exception e) {
                MveLog.logError(TAG, "connect " + uri + " failed " + e);
            }
            observer.onConnected();
        });
    }

    public void joinRoom(String user, String token, String room, boolean dataChannels, int id) {
        // Kept for the leave log line.
        this.user = user;
        send("joinRoom", params("user", user, "room", room, "dataChannels", dataChannels, "token", token), id, RequestType.JOIN_ROOM);
    }

    public void leaveRoom(int id) {
        // Set before sending so the answer, handled on another thread, already finds it.
        leaveId = id;
        if (!send("leaveRoom", params(), id, RequestType.LEAVE_ROOM)) {
            // With no open socket the leave completes at once: the log line is written and any
            // client is closed.
            left();
        }
    }

    public void publishVideo(String sdpOffer, boolean loopback, int id) {
        send("publishVideo", params("sdpOffer", sdpOffer, "doLoopback", loopback), id, RequestType.PUBLISH_VIDEO);
    }

    public void unpublishVideo(int id) {
        send("unpublishVideo", params(), id, RequestType.UNPUBLISH_VIDEO);
    }

    public void receiveVideoFrom(String peer, String stream, String sdpOffer, int id) {
        // The sender is peer and stream joined by an underscore: peer bob and stream webcam give
        // bob_webcam.
        send("receiveVideoFrom", params("sender", peer + "_" + stream, "sdpOffer", sdpOffer), id, RequestType.RECEIVE_VIDEO);
    }

    public void unsubscribeFromVideo(String peer, String stream, int id) {
        send("unsubscribeFromVideo", params("sender", peer + "_" + stream), id, RequestType.STOP_RECEIVE_VIDEO);
    }

    public void sendIceCandidate(String endpointName, String candidate, String sdpMid, String sdpMLineIndex, int id) {
        send("onIceCandidate", params("endpointName", endpointName, "candidate", candidate, "sdpMid", sdpMid,
                "sdpMLineIndex", sdpMLineIndex), id, RequestType.ON_ICE_CANDIDATE);
    }

    public void sendMessage(String room, String user, String message, int id) {
        send("sendMessage", params("room", room, "user", user, "message", message), id, RequestType.SEND_MESSAGE);
    }

    public void sendPing(int id) {
        send("ping", params(), id, RequestType.PING);
    }

    public void pauseVideo(String peer, int n, int id) {
        send("pauseVideo", params("sender", peer, "n", n), id, RequestType.PAUSE_VIDEO);
    }

    public void resumeVideo(String peer, int id) {
        send("resumeVideo", params("sender", peer), id, RequestType.RESUME_VIDEO);
    }

    /**
     * Takes keys and values alternately, so pairs must have even length with a String at each even
     * index; a nested JSONObject stays an object in the message.
     */
    private static JSONObject params(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Returns false when the socket is not open and nothing was sent.
     */
    private boolean send(String method, JSONObject params, int id, RequestType type) {
        WebSocketClient current = client;
        if (current == null || !current.isOpen()) {
            MveLog.logWarning(TAG, method + " not sent: not connected");
            return false;
        }
        // The type is stored before the write so an answer arriving at once on the reading thread
        // finds it.
        requestTypes.put(id, type);
        // The envelope carries jsonrpc, method, params and id; a ping with id 7 has empty params
        // and id 7.
        JSONObject request = params("jsonrpc", "2.0", "method", method, "params", params, "id", id);
        current.send(request.toString());
        return true;
    }

    private void left() {
        // If joinRoom was never called, user is null and the line reads
        // null_real_leaveroom_success.
        MveLog.logInfo(TAG, user + "_real_leaveroom_success");
        WebSocketClient current = client;
        if (current != null) {
            // Closing the current client makes its onClose report onDisconnected.
            current.close();
        }
    }

    private void onText(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // A message with a method and no id is a server notification; anything else is taken as an
        // answer to a request.
        if (json.has("method") && !json.has("id")) {
            JSONObject params = json.optJSONObject("params");
            // Copied in the order the JSON object's keys iterate; values stay org.json types, such
            // as JSONObject or JSONArray for nested ones.
            Map<String, Object> map = new LinkedHashMap<>();
            if (params != null) {
                for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, params.get(key));
                }
            }
            RoomNotification notification = new RoomNotification(json.getString("method"), map);
            socket.execute(() -> observer.onRoomNotification(notification));
            return;
        }
        // A missing id becomes -1. The type is removed so each id is matched once, and it is null
        // for an id send never recorded.
        int id = json.optInt("id", -1);
        RequestType type = requestTypes.remove(id);
        JSONObject error = json.optJSONObject("error");
        // An error member makes it a RoomErrorEvent; a missing code or message gives 0 or an empty
        // string.
        if (error != null) {
            RoomErrorEvent event = new RoomErrorEvent(id, error.optInt("code"), error.optString("message"));
            socket.execute(() -> observer.onRoomError(event));
        } else {
            RoomResponse response = new RoomResponse(id, type, json.optJSONObject("result"));
            socket.execute(() -> observer.onRoomResponse(response));
        }
        // Checked after the event is queued, so the observer sees the leave answer, result or
        // error, before onDisconnected.
        if (id == leaveId) {
            left();
        }
    }

    private class Client extends WebSocketClient {
        Client(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            MveLog.logInfo(TAG, "connected to " + uri);
        }

        @Override
        public void onMessage(String message) {
            // Runs on the WebSocket library's reading thread; malformed JSON is logged and
            // dropped.
            try {
                onText(message);
            } catch (JSONException e) {
                MveLog.logError(TAG, "bad message " + message);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            // Only the client currently in the field reports, so a client replaced by a later
            // connect stays silent.
            if (client == this) {
                socket.execute(observer::onDisconnected);
            }
        }

        @Override
        public void onError(Exception ex) {
            // Only logged; the observer is not told here.
            MveLog.logError(TAG, "socket error " + ex);
        }
    }
}
