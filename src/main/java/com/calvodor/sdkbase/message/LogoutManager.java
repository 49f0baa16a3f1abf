/*
 * Keeps a persistent queue of logout requests and sends them in the background to each request's
 * host, retrying failed ones. saveLogoutRequest appends a JSON record to a JSON array kept in
 * MessageStorage under one key and wakes a single handler thread. That thread reads the array,
 * posts each request, then merges the outcomes back into storage. init must run before storage or
 * the handler is used, and each public method that touches them calls it first. The lock on the
 * singleton guards every read-modify-write of the stored array, so saves, clears and merges do not
 * overwrite each other.
 */
package com.calvodor.sdkbase.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.RequestTask;
import com.calvodor.android.lps.util.NetworkChecker;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.util.MessageStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager {
    private static final String TAG = "d";
    private static LogoutManager instance = new LogoutManager();

    public static LogoutManager getInstance() {
        return instance;
    }

    private LogoutManager() {
        super();
    }

    /**
     * Created by init on its own HandlerThread and null until init has run, so callers go through
     * init before sending to it.
     */
    LogoutHandler handler;
    private Context context;
    private MessageStorage storage;

    /**
     * Runs init on a new thread, then wakes the handler to send whatever earlier runs left stored.
     * A null argument falls back to the saved context, and nothing happens when neither is known.
     */
    public void loadPending(Context context) {
        if (context == null && this.context == null) {
            return;
        }
        new Thread(new ContextTask(context == null ? this.context : context) {
            @Override
            public void run() {
                init(context);
                handler.sendEmptyMessage(1);
            }
        }).start();
    }

    /**
     * Drops the whole stored list at once, under the same lock as saves and merges.
     */
    public void clearLogout(Context context, String requestId) {
        if (context == null && this.context == null) {
            return;
        }
        // init may get null here. It only reads the context while storage is null, which is only
        // while this.context is also null, and the guard above returns in that case.
        init(context);
        synchronized (instance) {
            storage.remove("key.logout.request");
        }
    }

    public void saveLogoutRequest(Context context, String host, int imPort, String mid, String ss) {
        if (context == null && this.context == null) {
            return;
        }
        init(context);
        // The lock spans the read, append and write, so a concurrent merge cannot lose this
        // append.
        synchronized (instance) {
            JSONObject request = new JSONObject();
            try {
                // The fresh UUID is the key processRequests uses to match a sent snapshot entry to
                // its stored record. Both failure counters start at 0.
                request.put("id", UUID.randomUUID().toString());
                request.put("host", host);
                request.put("tocken", mid);
                request.put("port", imPort);
                request.put("io_error_cnt", 0);
                request.put("server_error_cnt", 0);
                request.put("session", ss);

                JSONArray arr = new JSONArray(storage.getString("key.logout.request", "[]"));
                arr.put(request);
                storage.putString("key.logout.request", arr.toString());
            } catch (JSONException e) {
                RKCloudLog.w(TAG, "logout data error", e);
                // On a JSON error nothing is stored and the handler is not woken.
                return;
            }
        }
        // handleMessage ignores the message code, so 1 simply triggers a processing pass.
        handler.sendEmptyMessage(1);
    }

    /**
     * Synchronized on the singleton, the same monitor as the synchronized(instance) blocks.
     * Storage, the thread and the handler are created once, and later calls do nothing. Keeps the
     * application context rather than the one passed in.
     */
    synchronized final void init(Context context) {
        if (storage == null) {
            this.context = context.getApplicationContext();
            storage = new MessageStorage(this.context);
            HandlerThread thread = new HandlerThread("logoutrequest");
            thread.start();
            handler = new LogoutHandler(thread.getLooper());
        }
    }

    class LogoutHandler extends Handler {
        LogoutHandler(Looper l) {
            super(l);
        }

        /**
         * Reads the array under the lock but parses it outside. Keys by id, so a duplicate id
         * keeps the last record. One malformed record discards the whole map: if the second of two
         * records lacks "port", getInt throws and an empty map is returned.
         */
        private Map<String, LogoutItem> loadRequests() {
            String requests;
            synchronized (instance) {
                requests = storage.getString("key.logout.request", "[]");
            }
            Map<String, LogoutItem> out = new HashMap<>();
            try {
                JSONArray array = new JSONArray(requests);
                int l = array.length();
                for (int i = 0; i < l; i++) {
                    JSONObject request = array.getJSONObject(i);
                    LogoutItem item = new LogoutItem();
                    item.requestId = request.getString("id");
                    item.host = request.getString("host");
                    item.token = request.getString("tocken");
                    item.port = request.getInt("port");
                    item.ioErrorCount = request.getInt("io_error_cnt");
                    item.serverErrorCount = request.getInt("server_error_cnt");
                    item.session = request.getString("session");
                    out.put(item.requestId, item);
                }
            } catch (Exception e) {
                RKCloudLog.w(TAG, "handler request", e);
                out = new HashMap<>();
            }
            return out;
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message, whether 1 from a save or 2 from a scheduled retry, runs one full
            // pass.
            super.handleMessage(msg);
            processRequests();
        }

        private void processRequests() {
            Map<String, LogoutItem> requests = loadRequests();
            if (requests.size() == 0) {
                return;
            }
            // Each send's callback updates done and the counters on its snapshot item, and the
            // merge below reads those fields.
            for (LogoutItem item : requests.values()) {
                sendLogout(item);
            }
            // Reloads under the lock instead of reusing the snapshot, so records saved or cleared
            // while sending are neither lost nor revived. If the stored array is malformed, this
            // load is empty and the array is rewritten as [].
            synchronized (instance) {
                Map<String, LogoutItem> storedRequests = loadRequests();
                List<LogoutItem> keptItems = new ArrayList<>();
                boolean change = false;
                for (Map.Entry<String, LogoutItem> node : storedRequests.entrySet()) {
                    LogoutItem sentItem = requests.get(node.getKey());
                    // Saved after the snapshot was taken, so it is kept as stored.
                    if (sentItem == null) {
                        keptItems.add(node.getValue());
                        continue;
                    }

                    // A 200 or 404 answer removes the record.
                    if (sentItem.done) {
                        continue;
                    }

                    // Dropped once the I/O count reaches 10000 or the server count reaches 1000.
                    if (sentItem.ioErrorCount >= 10000 || sentItem.serverErrorCount >= 1000) {
                        continue;
                    }
                    // The snapshot item is kept rather than the stored one, so its updated
                    // counters are written back.
                    keptItems.add(sentItem);

                    // Counters only change when a send got an answer. When offline nothing
                    // changes, no retry is scheduled, and the records wait for the next message 1.
                    if (sentItem.ioErrorCount != node.getValue().ioErrorCount || sentItem.serverErrorCount != node.getValue().serverErrorCount) {
                        change = true;
                    }
                }
                JSONArray array = new JSONArray();
                for (LogoutItem item : keptItems) {
                    try {
                        array.put(item.toJson());
                    } catch (JSONException e) {
                        RKCloudLog.w(TAG, "process", e);
                    }
                }
                storage.putString("key.logout.request", array.toString());
                // Nothing left, so no retry is scheduled.
                if (keptItems.size() <= 0) {
                    return;
                }
                // hasMessages(2) keeps at most one retry pending. 180000 ms is three minutes.
                if (change && !hasMessages(2)) {
                    sendEmptyMessageDelayed(2, 180000);
                }
            }
        }

        /**
         * Returns without touching the item when there is no network. Otherwise it posts ss and
         * mid over https to the item's own host and port.
         */
        private void sendLogout(final LogoutItem item) {
            if (!NetworkChecker.isConnected(context)) {
                return;
            }
            Request request = new Request(1000, new HttpHost(item.host, item.port, "https"), "/3.0/logOut.do");
            request.requesterId = UUID.randomUUID().toString();
            request.params.put("ss", item.session);
            request.params.put("mid", item.token);
            request.mHttpCallback = new HttpCallback() {
                @Override
                public void onThreadResponse(Result result) {
                    // 200 and 404 both count as finished. -1 counts as an I/O failure, and any
                    // other code as a server failure.
                    if (HttpStatus.SC_OK == result.getHttpCode() || HttpStatus.SC_NOT_FOUND == result.getHttpCode()) {
                        item.done = true;
                    } else if (-1 == result.getHttpCode()) {
                        item.ioErrorCount++;
                    } else {
                        item.serverErrorCount++;
                    }
                }

                @Override
                public void onThreadProgress(Progress progress) {
                }
            };
            // run() is called directly on the handler thread, so the loop waits for each send to
            // return before the next item.
            new RequestTask(request).run();
        }
    }

    /**
     * Lets the anonymous Runnable in loadPending carry the chosen context into run. Inside run
     * this field shadows the manager's context.
     */
    abstract class ContextTask implements Runnable {
        final Context context;

        public ContextTask(Context ctx) {
            this.context = ctx;
        }
    }

    /**
     * In-memory form of one stored record. done is never written to storage and only lives for one
     * pass.
     */
    private class LogoutItem {
        private String requestId;
        private String host;
        private String token;
        private int port;
        private int ioErrorCount;
        private int serverErrorCount;
        private String session;
        private boolean done = false;

        /**
         * Writes the same keys that saveLogoutRequest writes, so loadRequests can read the record
         * back. done is left out.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject out = new JSONObject();
            out.put("id", requestId);
            out.put("host", host);
            out.put("tocken", token);
            out.put("port", port);
            out.put("io_error_cnt", ioErrorCount);
            out.put("server_error_cnt", serverErrorCount);
            out.put("session", session);
            return out;
        }
    }
}
