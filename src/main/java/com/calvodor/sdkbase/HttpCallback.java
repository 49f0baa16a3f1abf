package com.calvodor.sdkbase;

/**
 * Called on the request's worker thread.
 */
public interface HttpCallback {
    void onThreadResponse(Result result);

    void onThreadProgress(Progress progress);
}
