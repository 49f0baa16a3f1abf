/*
 * Runs one HTTP exchange for a Request: its params become form fields of a POST to request.url,
 * sent to request.host through a client from HttpClientFactory, and
 * HttpClientFactory.parseResponse turns the response into a Result. Failures become result codes
 * instead of exceptions. The response entity is consumed whether parsing worked or not, and the
 * finished Result goes to the request's callback on the same thread.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Sends one request as a form POST on the calling thread and hands the Result to the request's
 * callback: the HTTP status in httpCode, -1 with result code 2 when no response came.
 */
public class RequestTask implements Runnable {
    private final Request request;

    public RequestTask(Request request) {
        this.request = request;
    }

    @Override
    public void run() {
        // Kept as the fallback whenever parseResponse does not supply a Result.
        Result result = new Result(request.type);
        HttpResponse response = null;
        try {
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            for (Map.Entry<String, String> param : request.params.entrySet()) {
                pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
            }
            HttpPost post = new HttpPost(request.url);
            post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
            response = HttpClientFactory.create(15).execute(request.host, post);
            try {
                // Code 3 means a response arrived but parseResponse threw. Code 2 comes from the
                // outer catch, when building or sending the POST failed.
                result = HttpClientFactory.parseResponse(request, response);
            } catch (Exception e) {
                result.setHttpCode(response.getStatusLine().getStatusCode());
                result.setResultCode(3);
            }
        } catch (Exception e) {
            result.setResultCode(2);
        } finally {
            if (response != null) {
                HttpClientFactory.consumeEntity(response.getEntity());
            }
        }
        // Set after the try so that every path carries the request's id and obj back.
        result.requesterId = request.requesterId;
        result.obj = request.obj;
        if (request.mHttpCallback != null) {
            request.mHttpCallback.onThreadResponse(result);
        }
    }
}
