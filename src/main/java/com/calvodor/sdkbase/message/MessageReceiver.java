/*
 * Singleton HttpCallback whose response and progress callbacks do nothing; its work is in
 * onMessageReceived, which handles pushed text. An "NMN" message carries a number after its first
 * '-'. That number is kept only if it is larger than the stored LPS id; it is then saved and
 * triggers getMessage when it also exceeds the stored maximum message id. Other text is read as
 * "type,field,content", and a type from 0 to 3 passes the content after the second comma to the
 * callback registered for that type.
 */
package com.calvodor.sdkbase.message;

import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Title HTTP网络请求回调及消息通知处理
 */
public class MessageReceiver implements HttpCallback {
	
	private static final String TAG = "BaseMessageManager";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final MessageReceiver INSTANCE = new MessageReceiver();
	
	private MessageReceiver(){}
	
	public static MessageReceiver getInstance(){
		return INSTANCE;
	}
	
	// 网络请求线程执行回调
	@Override
	public void onThreadResponse(Result result) {
		// 目前各类型的返回结果均无需处理
	}

	// 网络请求线程执行的进度回调,主要针对上传文件
	@Override
	public void onThreadProgress(Progress progress) {

	}
	
	/**
	 * 收到消息通知（NMN通知，或“消息类型(0~3),xxx,消息内容”格式的消息，有对应callback时回调）
	 * @param receiveMessage 接收到消息内容
	 */
	public void onMessageReceived(String receiveMessage){
		// 如果存储还未准备好，则忽略该消息
		if(RKCloudCore.prefs == null || TextUtils.isEmpty(receiveMessage)){
			return; 
		}

		RKCloudLog.d(TAG,String.format("onReceivedMessage--begin--message=%s", receiveMessage));

		// Example: with a stored LPS id of 40 and a max message id of 41, "NMN-42" stores 42 and
		// fetches, while "NMN-41" stores 41 without fetching.
		if(receiveMessage.startsWith("NMN")){
			//最大消息 ID
			long oldMaxMsgId = RKCloudCore.prefs.getLong("key_max_message_id", 0L);
			RKCloudLog.d(TAG,"onReceivedMessage--maxMsgId="+oldMaxMsgId);
			
			//最大LPS通知ID 
			long oldMaxLPSId = RKCloudCore.prefs.getLong("key_max_lps_message_id", 0L);
			RKCloudLog.d(TAG,"onReceivedMessage--maxLPSId="+oldMaxLPSId);
			
			//获取到NMN格式消息编号
			long newLPSId = Long.parseLong(receiveMessage.split("-")[1]);
			RKCloudLog.d(TAG,"onReceivedMessage--Received NMN number= "+newLPSId);
			
			//如果获取到的ID<=已经处理的最大ID,则丢弃。
			if(newLPSId <= oldMaxLPSId){
				// Ids at or below the stored one are duplicates or stale and leave the stored
				// values unchanged.
				RKCloudLog.d(TAG,"onReceivedMessage--new LPS id <= old LPS id, so ignore and return.");
				return;
			}else{
				RKCloudLog.d(TAG,"onReceivedMessage--new LPS id > old LPS id");
			}
			
			//将接受到的ID更新保存。
			RKCloudCore.prefs.putLong("key_max_lps_message_id", newLPSId);
			
			//如果新获得的通知 ID 比本地最大的消息 ID 大，则拉取一条最新消息
			if(newLPSId > oldMaxMsgId){
				RKCloudLog.d(TAG,"onReceivedMessage--new LPS id > old message id, so do get message");
				// 获取最新的消息	
				RKCloudCore.apiClient.getMessage();
			} else {
				RKCloudLog.d(TAG,"onReceivedMessage--new LPS id <= old message id, so ignore");
			}
		}else{ 
			// Example: "2,abc,hello" gives a comma at 1, type 2, a second comma at 5 and content
			// "hello"; no comma, or a comma in first place, ends processing.
			int index = receiveMessage.indexOf(","); 
			if(index <= 0){
				return;
			} 
			int type = Integer.parseInt(receiveMessage.substring(0, index));
			if(type < 0 || type > 3){
				return;
			}
			
			HashMap<Integer, RKCloud.MessageCallBack> messageAction = RKCloudCore.getMessageCallBacks();
			// Types with no registered callback are ignored; the content is delivered as a
			// one-element list.
			if(messageAction.get(type) != null){ 
				int index2 = receiveMessage.indexOf(",",index+1);
				if(index2 <= 0){
					return;
				}
				ArrayList<String> msgList = new ArrayList<String>();
				msgList.add(receiveMessage.substring(index2+1));
				messageAction.get(type).onMessageReceive(msgList);
			}
		}
		
		RKCloudLog.d(TAG,"onReceivedMessage--end");
	}
}
