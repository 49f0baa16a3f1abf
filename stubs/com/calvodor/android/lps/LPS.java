// Stand-in: a small working replacement for the maker's push client (LPS), which is not served.
// It speaks the line protocol of stubs/stubserver/PushServer: "AUTH <uid> <session>", answered by
// "AUTH OK" or "AUTH FAIL", then "MSG <text>" lines pushed by the server.
package com.calvodor.android.lps;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One push connection per instance, kept open and reopened after a drop until unInit or a refused
 * login.
 */
public class LPS {
    private static final String TAG = "LPS";
    private static final long RECONNECT_DELAY_MS = 3000;
    private static final Map<String, RKPushMessageListener> listeners = new ConcurrentHashMap<>();
    private static volatile boolean debug;

    private final String type;
    private volatile Connection connection;

    public LPS(String type) {
        this.type = type;
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setContext(Context context) {
    }

    public static void registerNPSMessageListener(String type, RKPushMessageListener listener) {
        listeners.put(type, listener);
    }

    public void init(Context context, String uid, String host, String port, String session, String clientId) {
        log("init " + uid + "@" + host + ":" + port);
    }

    public synchronized void startLPS(String uid, String host, String port, String session, String clientId) {
        stop();
        connection = new Connection(uid, host, Integer.parseInt(port.trim()), session);
        connection.start();
    }

    public synchronized void unInit() {
        stop();
    }

    private void stop() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    private class Connection extends Thread {
        private final String uid;
        private final String host;
        private final int port;
        private final String session;
        private volatile boolean closed;
        private volatile Socket socket;

        Connection(String uid, String host, int port, String session) {
            super("lps-connection");
            setDaemon(true);
            this.uid = uid;
            this.host = host;
            this.port = port;
            this.session = session;
        }

        void close() {
            closed = true;
            interrupt();
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                log("close " + e);
            }
        }

        private void notifyState(ConnectState state) {
            RKPushMessageListener listener = listeners.get(type);
            if (listener != null && !closed) {
                listener.onConnectionChange(type, state);
            }
        }

        @Override
        public void run() {
            while (!closed) {
                notifyState(ConnectState.CONNECTING);
                try (Socket s = new Socket()) {
                    socket = s;
                    s.connect(new InetSocketAddress(host, port), 10000);
                    OutputStream out = s.getOutputStream();
                    out.write(("AUTH " + uid + " " + session + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    boolean accepted = "AUTH OK".equals(line);
                    RKPushMessageListener listener = listeners.get(type);
                    if (line != null && listener != null && !closed) {
                        listener.onReciveAuthResult(type, accepted);
                    }
                    if (line != null && !accepted) {
                        closed = true;
                        return;
                    }
                    if (accepted) {
                        notifyState(ConnectState.CONNECTED);
                        while (!closed && (line = in.readLine()) != null) {
                            log("received " + line);
                            listener = listeners.get(type);
                            if (line.startsWith("MSG ") && listener != null && !closed) {
                                listener.onReciveMessage(type, line.substring(4));
                            }
                        }
                    }
                } catch (IOException e) {
                    log("connection error " + e);
                }
                notifyState(ConnectState.DISCONNECTED);
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
