/*
 * Publishes RequestMessage objects as JSON text to a topic named after the service. Each message
 * carries a "node" string property naming the receiver it is meant for. The constructor opens one
 * session and one persistent producer, and every method reuses them until close. call waits up to
 * ten seconds for a reply on a temporary queue made for that request, and the callback variant
 * hands the reply to a listener. cast sends without asking for replies, either to a list of nodes
 * or to "*".
 */
package com.cloud.mq.client;

import com.alibaba.fastjson.JSON;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;

import java.util.UUID;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTopic;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于主题实现的RPC调用上下文
 *
 */
public class TopicRpcContext implements RpcContext {
	private String serviceName;
	private Session session;
	private ActiveMQTopic topic;
	private MessageProducer producer;
	private static final Log log = LogFactory.getLog(TopicRpcContext.class);

	public TopicRpcContext(Connection conn, String serviceName) {

		try {
			this.session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			this.topic = new ActiveMQTopic(serviceName);
			this.serviceName = serviceName;
			
			this.producer = session.createProducer(topic);
			this.producer.setDeliveryMode(DeliveryMode.PERSISTENT);
			// 3600000 ms is one hour, after which a persistent request nobody has consumed
			// expires.
			this.producer.setTimeToLive(3600000);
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
	public ResponseMessage call(RequestMessage msg, String node) {
		if (node == null)
			throw new IllegalArgumentException("Node is invalid");
		
		MessageConsumer consumer = null;
		TemporaryQueue replyQueue = null;
		try {
			String text = JSON.toJSONString(msg);
			TextMessage message = this.session.createTextMessage(text);
			// The "node" property is the only thing that tells subscribers of the shared topic
			// which of them the request is for.
			message.setStringProperty("node", node);

			// 设置回复目标队列
			message.setJMSCorrelationID(UUID.randomUUID().toString());
			replyQueue = session.createTemporaryQueue();
			message.setJMSReplyTo(replyQueue);
			// The reply queue is named both in JMSReplyTo and in a "replyQueue" string property.
			message.setStringProperty("replyQueue", replyQueue.getQueueName());

			// 创建消费者
			consumer = session.createConsumer(replyQueue);

			// 发送调用消息
			producer.send(message);

			log.debug("Sent a rpc message to " + topic + "  msg:" + text);

			// 尝试获取结果
			Message response = consumer.receive(10000);
			// receive returns null after 10000 ms, which gives code -1 "Unknown message". Only the
			// first reply received is returned, even if several subscribers answer.
			if (response instanceof TextMessage) {
				TextMessage textMessage = (TextMessage) response;
				String replyText = textMessage.getText();
				return JSON.parseObject(replyText, ResponseMessage.class);
			} else {
				ResponseMessage res = new ResponseMessage();
				res.setCode(-1);
				res.setMessage("Unknown message");
				return res;
			}
		} catch (JMSException e) {
			log.error(e.getMessage());
			// Only JMSException is wrapped; the service name identifies the topic in the error.
			throw new RuntimeException("Failed to send a rpc message to " + serviceName, e);
		} finally {
			if (consumer != null) {
				try {
					consumer.close();
				} catch (JMSException e) {
					log.error(e.getMessage());
				}
			}
			// The temporary queue would otherwise last as long as the connection.
			if (replyQueue != null) {
				try {
					replyQueue.delete();
				} catch (JMSException e) {
					log.error(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * 调用服务(异步)
	 * 
	 * @param msg 消息对象
	 * @param callback 回调对象
	 */
	public void call(RequestMessage msg, String node, final MessageCallback callback) {
		// The node is checked here as well as in the client, so direct users of the context get
		// the same rule.
		if (node == null)
			throw new IllegalArgumentException("Node is invalid");
		
		try {
			String text = JSON.toJSONString(msg);
			TextMessage message = session.createTextMessage(text);
			// Tags the request with its target node, as in the synchronous call.
			message.setStringProperty("node", node);
			message.setJMSCorrelationID(UUID.randomUUID().toString());

			// 设置回复目标队列
			final TemporaryQueue replyQueue = session.createTemporaryQueue();
			message.setJMSReplyTo(replyQueue);
			message.setStringProperty("replyQueue", replyQueue.getQueueName());

			// 监听消息
			final MessageConsumer consumer = session.createConsumer(replyQueue);
			// Here the listener is set before the request is sent. Every outcome reaches the
			// callback as a ResponseMessage; a JMS error while reading gives code -1 with its
			// message. After the one reply, the consumer and temporary queue go.
			consumer.setMessageListener(new MessageListener() {
				public void onMessage(Message response) {
					try {
						if (response instanceof TextMessage) {
							TextMessage textMessage = (TextMessage) response;
							String replyText = textMessage.getText();
							ResponseMessage res = JSON.parseObject(replyText, ResponseMessage.class);
							callback.onMessage(res);
						} else {
							ResponseMessage res = new ResponseMessage();
							res.setCode(-1);
							res.setMessage("Unknown message");
							callback.onMessage(res);
						}
					} catch (JMSException e) {
						ResponseMessage res = new ResponseMessage();
						res.setCode(-1);
						res.setMessage(e.getMessage());
						callback.onMessage(res);
					} finally {
						try {
							// If closing the consumer throws, the temporary queue is not deleted;
							// the error is only logged.
							consumer.close();
							replyQueue.delete();
						} catch (JMSException e) {
							log.error(e.getMessage());
						}
					}
				}
			});

			// 发送调用消息
			producer.send(message);

			// Returns right after sending; the reply arrives later through the listener set above.
			log.debug("Send a rpc message to " + topic + "  msg:" + text);
		} catch (JMSException e) {
			log.error(e.getMessage());
			throw new RuntimeException("Failed to send a rpc message to " + serviceName, e);
		}
	}

	/**
	 * 调用RPC服务(不处理返回结果)
	 * 
	 * @param msg 消息
	 */
	public void cast(RequestMessage msg, String... nodes) {

		// A null or empty node list sends one message tagged "*", e.g. cast(msg) sends a single
		// message. cast(msg, "a", "b") sends two messages, tagged "a" and "b".
		if (nodes == null || nodes.length == 0) {
			try {
				String text = JSON.toJSONString(msg);
				TextMessage message = this.session.createTextMessage(text);
				message.setStringProperty("node", "*");
				producer.send(message);

				log.debug("Send a message to " + topic + "  msg:" + text);

			} catch (JMSException e) {
				log.error(e.getMessage());
				throw new RuntimeException("Failed to send a message to " + serviceName, e);
			}
		} else {
			// Each node gets its own message. If the send for the second of nodes a, b, c throws,
			// a has already gone out and c is never sent.
			for (String node : nodes) {

				try {
					String text = JSON.toJSONString(msg);
					TextMessage message = this.session.createTextMessage(text);
					message.setStringProperty("node", node);
					producer.send(message);

					log.debug("Send a message to " + topic + "  msg:" + text);

				} catch (JMSException e) {
					log.error(e.getMessage());
					throw new RuntimeException("Failed to send a message to " + serviceName, e);
				}
			}
		}

	}

	/**
	 * 关闭上下文
	 */
	public void close() {

		try {
			// Under JMS, closing the session also closes its producer and any consumers still
			// open. Errors here are dropped without logging.
			if (session != null)
				session.close();
		} catch (JMSException e) {
		}
	}

}
