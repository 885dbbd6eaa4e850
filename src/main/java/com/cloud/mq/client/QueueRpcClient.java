package com.cloud.mq.client;

import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;

/**
 * 基于队列实现的RPC调用客户端
 *
 */
public interface QueueRpcClient extends RpcClient {

	/**
	 * 调用RPC服务(单向调用)
	 * 
	 * @param msg 消息
	 */
	void send(RequestMessage msg);

	/**
	 * 调用RPC服务,并获取返回结果(同步调用)
	 * 
	 * @param msg 消息
	 * @return 响应对象
	 */
	ResponseMessage call(RequestMessage msg);

	/**
	 * 调用服务(异步)
	 * 
	 * @param msg 消息对象
	 * @param callback 回调对象
	 */
	void call(RequestMessage msg, MessageCallback callback);

	/**
	 * 获取一个RPC上下文
	 * 
	 * @return RPC上下文
	 */
	QueueRpcContext getRpcContext();
}
