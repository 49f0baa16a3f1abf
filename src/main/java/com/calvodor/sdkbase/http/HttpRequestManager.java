/*
 * Queues HTTP requests and sends them in the background, or runs one at once for a caller that
 * waits for the result. execute() turns away a request whose id is already queued or in flight and
 * puts it on a blocking queue. One sender thread takes requests from that queue and hands each to
 * a three-thread pool, where a limiter bounds how many send at once. processRequest records each
 * HTTP call in activeRequests so abortRequest can stop it by id, and turns the HTTP outcome into a
 * Result code. The request's callback gets the result, but codes 1011 and 1999 go to
 * RKCloudCore.onSessionError instead.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.text.TextUtils;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.util.ConcurrencyLimiter;
import com.calvodor.sdkbase.message.RKCloudCore;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * @Title 用于发送网络请求并处理响应
 */
final class HttpRequestManager {
	private static final String TAG = "SynRequest";

	// 单实例
	private static HttpRequestManager instance = null;

	// 请求缓冲队列，用于存放待发送的请求
	private final LinkedBlockingQueue<Request> requestQueue = new LinkedBlockingQueue<Request>();
	/**
	 * Shared client used only for GET requests; each POST builds its own client from
	 * HttpClientFactory.
	 */
	private DefaultHttpClient httpClient = null;
    private SendRequestThread sendRequestThread;
    
    /**
     * Three pool threads, so at most three requests are in dispatch at once, before the limiter
     * applies its own bound.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    
    // 发送并发控制
    private ConcurrencyLimiter concurrencyLimiter = null;
    private Context context;
	/**
	 * Maps requesterId to the HTTP call now running, so it can be aborted; it is read and written
	 * only under this object's lock.
	 */
	private HashMap<String, HttpRequestBase> activeRequests = new HashMap<String, HttpRequestBase>();
	// 私有构造函数
	private HttpRequestManager(Context context) {
		this.context = context;
		concurrencyLimiter = new ConcurrencyLimiter(context);
		
		// 创建HTTP客户端
		httpClient = HttpClientFactory.create(30);
		// The sender thread starts in the constructor, so the queue is drained as soon as the
		// instance exists.
		sendRequestThread = new SendRequestThread();
        sendRequestThread.start();
	}

	// 单实例
	public static HttpRequestManager getInstance(Context context) {
		// Only the first caller's context is kept; later calls return the existing instance
		// whatever context they pass.
		if (instance == null) {
			instance = new HttpRequestManager(context);
		}
		return instance;
	}
	
	public synchronized void abortRequest(String key){
		// The entry is removed before aborting, so the later removeRequest in processRequest finds
		// nothing; a request still waiting in requestQueue is not in this map and is not touched.
		HttpRequestBase base = activeRequests.remove(key); 
		RKCloudLog.d(TAG, "abortRequest--requestId=" + key);
		if (base != null && !base.isAborted()) {
			RKCloudLog.d(TAG, "abortRequest--call htb.abort()");
			base.abort();
		}
	}
	private synchronized void removeRequest(String requestId) {
		if (requestId != null) {
			RKCloudLog.d(TAG, "removeRequest--requestId="+requestId);  
			activeRequests.remove(requestId);
		}
	}
	
	private synchronized void addRequest(String requestId ,HttpRequestBase request) {
		if (requestId != null && request !=null) {
			RKCloudLog.d(TAG, "addRequest--requestId="+requestId);  
			activeRequests.put(requestId, request);
		}
	}
 
