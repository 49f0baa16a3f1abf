/*
 * create builds a DefaultHttpClient on a fresh params set from HttpParamsProvider. It applies one
 * timeout to both connecting and reading, and registers http on port 80 and https on port 443. The
 * thread-safe connection manager lets one client serve several threads. parseResponse reads the
 * whole body and keeps its "code" as the result code. consumeEntity releases a body that will not
 * be read.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the HTTP clients and reads the server's JSON answers, whose "code" field is the result
 * code (0 when absent).
 */
public class HttpClientFactory {

    public static DefaultHttpClient create(int timeoutSeconds) {
        HttpParams params = HttpParamsProvider.getInstance().getParams();
        // Seconds become milliseconds, so 30 becomes 30000 for both the connect and the read
        // timeout.
        HttpConnectionParams.setConnectionTimeout(params, timeoutSeconds * 1000);
        HttpConnectionParams.setSoTimeout(params, timeoutSeconds * 1000);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
    }

    public static void consumeEntity(HttpEntity entity) {
        // A response without a body has nothing to release.
        if (entity == null) {
            return;
        }
        try {
            // Reading out the remaining content lets the connection manager reuse the connection.
            entity.consumeContent();
        } catch (IOException e) {
            // The connection is dropped either way.
        }
    }

    /**
     * Throws when the body is not a JSON object, which callers report as result code 3.
     */
    public static Result parseResponse(Request request, HttpResponse response) throws IOException, JSONException {
        Result result = new Result(request.type);
        result.setHttpCode(response.getStatusLine().getStatusCode());
        // UTF-8 is used only when the entity's content type names no charset.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        // optInt returns 0 when "code" is missing or not numeric. For example, {"code":5} gives 5
        // and {"msg":"x"} gives 0.
        result.setResultCode(new JSONObject(body).optInt("code", 0));
        result.setJsonResult(body);
        return result;
    }
}
