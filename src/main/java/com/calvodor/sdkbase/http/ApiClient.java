/*
 * Builds HTTP requests for the messaging server and hands them to one shared RequestSender. A
 * single lazily created instance takes its host from RKCloudCore's configured address and port, or
 * from a fixed HTTPS host on port 443 when no address is set. Profile requests go to defaultHost
 * and report to the EventBus callback, while message fetch and ack go to currentHost and report to
 * MessageReceiver. The generic send methods stamp the session and protocol type onto a caller's
 * Request, then send it either asynchronously or blocking.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.message.MessageFetcher;
import com.calvodor.sdkbase.message.MessageReceiver;
import com.calvodor.sdkbase.message.MessageType;
import com.calvodor.sdkbase.message.RKCloudCore;

import java.util.HashMap;

import org.apache.http.HttpHost;

public class ApiClient {
    /**
     * Used only as the log tag for the warnings in getMessage.
     */
    private String tag = this.getClass().getSimpleName();

	/**
	 * Profile requests use defaultHost and all other requests use currentHost; the constructor and
	 * setApiHost always assign both together, so they hold the same host.
	 */
	private HttpHost defaultHost = null; // 默认地址

	private Context context;
	private HttpHost currentHost; // 当前地址

	/**
	 * Assigned in the constructor, which getInstance runs only once.
	 */
	private static RequestSender requestSender;

	private static ApiClient instance;

	private ApiClient() {
		requestSender = RequestSender.getInstance(RKCloudCore.appContext);
		context = RKCloudCore.appContext;

		if (!TextUtils.isEmpty(RKCloudCore.serverAddress)) {
			defaultHost = new HttpHost(RKCloudCore.serverAddress, RKCloudCore.serverPort, "https");
		} else {
			defaultHost = new HttpHost("api.service.example", 443, "https");
		}

		currentHost = defaultHost;
	}

	public HttpHost getCurrentHost() {
		return currentHost;
	}

	/**
	 * Server address, port and context are read only on the first call, so later changes to
	 * RKCloudCore settings take effect only through setApiHost.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}

		return instance;
	}

	/**
	 * Requests built before this call keep the host they were given.
	 */
	public void setApiHost(String serverAddress, int serverPort) {
		defaultHost = new HttpHost(serverAddress, serverPort, "https");
		currentHost = defaultHost;
	}

	/**
	 * 空实现，不执行任何操作
	 */
	public void setSessionId(String sessionId) {
	}

	public void getProfile(String sdkKey, String userName, String pwd, String pkgnm, String os, String osv,
			String sdkver, String mf, String md, String cap) {
		Request r = new Request(MessageType.GET_PROFILE, defaultHost, "/3.0/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", sdkKey);
		params.put("username", userName);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);

		// A second map attached to the request holding only the credentials, kept apart from the
		// form params that are sent.
		HashMap<String, String> obj = new HashMap<String, String>();
		obj.put("userName", userName);
		obj.put("pwd", pwd);

		r.obj = obj;
		r.params = params;
		r.mHttpCallback = EventBus.getCallback();
		requestSender.send(r);
	}

	public void getProfileWithMid(String ss, String sdkKey, String userName, String pwd, String pkgnm,
			String os, String osv, String sdkver, String mf, String md, String cap, String mid) {
		Request r = new Request(MessageType.GET_PROFILE_WITH_MID, defaultHost, "/3.0/getProfile.do");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ss", ss);
		params.put("key", sdkKey);
		params.put("username", userName);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);

		HashMap<String, String> obj = new HashMap<String, String>();
		// Both null and empty mid leave the mid field out of params and obj alike.
		if (!TextUtils.isEmpty(mid)) {
			params.put("mid", mid);
			obj.put("mid", mid);
		}
		obj.put("userName", userName);
		obj.put("pwd", pwd);

		r.obj = obj;
		r.params = params;
		r.mHttpCallback = EventBus.getCallback();
		requestSender.send(r);
	}

	/**
	 * <strong>Description</strong>
	 * 获取消息列表. 
	 */
	public void getMessage() {
	    // Checked before reading key_max_message_id, which comes from prefs.
	    if (RKCloudCore.prefs == null) {
            RKCloudLog.w(tag, "getMessage do nothing, because config was null.");
            return;
        }

        if (getCurrentHost() == null) {
            RKCloudLog.w(tag, "getMessage do nothing, because apiHost was null.");
            return;
        }

		// sl asks for messages after the highest stored id, 0 when none is stored, and l limits
		// the count; with id 120 and a limit of 50 the request sends sl=120 and l=50.
		long maxMessageId = RKCloudCore.prefs.getLong("key_max_message_id", 0);
		int maxToFetch = MessageFetcher.getInstance(context).getMaxMessages();
		
		Request request = new Request(MessageType.GET_MESSAGE, getCurrentHost(), "/3.0/getMessage.do");
		request.params = new HashMap<String, String>();
		request.params.put("ss", RKCloudCore.getSession());
		request.params.put("sl", String.valueOf(maxMessageId));
		request.params.put("l", String.valueOf(maxToFetch));
		// A fixed requesterId lets cancelRequest("RKCLOUD_GET_MESSAGE") address this fetch.
		request.requesterId = "RKCLOUD_GET_MESSAGE";
		request.requestType = Request.RequestType.MESSAGE;
		request.mHttpCallback = MessageReceiver.getInstance();
		requestSender.sendMessageRequest(request);
	}

	/**
	 * <strong>Description</strong>
	 * 确认消息到达. 
	 * @param messageId
	 */
	public void ackMessage(long messageId) {
		// The acknowledged id travels in the same sl field that getMessage uses.
		Request request = new Request(MessageType.ACK_MESSAGE, getCurrentHost(), "/3.0/ackMessage.do");
		request.params = new HashMap<String, String>();
		request.params.put("ss", RKCloudCore.getSession());
		request.params.put("sl", String.valueOf(messageId));
		request.mHttpCallback = MessageReceiver.getInstance();
		requestSender.send(request);
	}

	
	
	
	/*
	 * 外部请求方法接口
	 */
	/**
	 * 与服务器交互，发送请求并等待异步返回结果
	 * 
	 * @param r
	 *            请求
	 * @param pType
	 *            协议类型
	 */
	public void sendRequest(Request r, int pType) {
		// HashMap.put replaces existing values, so any ss or ptype the caller set is overwritten;
		// pType 3 is sent as ptype=3.
		if (r.params == null) {
			r.params = new HashMap<String, String>();
		}

		r.params.put("ss", RKCloudCore.getSession());
		r.params.put("ptype", String.valueOf(pType));
		
		requestSender.send(r);
	}

	/**
	 * 与服务器交互，发送请求并等待同步返回结果 (不要在主线程使用)
	 * 
	 * @param r
	 *            请求
	 * @param pType
	 *            协议类型
	 * @return 请求的结果
	 */
	public Result sendRequestSync(Request r, int pType) {
        if (r.params == null) {
            r.params = new HashMap<String, String>();
        }

        r.params.put("ss", RKCloudCore.getSession());
        r.params.put("ptype", String.valueOf(pType));

        // Blocks until sendSync returns its Result, hence the warning against the main thread.
        return requestSender.sendSync(r);
    }


	/**
	 * Delegates to requestSender.cancel with no requester id, unlike cancelRequest, which passes
	 * one.
	 */
	public void cancelRequests() {
		requestSender.cancel();
	}

	public void cancelRequest(String requesterId) {
		requestSender.cancel(requesterId);
	}

}