	/**
	 * Holds the same lock as addRequest and removeRequest, so the duplicate check sees both the
	 * queue and the in-flight map consistently.
	 */
	public synchronized void execute(Request request) {
		RKCloudLog.d(TAG, "execute--begin ");
		RKCloudLog.d(TAG, String.format("execute--requestBufferSize=%s, requestId=%s", requestQueue.size(), request.requesterId));

		try {
			// 进入缓冲队列前检查是否重复
			if (containsRequest(request.requesterId) || activeRequests.containsKey(request.requesterId)) {
				RKCloudLog.w(TAG, "execute--request has been exist, so ignore this request.");
				return;
			}
			// The queue has no capacity bound, so put does not wait for space in practice.
			requestQueue.put(request);
			
		} catch (InterruptedException e) {
			// If interrupted, the request is dropped and only the sender thread's state is logged.
			RKCloudLog.w(TAG, String.format("execute--exception info--thread id:%s, thread running:%s, thread state:%s", sendRequestThread.getId(), sendRequestThread.isAlive(), sendRequestThread.getState()));
			RKCloudLog.w(TAG, "thread id = "+sendRequestThread.getId());
		}
	}

	/**
	 * 删除请求缓冲区中指定类型的请求
	 */
	private synchronized void removeRequestsByType(int type) {
		// The queue's iterator supports remove, so matching entries are deleted in place without
		// copying the queue.
		Iterator<Request> it = requestQueue.iterator();
		while (it.hasNext()) {
			Request request = it.next();
			if (request != null && type == request.type) {
				RKCloudLog.d(TAG, "removeMoreGetMessageRequest--remove more getMessage rquest.");
				it.remove();
			}
		}
	}

	
	/**
	 * 请求缓冲区中是否存在了相同ID的请求
	 */
	private synchronized boolean containsRequest(String requestId) {
		// A null or empty id never counts as a duplicate, so such requests are always queued.
		if (TextUtils.isEmpty(requestId)) {
			return false;
		}
		for (Request request : requestQueue) {
			if (request != null && requestId.equals(request.requesterId)) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * If the method is neither POST nor GET, the passed-in result is returned unchanged.
	 */
	private Result processRequest(Request request, Result result){
		HttpResponse httpResp = null;
		try { 
			RKCloudLog.d(TAG, String.format("processRequest--url:%s%s", request.host.toHostString(), request.url));
			if(request.method == Request.Method.POST){
				HttpPost htp = new HttpPost(request.url);
				HttpParams param = HttpParamsProvider.getInstance().getParams();
	            // Set the timeout in milliseconds until a connection is established. The default value is zero, that means the timeout is not 
	            // used.
	            int timeoutConnection = 10 * 1000;
	            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
	            int timeoutSocket = 30 * 1000;
	            
				// Connect timeout is 10 s and read timeout 30 s, applied to the params object from
				// HttpParamsProvider before it is attached to the POST.
				HttpConnectionParams.setSoTimeout(param, timeoutSocket);
				HttpConnectionParams.setConnectionTimeout(param, timeoutConnection);
				
				htp.setParams(param);
				// With no files the parameters go as a UTF-8 URL-encoded form; otherwise they go
				// as multipart text parts next to the files.
				if (request.files == null || request.files.size() == 0) {
						List<NameValuePair> nvps = new ArrayList<NameValuePair>();
						for (String key : request.params.keySet()) {
							String value = request.params.get(key);
							RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", request.url, key, value));
							nvps.add(new BasicNameValuePair(key, value));
						}
						UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, HTTP.UTF_8);
						htp.setEntity(entity);
				} else {
						// The total is reset here and filled in only after all parts are added,
						// and the progress listener divides by it.
						request.totalUploadFilesSize = 0;
		                MultipartUploadEntity multipartEntity = new MultipartUploadEntity(new ProgressListener() {
		                    @Override
		                    public void onProgress(final long uploadedSize){
		                        if (request.mHttpCallback != null) {
		                            // Example: a total of 2,000,000 bytes with 500,000 sent gives
		                            // 500000*100/2000000 = 25; the long division already
		                            // truncates, and values over 100 are capped.
		                            int processValue = (int) Math.floor(uploadedSize * 100 / request.totalUploadFilesSize);
		                            if (processValue > 100) {
		                                processValue = 100;
		                            }

		                            // A progress callback fires only when the computed percentage
		                            // differs from request.processValue.
		                            if (processValue != request.processValue) {
		                                Progress progress = new Progress(request.type, request.requesterId, processValue);
		                                request.mHttpCallback.onThreadProgress(progress);
		                            }							
		                        }
		                    }
		                });
						// 加入参数
						for (String key : request.params.keySet()) {
							String value = request.params.get(key);
							RKCloudLog.d(TAG, String.format("processRequest--%s/%s:%s", request.url, key, value));
							multipartEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
						}
		
						/**加入文件参数**/
						for (String key : request.files.keySet()) {
							final File file = request.files.get(key);
							multipartEntity.addPart(key, new FileBody(file));
						} 
		                // Measured after every text and file part is added, so it is the whole
		                // body length used as the progress denominator.
		                request.totalUploadFilesSize = multipartEntity.getContentLength();
		                RKCloudLog.d(TAG, String.format("processRequest--totalFileSize=%s", request.totalUploadFilesSize)); 
						htp.setEntity(multipartEntity);
				}
				
				// Registered before the network call so abortRequest can reach it while execute is
				// blocked.
				addRequest(request.requesterId, htp);
				httpResp = HttpClientFactory.create(30).execute(request.host, htp);
				RKCloudLog.d(TAG, "processRequest--httpResp.getStatusLine="+httpResp.getStatusLine());
				result = processHttpResponse(request, httpResp);
			}else if(request.method == Request.Method.GET){
				HttpGet htp = new HttpGet(request.url);
				addRequest(request.requesterId, htp);
				httpResp = httpClient.execute(request.host, htp);
				result = processHttpResponse(request, httpResp);
			}
		} catch (ClientProtocolException e) {
			// Protocol errors and number-format failures map to code 1.
			RKCloudLog.e(TAG, "processRequest--ClientProtocolException info=" + e.getMessage(), e);
			result = new Result(request.type);
			result.setResultCode(1);
		} catch (NumberFormatException e) {
			RKCloudLog.e(TAG, "processRequest--NumberFormatException info=" + e.getMessage(), e);
			result = new Result(request.type);
			result.setResultCode(1);
		} catch (Exception e) {
			// Any other failure, including I/O errors, maps to code 2.
			RKCloudLog.e(TAG, "processRequest--Exception info=" + e.getMessage(), e);
			result = new Result(request.type);
			result.setResultCode(2);
		}finally {
			if (httpResp != null) {
				RKCloudLog.d(TAG, "processRequest--close http entity");
				// The entity is handed to consumeEntity even when parsing failed, so the response
				// body is finished with in every path that got a response.
				HttpClientFactory.consumeEntity(httpResp.getEntity());
			}
		}
		// 请求结束，把该请求从正在执行的请求列表中删除
		removeRequest(request.requesterId);
		return result;
	}

	// 处理请求
	private void dispatchResponse(Request request) {
		// The request runs before the cancel check, so a canceled request still goes over the
		// network but gets no callback.
		Result result = processRequest(request,new Result(request.type));
		
		if (request.isCanceled()) {
			RKCloudLog.w(TAG, "processRequest--the request was canceled , url = " + request.url);
			return;
        }
		
		// The request's context fields are copied onto the result so the callback can match it to
		// its caller.
		result.requesterId = request.requesterId;
		result.arg0 = request.arg0;
		result.arg1 = request.arg1;
		result.obj = request.obj;
		
		// Session error codes go to the core instead of the request's callback.
		if (result.getResultCode() == 1011 || result.getResultCode() == 1999){
			RKCloudCore.onSessionError(result.getResultCode());
		} else {
			request.mHttpCallback.onThreadResponse(result);
		}
	}

	// 处理接收到的HTTP响应消息
	private Result processHttpResponse(Request request, HttpResponse httpResp) {
		
		// A 200 response is parsed; 404 maps to 4, 408 to 5, and any other status to 2.
		Result result = new Result(request.type);

		int statusCode = httpResp.getStatusLine().getStatusCode();
		
		if (HttpStatus.SC_OK == statusCode) {
			// 请求成功，获取返回内容
			try {
				result =  HttpClientFactory.parseResponse(request, httpResp);
			} catch (Exception e) {
				// parseResponse threw before it could return, so this code is set on the fresh
				// result built above.
				result.setResultCode(3);
				RKCloudLog.w(TAG, "processHttpResponse -- Exception info="+e.getMessage());
			}
		} else if (HttpStatus.SC_NOT_FOUND == statusCode) {
			result.setResultCode(4);
		} else if (HttpStatus.SC_REQUEST_TIMEOUT == statusCode) {
			result.setResultCode(5);
		} else {
			// 其它错误
			result.setResultCode(2);
		}
		RKCloudLog.d(TAG, String.format("processHttpResponse--%s/result recode=%s", result.type, result.getResultCode()));
		return result;
	}


	// ///////////////////////////////////////////////////////////////////////////
	// /////////////////////////////发送线程//////////////////////////////////////
	// ///////////////////////////////////////////////////////////////////////////
	// 通过新线程，循环发送缓冲区中的请求
	private class SendRequestThread extends Thread {

		SendRequestThread() {
			super("SynHTTPRequestThread");
		}

		@Override
		public void run() {
			// Thread.run with no Runnable does nothing, so this call has no effect on the loop.
			super.run();
			try {
				// 线程自己会维护一个中断标记，当线程中断时，isInterrupted()会返回真值。
				while (!isInterrupted()) {
					// The 30-second timeout lets the loop recheck the interrupt flag; an interrupt
					// during the wait throws and ends the loop through the catch.
					Request request = requestQueue.poll(30, TimeUnit.SECONDS);
					if (request != null) { 
						// 获取到新的请求，交给线程池处理
							if (request.requestType == Request.RequestType.MESSAGE) {
								// 如果是消息请求，删除缓冲队列中此类型的请求，只发送当前请求
								RKCloudLog.w(TAG, "SendRequestThread--run--remove more request,type=" + request.type);
								// The polled request has already left the queue, so dropping the
								// others of its type means a burst of message requests is sent
								// only once.
								removeRequestsByType(request.type);
							}
							executor.submit(new DoRequestTask(request));
					}
				}
			} catch (InterruptedException e) {
				RKCloudLog.w(TAG, "SendRequestThread--run--exception info=" + e.getMessage());
			}
		}
	}
	
	class DoRequestTask implements Runnable {
		private Request request;

		public DoRequestTask(Request request) {
			this.request = request;
		}

		@Override
		public void run() {
			RKCloudLog.d(TAG, String.format("DoRquestThread--run--start new DoRquestThread url=%s", request.host.getHostName()+ request.url));
			// 发送前检查
			concurrencyLimiter.acquire();
			try {  
				// 发送请求
				dispatchResponse(request);
			} finally {
				concurrencyLimiter.release();
			}
		}
	}
	
	/**
	 * Clears only requests still waiting; calls already in flight continue.
	 */
	public void clearRequests() { 
		requestQueue.clear();
	}

	/**
	 * Runs on the caller's thread, skipping the queue, the duplicate check and the limiter;
	 * returns null if the request was canceled.
	 */
	public Result executeSync(Request request) {
		Result result = processRequest(request, new Result(request.type));
		if (request.isCanceled()) {
            RKCloudLog.w(TAG, "processRequest--the request was canceled , url = " + request.url);
            return null;
        }
		
		// Unlike dispatchResponse, the session-error result is still returned to the caller after
		// the core is notified.
		if (result.getResultCode() == 1011 
                    || result.getResultCode() == 1999){
			RKCloudCore.onSessionError(result.getResultCode());
		}
		result.requesterId = request.requesterId;
		result.arg0 = request.arg0;
		result.arg1 = request.arg1;
		result.obj = request.obj;
		return result;
	}
}
