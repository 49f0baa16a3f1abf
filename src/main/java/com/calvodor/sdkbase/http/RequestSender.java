package com.calvodor.sdkbase.http;

import android.content.Context;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.message.MessageFetcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ApiClient's way out: requests go to HttpRequestManager, message fetches to MessageFetcher.
 * Requests with a requester id are remembered so that they can be canceled.
 */
public class RequestSender {
    private static RequestSender instance;

    private final Context context;
    private final Map<String, Request> named = new ConcurrentHashMap<String, Request>();

    private RequestSender(Context context) {
        this.context = context;
    }

    public static synchronized RequestSender getInstance(Context context) {
        if (instance == null) {
            instance = new RequestSender(context);
        }
        return instance;
    }

    public void send(Request request) {
        remember(request);
        HttpRequestManager.getInstance(context).execute(request);
    }

    public void sendMessageRequest(Request request) {
        remember(request);
        MessageFetcher.getInstance(context).fetch(request);
    }

    public Result sendSync(Request request) {
        remember(request);
        return HttpRequestManager.getInstance(context).executeSync(request);
    }

    /**
     * Drops the queued requests; named requests still running are marked canceled, so their
     * results are not handed on.
     */
    public void cancel() {
        for (Request request : named.values()) {
            request.cancel();
        }
        named.clear();
        HttpRequestManager.getInstance(context).clearRequests();
    }

    public void cancel(String requesterId) {
        Request request = named.remove(requesterId);
        if (request != null) {
            request.cancel();
        }
        HttpRequestManager.getInstance(context).abortRequest(requesterId);
    }

    private void remember(Request request) {
        if (request.requesterId != null) {
            named.put(request.requesterId, request);
        }
    }
}
