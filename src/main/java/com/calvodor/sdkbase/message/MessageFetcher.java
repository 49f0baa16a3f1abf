/*
 * Fetches pending push messages from the server by HTTP POST, adapts how many to ask for next, and
 * hands parsed messages to per-type callbacks on a separate thread. fetch starts at most one
 * FetchTask thread at a time, guarded by the fetching flag, and counts calls made while one runs
 * so a follow-up fetch can be asked for afterwards. doRequest maps the HTTP outcome to a Result
 * code and tunes messageRows and retry state from it. A successful body goes to dispatchMessages,
 * which groups messages by ptype, queues the group for DispatchThread, stores the highest serial
 * seen and acknowledges it through the API client.
 */
package com.calvodor.sdkbase.message;

import android.content.Context;

import com.calvodor.sdkbase.http.HttpParamsProvider;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.HttpClientFactory;
import com.calvodor.sdkbase.util.ConcurrencyLimiter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageFetcher {
    private String tag = this.getClass().getSimpleName();

    /**
     * Filled by dispatchMessages and drained only by DispatchThread. Each entry maps a ptype to
     * that batch's message JSON strings.
     */
    private final LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>> messageQueue = new LinkedBlockingQueue<HashMap<Integer, ArrayList<String>>>();
    /**
     * Stays between 0 and 8. It grows by one after four successes in a row and shrinks on
     * failures, as traced in doRequest.
     */
    private int messageRows = 8;    // 每次获取消息条数为 2 的 messageRows 次方
    private int successStreak = 0; // 消息获取连续成功的次数
    /**
     * Counts refetches made at messageRows 0, capped at 3 before the counters reset.
     */
    private int retryCount = 0;
    private DispatchThread dispatchThread;
    private ConcurrencyLimiter wakeLock;
    /**
     * Synchronized on the same monitor as fetch, so the check in fetch and the clear in FetchTask
     * do not race.
     */
    private synchronized boolean isFetching() {
        return fetching;
    }

    private synchronized void setFetching(boolean fetching) {
        this.fetching = fetching;
    }
    private boolean fetching = false;   // 是否正在获取消息
    private AtomicInteger pendingRequests = new AtomicInteger(0);   // 正在getmessage的请求的个数
    private Context context;

    private static  MessageFetcher instance;

    /**
     * 构造函数， 初始化
     *
     */
    private MessageFetcher(Context context) {
        this.context = context;
        wakeLock = new ConcurrencyLimiter(context);
        dispatchThread = new DispatchThread();
        dispatchThread.start();
    }

    /**
     * The context is captured on the first call only. Later calls return the same instance
     * whatever context they pass.
     */
    public static MessageFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new MessageFetcher(context);
        }
        return instance;
    }

    /**
     * messageRows 8 gives 256 and messageRows 0 gives 1.
     */
    public int getMaxMessages() {
        return (int) Math.pow(2, messageRows);
    }

    /**
     * Every call is counted, but a thread is started only when no fetch is running. A request
     * passed while one runs is not sent, only counted.
     */
    public synchronized void fetch(Request request) {
        pendingRequests.incrementAndGet();
        if (!isFetching()) {
            setFetching(true);
            Thread fetchThread = new Thread(new FetchTask(request));
            fetchThread.setName("fetch_message_thread");

            fetchThread.start();
        }
    }

    /**
     * 执行请求
     *
     * @param request
     */
    private void doRequest(Request request) {
        // Only POST requests are sent. Other methods return this default Result with only the tag
        // fields copied.
        Result result = new Result(request.type);
        HttpResponse resp = null;
        try {
            RKCloudLog.d(tag, request.url + "/" + "Host=" + request.host.toHostString());
            if (request.method == Request.Method.POST) {
                HttpPost httpPost = new HttpPost(request.url);
                HttpParams params = HttpParamsProvider.getInstance().getParams();
                // Sets a 15000 ms read timeout and a 10000 ms connect timeout on the params object
                // the provider returns.
                HttpConnectionParams.setSoTimeout(params, 15000);
                HttpConnectionParams.setConnectionTimeout(params, 10000);
                httpPost.setParams(params);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                Set<String> keySet = request.params.keySet();
                for (String key : keySet) {
                    String value = request.params.get(key);
                    RKCloudLog.d(tag, request.url + "/" + key + ":" + value);
                    nvps.add(new BasicNameValuePair(key, value));
                }

                httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
                resp = HttpClientFactory.create(15).execute(request.host, httpPost);
                RKCloudLog.d(tag, "httpResp.getStatusLine=" + resp.getStatusLine());
                result = processResponse(request, resp);
            }
        } catch (ClientProtocolException e) {
            RKCloudLog.w(tag, "ClientProtocolException -- info=" + e.toString());
            result.setResultCode(1);
        } catch (IOException e) {
            RKCloudLog.w(tag, "IOException -- info=" + e.toString());
            RKCloudLog.w(tag, String.format("API = %s", request.url));
            result.setResultCode(2);
        } catch (NumberFormatException e) {
            RKCloudLog.w(tag, "NumberFormatException -- info=" + e.toString());
            result.setResultCode(1);
        } catch (Exception e) {
            RKCloudLog.w(tag, "Exception -- info=" + e.toString());
            result.setResultCode(2);
        } finally {
            // Runs for every response received, including when processing it threw.
            if (resp != null) {
                RKCloudLog.d(tag, "close http entity");
                HttpClientFactory.consumeEntity(resp.getEntity());
            }
        }

        // Copies the request's tag fields onto whichever Result was produced.
        result.requesterId = request.requesterId;
        result.arg0 = request.arg0;
        result.arg1 = request.arg1;
        result.obj = request.obj;

        // 1011 and 1999 are reported to the core as session errors before any other handling.
        if (result.getResultCode() == 1011 || result.getResultCode() == 1999) {
            RKCloudCore.onSessionError(result.getResultCode());
        }

        // All tuning, dispatching and retrying below is skipped while no API client is set.
        if (RKCloudCore.apiClient != null) {
            if (result.getResultCode() == 0) {
                RKCloudLog.d(tag, "get message sucess, reason=" + result.getResultCode());
                retryCount = 0;
                successStreak = successStreak + 1;
                // Example: at messageRows 5 the fourth success in a row resets the streak and
                // raises messageRows to 6, so the next batch size is 64.
                if (successStreak > 3) {
                    successStreak = 0;
                    if (messageRows < 8) {
                        messageRows = messageRows + 1;
                    }

                    RKCloudLog.d(tag, "get message messageRows=" + messageRows);
                }

                try {
                    JSONObject jResult = new JSONObject(result.getJsonResult());
                    JSONObject jAttsObj = jResult.getJSONObject("result");

                    JSONArray msgs = jAttsObj.optJSONArray("msg");
                    // getInt throws when "hasmsg" is missing, which leads to the catch and then
                    // the failure path below.
                    int hasmsg = jAttsObj.getInt("hasmsg");
                    if (msgs != null && msgs.length() > 0) {
                        int msgNum = msgs.length();
                        RKCloudLog.d(tag, "get message sucess, message count=" + msgNum);
                        List<JSONObject> messages = new ArrayList<JSONObject>(msgNum);
                        for (int i = 0; i < msgNum; i++) {

                            messages.add(msgs.getJSONObject(i));
                        }

                        long maxSerial = dispatchMessages(messages);
                        RKCloudLog.d(tag, "maxSerial = " + maxSerial);
                    } else {
                        // 获取消息成功了，但是没有可用消息
                        RKCloudLog.d(tag, "get message sucess, but get no message.");
                    }

                    // Asks for another fetch when the server reports more waiting. The return
                    // skips the failure handling below.
                    if (hasmsg > 0) {   // 还有消息，继续获取消息
                        RKCloudCore.apiClient.getMessage();
                    }
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached on any non-zero code, or when a successful body failed to parse.
            successStreak = 0;

            // Only codes 1 to 3 trigger refetches. Code 4 from a 404, other codes, and code 0 with
            // a bad body only reset the streak.
            if (result.getResultCode() == 1
                    || result.getResultCode() == 2 || result.getResultCode() == 3) {
                RKCloudLog.d(tag, "get message fail, reason=" + result.getResultCode());
                // From the full size 8 a failure drops straight to 0, a batch of one. From 1 to 7
                // it steps down by one. Both cases refetch at once.
                if (messageRows == 8) {
                    messageRows = 0;
                    RKCloudLog.d(tag, "getMessagePow = " + messageRows);
                    RKCloudCore.apiClient.getMessage();
                } else if (messageRows != 0) {
                    messageRows = messageRows - 1;
                    RKCloudLog.d(tag, "get message messageRows=" + messageRows);
                    RKCloudCore.apiClient.getMessage();
                } else {
                    // At size 0 there are three more tries. Starting at 8, five failures in a row
                    // give 8→0, three retries, then a reset with no further request.
                    if (retryCount < 3) {
                        RKCloudLog.d(tag, "get message retry times < 3 do retry get message.");
                        retryCount = retryCount + 1;
                        RKCloudCore.apiClient.getMessage();
                    } else {
                        RKCloudLog.d(tag, "get message retry times > 3 reset all params.");
                        retryCount = 0;
                        messageRows = 0;
                        successStreak = 0;
                    }
                }
            }
        }
    }

    /**
     * Synchronized so two batches never interleave their queue entries or the stored serial. A
     * message whose "sl" or "ptype" is missing or not a number is skipped. If its "sl" was read
     * first, it still counts toward maxSerial.
     */
    private synchronized long dispatchMessages(List<JSONObject> messages) {

        // Starts at 0, so a batch with no readable serial sends no ack.
        long maxSerial = 0;
        long storedMaxSerial = RKCloudCore.prefs.getLong("key_max_message_id", 0L);
        long serial;
        int ptype;
        // 格式化消息，按照业务类型存储消息列表
        HashMap<Integer, ArrayList<String>> allMessages = new HashMap<Integer, ArrayList<String>>();
        for (JSONObject messageObj : messages) {
            try {
                serial = Long.parseLong(messageObj.getString("sl"));
                if (serial > maxSerial) {
                    maxSerial = serial;
                }

                ptype = Integer.parseInt(messageObj.getString("ptype"));
                // Groups messages by ptype and keeps arrival order within each type.
                ArrayList<String> bizArray = allMessages.get(ptype);
                if (bizArray == null) {
                    bizArray = new ArrayList<String>();
                    allMessages.put(ptype, bizArray);
                }

                // Queues the whole message JSON, not only its payload.
                bizArray.add(messageObj.toString());
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        // 放入分发队列
        if (allMessages.size() > 0) {
            RKCloudLog.d(tag, "have new message to add queue");
            // The whole batch goes onto the queue as one entry, so DispatchThread delivers it
            // together.
            messageQueue.add(allMessages);
        }

        // The stored serial only moves up, but the ack uses this batch's maximum. Example: serials
        // "5", "9", "7" give 9; with 12 stored, prefs stay at 12 and ackMessage(9) is still sent.
        if (0 != maxSerial) {
            if (storedMaxSerial < maxSerial) {
                // 保存收到的消息的最大序号
                RKCloudLog.d(tag, "mMsgMaxSerialNum < maxSerial:maxSerial=" + maxSerial);

                RKCloudCore.prefs.putLong("key_max_message_id", maxSerial);
            }

            RKCloudCore.apiClient.ackMessage(maxSerial);
            RKCloudLog.d(tag, "ackMessage serial=" + maxSerial);
        } else {
            RKCloudLog.d(tag, "ackMessage serial= 0 ");
        }
        return maxSerial;
    }

    /**
     * Runs one request on its own thread, holding wakeLock around the work.
     */
    class FetchTask implements Runnable {
        private Request request;

        public FetchTask(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Clears the flag on early exit so the next fetch call can start a new thread.
            if (request == null) {
                RKCloudLog.w(tag, "getMessage request is null.");
                setFetching(false);
                return;
            }

            if (request.host == null) {
                RKCloudLog.w(tag, "getMessage request.host is null.");
                setFetching(false);
                return;
            }

            RKCloudLog.d("DoRquestThread", String.format("start new DoRquestThread url=%s", request.host.getHostName() + request.url));
            // Acquired before the try and released in finally, so every path after this releases
            // it.
            wakeLock.acquire();
            try {
                // Zeroed before the request, so only fetch calls made during this request count
                // toward a follow-up.
                pendingRequests.set(0);
                doRequest(request);
                // Cleared before the follow-up check, so a fetch made from here on starts a new
                // thread.
                setFetching(false);
                if (pendingRequests.get() > 0 && RKCloudCore.apiClient != null) {
                    RKCloudCore.apiClient.getMessage();
                }
            } finally {
                wakeLock.release();
            }
        }
    }

    /**
     * 将获取到的消息，分发给各个业务模块
     **/
    private class DispatchThread extends Thread {

        DispatchThread() {
            super("DispatchMessageThread");
        }

        /**
         * Loops until interrupted. poll waits 5*1000 in TimeUnit.SECONDS, and a timeout yields
         * null and another loop. The callback map is read again for every entry, so registrations
         * made after start apply. Messages whose ptype has no callback are dropped. An interrupt
         * while waiting ends the loop through the catch.
         */
        @Override
        public void run() {
            super.run();
            try {
                while (!isInterrupted()) {
                    HashMap<Integer, ArrayList<String>> message = messageQueue.poll(5 * 1000, TimeUnit.SECONDS);

                    // 通知到其他业务
                    if (null != message) {
                        RKCloudLog.d(tag, "have new message to dispatch");
                        for (Map.Entry<Integer, ArrayList<String>> entry : message.entrySet()) {

                            int ptype = entry.getKey();
                            ArrayList<String> values = entry.getValue();

                            HashMap<Integer, RKCloud.MessageCallBack> messageCallbacks = RKCloudCore.getMessageCallBacks();
                            if (messageCallbacks.get(ptype) != null)
                                messageCallbacks.get(ptype).onMessageReceive(values);
                        }
                    }
                }
            } catch (InterruptedException e) {
                RKCloudLog.e(tag, e.toString(), e);
            }
        }
    }

    public void release() {
    }

    /**
     * Only a 200 reads the body as UTF-8 and stores it as the JSON result. A read failure sets 3,
     * a 404 sets 4 and any other status sets 2.
     */
    private Result processResponse(Request request, HttpResponse response) {
        Result result = new Result(request.type);
        String returnInfo = "";
        // 处理结果
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK == statusCode) {
            try {
                returnInfo = EntityUtils.toString(response.getEntity(), "UTF-8");
                RKCloudLog.i(tag, request.url + " : " + returnInfo);

                result.setJsonResult(returnInfo);

            } catch (UnsupportedEncodingException e) {
                RKCloudLog.e(tag, "processHttpResponse -- UnsupportedEncodingException info=" + e.getMessage(), e);
                result.setResultCode(3);
            } catch (IllegalStateException e) {

                RKCloudLog.e(tag, "processHttpResponse -- IllegalStateException info=" + e.getMessage(), e);
                result.setResultCode(3);
            } catch (IOException e) {

                result.setResultCode(3);
                RKCloudLog.e(tag, "processHttpResponse -- IOException info=" + e.getMessage(), e);
            }
        } else if (HttpStatus.SC_NOT_FOUND == statusCode) {
            result.setResultCode(4);
        } else {
            result.setResultCode(2);
        }
        RKCloudLog.d(tag, String.format("%s/result=%s", result.type, result.getResultCode()));
        return result;
    }
}
