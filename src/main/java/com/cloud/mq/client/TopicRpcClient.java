package com.cloud.mq.client;

import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;

/**
 * 基于主题实现的RPC调用客户端
 *
 */
public interface TopicRpcClient extends RpcClient {

	/**
	 * 调用RPC服务,并获取返回结果(同步调用), 由指定节点进行处理
	 * 
	 * @param node 接收消息节点
	 * @param msg 消息
	 * @return 响应对象
	 */
	ResponseMessage call(String node, RequestMessage msg);
	
	/**
	 * 调用服务(异步调用), 由指定节点进行处理
	 * 
	 * @param node 接收消息节点
	 * @param msg 消息对象
	 * @param callback 回调对象
	 */
	void call(String node, RequestMessage msg, MessageCallback callback);
	
	/**
	 * 调用RPC服务(不处理返回结果)
	 * 
	 * @param msg 消息
	 * @param nodes 节点名称的集合
	 */
	void cast(RequestMessage msg, String... nodes);
	
	/**
	 * 获取一个RPC上下文
	 * 
	 * @return RPC上下文
	 */
	TopicRpcContext getRpcContext();
}
