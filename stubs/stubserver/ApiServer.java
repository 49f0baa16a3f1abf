// Stub server: a small working replacement for the SDK's HTTPS API (/3.0/*.do), on localhost.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each call with a JSON object whose "code" is the result: 0 success, 1010 wrong user or
 * password, 1011 unknown session, 4001 unknown room, 4006 not in the room.
 */
public class ApiServer {
    private final StubData data;
    private final HttpsServer server;
    private final int pushPort;
    private final int roomPort;

    public ApiServer(StubData data, int port, int pushPort, int roomPort, Path keyStore) throws Exception {
        this.data = data;
        this.pushPort = pushPort;
        this.roomPort = roomPort;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/3.0/", this::handle);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.substring("/3.0/".length()).replace(".do", "");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] body;
        int status = 200;
        try {
            JSONObject answer = answer(call, form);
            if (answer == null) {
                status = 404;
                body = new byte[0];
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException | RuntimeException e) {
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private JSONObject answer(String call, Map<String, String> form) throws JSONException {
        if (call.equals("getProfile")) {
            StubData.Account account = data.account(form.getOrDefault("username", ""));
            if (account == null || !account.password.equals(form.get("pwd"))) {
                return code(1010);
            }
            return code(0).put("ss", data.newSession(account)).put("uid", account.uid)
                    .put("api", "localhost:" + getPort()).put("lps", "localhost:" + pushPort)
                    .put("groupmax", 50).put("attendeemax", 100).put("mmsmax", 2097152).put("revinter", 120).put("suphis", 1);
        }
        String uid = data.uidOf(form.get("ss"));
        if (call.equals("logOut")) {
            data.endSession(form.get("ss"), form.get("mid"));
            return code(0);
        }
        if (uid == null) {
            return code(1011);
        }
        switch (call) {
            case "getMessage":
                return code(0).put("result", data.messagesAfter(uid, Long.parseLong(form.getOrDefault("sl", "0")),
                        Integer.parseInt(form.getOrDefault("l", "1"))));
            case "ackMessage":
                data.ack(uid, Long.parseLong(form.getOrDefault("sl", "0")));
                return code(0);
            case "getConference": {
                String room = form.getOrDefault("room", "");
                if (!data.hasRoom(room)) {
                    return code(4001);
                }
                return code(0).put("room", room).put("ice", "localhost:3478").put("ms", "localhost:" + roomPort)
                        .put("wss", 0).put("ws", 1);
            }
            case "getConferenceInfo": {
                String room = form.getOrDefault("room", "");
                return data.hasRoom(room) ? code(0).put("result", data.conferenceInfo(room)) : code(4001);
            }
            case "updateConfMbrState":
                return data.updateState(form.getOrDefault("room", ""), uid, Integer.parseInt(form.getOrDefault("st", "0")))
                        ? code(0) : code(4006);
            default:
                return null;
        }
    }
}
