/*
 * Single shared instance whose static HttpCallback fans each Result out to all registered
 * listeners on the thread that delivers the response. Progress reports are dropped.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the results of requests sent with getCallback() to every registered listener.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * A set, so adding the same listener twice keeps one entry. Iteration walks a snapshot, so a
     * listener added during a dispatch misses that result, and nothing needs locking.
     */
    private final CopyOnWriteArraySet<ResultListener> listeners = new CopyOnWriteArraySet<ResultListener>();
    private RKCloudReceivedUserDefinedMsgCallBack userDefinedMsgCallBack;

    public interface ResultListener {
        void onResult(Result result);
    }

    /**
     * Reaches the listeners through instance at call time, so it works for any request that was
     * given getCallback().
     */
    private static final HttpCallback callback = new HttpCallback() {
        @Override
        public void onThreadResponse(Result result) {
            for (ResultListener listener : instance.listeners) {
                listener.onResult(result);
            }
        }

        @Override
        public void onThreadProgress(Progress progress) {
        }
    };

    public static EventBus getInstance() {
        return instance;
    }

    public static HttpCallback getCallback() {
        return callback;
    }

    public void addResultListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void setUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
        userDefinedMsgCallBack = callBack;
    }
}
