package com.cloud.mq.client;

/**
 * RPC调用上下文
 *
 */
public interface RpcContext {

	/**
	 * 关闭上下文
	 */
	void close();
}
