/*
 * Each params set is HTTP/1.1 with UTF-8 content and the SDK's fixed user agent.
 * HttpClientFactory.create then writes its timeouts into the set it receives, so no other client
 * sees them.
 */
package com.calvodor.sdkbase.http;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Hands out request parameters; each call gets a fresh set, since callers change the timeouts.
 */
public class HttpParamsProvider {
    private static final HttpParamsProvider instance = new HttpParamsProvider();

    public static HttpParamsProvider getInstance() {
        return instance;
    }

    public HttpParams getParams() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(params, "RKCloudSDK/3.6.0.1");
        return params;
    }
}
