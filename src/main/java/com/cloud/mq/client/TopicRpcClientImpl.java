/*
 * Gives callers RPC over a JMS topic on one shared ActiveMQ connection, addressing receivers by
 * node name. config must supply "brokerUrl" before start. After that, each call or cast opens a
 * TopicRpcContext on the shared connection and closes it afterwards. If the broker reports a
 * connection error, the connection is closed and started again. A failed start only throws and
 * does not retry in the background.
 */
package com.cloud.mq.client;

import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于主题实现的RPC调用客户端
 *
 */
public class TopicRpcClientImpl implements TopicRpcClient {
	private static final Log log = LogFactory.getLog(TopicRpcClientImpl.class);
	/** 配置信息 */
	private Properties configProps = new Properties();

	/** RPC服务名称 */
	private String serviceName;
	private ConnectionFactory connectionFactory;
	/**
	 * Volatile because the exception listener may replace it with a new connection while caller
	 * threads read it in getRpcContext.
	 */
	private volatile Connection conn;

	/**
	 * 构造
	 */
	public TopicRpcClientImpl() {
	}

	/**
	 * 构造
	 * 
	 * @param serviceName 服务名称
	 */
	public TopicRpcClientImpl(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public void config(Properties props) {
		// Merges, so later calls overwrite only the keys they carry and leave the others.
		this.configProps.putAll(props);
	}

	/**
	 * 设置配置对象
	 * 
	 * @param props 配置对象
	 */
	public void setConfigProperties(Properties props) {
		config(props);
	}
	
	@Override
	public boolean testConnect() {
		try {
			// Uses a throwaway connection, closed at once; true only means createConnection did
			// not throw.
			ConnectionFactory factory = new ActiveMQConnectionFactory(this.configProps.getProperty("brokerUrl"));
			Connection conn = factory.createConnection();
			conn.close();
			
			return true;
		} catch (JMSException e) {
			return false;
		}
	}

	@Override
	public void start() {
		connectionFactory = new ActiveMQConnectionFactory(this.configProps.getProperty("brokerUrl"));

		try {
			conn = connectionFactory.createConnection();
			// Recovery runs close and then start on the listener's thread; a failing start there
			// throws on that thread, and nothing retries.
			conn.setExceptionListener(new ExceptionListener() {
				public void onException(JMSException exception) {
					log.error("TopicRpcClient " + serviceName + " Occurring an exception,try to connect again",
							exception);

					close();

					start();
				}
			});
			conn.start();
			
			log.debug("TopicRpcClient " + serviceName + " started");
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 调用RPC服务,并获取返回结果(同步调用)
	 * 
	 * @param msg 消息
	 * @return 响应对象
	 */
	@Override
	public ResponseMessage call(String node, RequestMessage msg) {
		// A null node is rejected before any session is opened.
		if (node == null)
			throw new IllegalArgumentException("Node is invalid");

		TopicRpcContext rpc = this.getRpcContext();
		try {
			// The context takes the message first and the node second, the reverse of this
			// method's order.
			return rpc.call(msg, node);
		} finally {
			rpc.close();
		}
	}
	
	/**
	 * 调用服务(异步调用), 由指定节点进行处理
	 * 
	 * @param node 接收消息节点
	 * @param msg 消息对象
	 * @param callback 回调对象
	 */
	public void call(String node, RequestMessage msg, final MessageCallback callback) {
		if (node == null)
			throw new IllegalArgumentException("Node is invalid");

		// The context stays open until the first reply arrives and is closed before the caller's
		// callback runs, or at once if the request cannot be sent.
		final TopicRpcContext rpc = this.getRpcContext();
		try {
			rpc.call(msg, node, new MessageCallback() {
				public void onMessage(ResponseMessage msg) {
					rpc.close();
					callback.onMessage(msg);
				}
			});
		} catch (RuntimeException e) {
			rpc.close();
			throw e;
		}
	}

	/**
	 * 调用RPC服务(不处理返回结果)
	 * 
	 * @param msg 消息
	 */
	@Override
	public void cast(RequestMessage msg, String... nodes) {
		TopicRpcContext rpc = this.getRpcContext();
		try {
			// With no nodes the context sends one broadcast message to "*". The context is closed
			// even if a send throws partway through the nodes.
			rpc.cast(msg, nodes);
		} finally {
			rpc.close();
		}
	}

	@Override
	public void close() {
		try {
			if (conn != null)
				conn.close();
		} catch (JMSException e) {
		}
	}

	/**
	 * 获取一个RPC上下文
	 * 
	 * @return RPC上下文
	 */
	public TopicRpcContext getRpcContext() {
		// The context shares conn but owns its session, so whoever gets it must close it.
		return new TopicRpcContext(conn, this.serviceName);
	}

}
