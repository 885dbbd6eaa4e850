package com.cloud.mq.client;

import com.cloud.mq.message.ResponseMessage;

/**
 * 信息回调接口
 *
 */
public interface MessageCallback {

	/**
	 * 当收到一条消息后的处理
	 * 
	 * @param msg 消息
	 */
	void onMessage(ResponseMessage msg);
}
