/*
 * Mutable request record filled in by callers and read by the sender. Method defaults to POST and
 * requestType to NORMAL. params starts empty while files stays null until set.
 */
package com.calvodor.sdkbase;

import java.io.File;
import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * One HTTP request to the SDK's server: POST form parameters by default, multipart when files are
 * given.
 */
public class Request {
    public enum Method { POST, GET }

    public enum RequestType { NORMAL, MESSAGE }

    public int type;
    public HttpHost host;
    public String url;
    public HashMap<String, String> params = new HashMap<String, String>();
    public HashMap<String, File> files;
    public Object obj;
    public int arg0;
    public int arg1;
    public String requesterId;
    public HttpCallback mHttpCallback;
    public Method method = Method.POST;
    public RequestType requestType = RequestType.NORMAL;
    public long totalUploadFilesSize;
    public int processValue;
    /**
     * Volatile, so a cancel from one thread is seen by the thread running the request through
     * isCanceled.
     */
    private volatile boolean canceled = false;

    public Request(int type, HttpHost host, String url) {
        this.type = type;
        this.host = host;
        this.url = url;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
