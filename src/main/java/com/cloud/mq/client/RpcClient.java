package com.cloud.mq.client;

import java.util.Properties;

/**
 * RPC调用客户端
 *
 */
public interface RpcClient {
	
	/**
	 * 启动
	 */
	void start();

	/**
	 * 关闭客户端
	 */
	void close();

	/**
	 * 初始化配置信息
	 * 
	 * @param props 配置对象
	 */
	void config(Properties props);
	
	/**
	 * 测试与消息服务器连通性
	 * 
	 * @return true连接成功, 否则false
	 */
	boolean testConnect();
}
