/*
 * Gives callers synchronous, asynchronous and one-way RPC over JMS queues, all on one shared
 * ActiveMQ connection. config must supply "brokerUrl" before start, which opens and starts the
 * connection. Each call or send then builds a short-lived QueueRpcContext on that connection and
 * closes it when done. If the broker reports a connection error, the connection is closed and
 * started again. If start itself fails, a ReconnectionThread polls testConnect every five seconds
 * and then calls start again.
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
 * 基于队列实现的RPC调用客户端
 *
 */
public class QueueRpcClientImpl implements QueueRpcClient {
	private static final Log log = LogFactory.getLog(QueueRpcClientImpl.class);
	/** 配置信息 */
	private Properties configProps = new Properties();

	/** RPC服务名称 */
	private String serviceName;
	private ConnectionFactory connectionFactory;
	/**
	 * Volatile because start may replace it from the exception listener or the reconnection thread
	 * while caller threads read it in getRpcContext.
	 */
	private volatile Connection conn;

	/**
	 * 构造
	 */
	public QueueRpcClientImpl() {
	}

	/**
	 * 构造
	 * 
	 * @param serviceName 服务名称
	 */
	public QueueRpcClientImpl(String serviceName) {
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
		// Merges rather than replaces, so later calls overwrite only the keys they carry; e.g.
		// brokerUrl set to A and then to B leaves B.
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
			String brokerUrl = this.configProps.getProperty("brokerUrl");

			log.debug("Try to connect to the MQ " + brokerUrl);

			// Uses a throwaway factory and connection, closed at once; true only means
			// createConnection did not throw.
			ConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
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
			// Recovery runs close and then start on the listener's thread; if that start fails, it
			// takes the catch path below and spawns a reconnection thread.
			conn.setExceptionListener(new ExceptionListener() {
				@Override
				public void onException(JMSException exception) {
					log.error(
							"QueueRpcClient " + serviceName + " Occurring an exception,try to connect again",
							exception);

					close();

					start();
				}
			});
			conn.start();

			log.debug("QueueRpcClient " + serviceName + " started");

		} catch (JMSException e) {
			// A connection that was made but failed to start is closed before the retry makes a
			// new one.
			close();
			(new ReconnectionThread(this)).start();
			log.error("QueueRpcClient " + serviceName + " starting failed");

			// The caller still gets the failure even while the background retry runs.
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
	public ResponseMessage call(RequestMessage msg) {

		// Each call gets its own session and producer; the finally closes them whether call
		// returns or throws.
		QueueRpcContext rpc = this.getRpcContext();
		try {
			return rpc.call(msg);
		} finally {
			rpc.close();
		}
	}

	/**
	 * 调用服务(异步)
	 * 
	 * @param msg 消息对象
	 * @param callback 回调对象
	 */
	@Override
	public void call(RequestMessage msg, final MessageCallback callback) {
		// The context stays open until a reply arrives; it is closed before the caller's callback
		// runs, or at once if the request cannot be sent.
		final QueueRpcContext rpc = this.getRpcContext();
		try {
			rpc.call(msg, new MessageCallback() {
				@Override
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
	 * 调用RPC服务(单向调用)
	 * 
	 * @param msg 消息
	 */
	@Override
	public void send(RequestMessage msg) {
		QueueRpcContext rpc = this.getRpcContext();
		try {
			rpc.send(msg);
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
	public QueueRpcContext getRpcContext() {
		// The context shares conn but owns its session, so whoever gets it must close it.
		return new QueueRpcContext(conn, this.serviceName);
	}

	/**
	 * 重连线程
	 *
	 */
	private static class ReconnectionThread extends Thread {
		private QueueRpcClientImpl rpcClient;

		public ReconnectionThread(QueueRpcClientImpl rpcClientImpl) {
			this.rpcClient = rpcClientImpl;
		}

		@Override
		public void run() {
			// Loops with no limit, sleeping 5000 ms between probes, and ignores interrupts. If
			// start fails again here, it spawns another thread and throws on this one.
			while (true) {
				if (rpcClient.testConnect())
					break;
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
			}

			rpcClient.start();
		}
	}
}
