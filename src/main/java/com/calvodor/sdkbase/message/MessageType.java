package com.calvodor.sdkbase.message;

import com.calvodor.sdkbase.Type;

/**
 * @Title 消息类型类
 */
public class MessageType extends Type{
	// 服务号数据
	public static final int SERVICE_DATA = base.getAndIncrement(); 
	// 授权回调消息
	public static final int AUTH_CALLBACK = base.getAndIncrement(); 
	// 心跳包消息
	public static final int HEARTBEAT = base.getAndIncrement(); 
	// 推送普通String消息
	public static final int PUSH_STRING = base.getAndIncrement(); 
	// 通讯录更新通知
	public static final int CONTACTS_UPDATE = base.getAndIncrement(); 
	// VOIP通知
	public static final int VOIP_NOTIFY = base.getAndIncrement(); 
}
