/*
 * Sends RequestMessage objects as JSON text to a queue named after the service and reads back
 * ResponseMessage replies. The constructor opens one non-transacted, auto-acknowledge session and
 * one persistent producer on the given connection. call, call with a callback, and send all reuse
 * them until close. Replies come back on a temporary queue made for each request, named both in
 * JMSReplyTo and in a "replyQueue" string property. Under JMS a session is for one thread at a
 * time, so one context should not be used by several threads at once.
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

import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 基于队列实现的RPC调用上下文
 *
 */
public class QueueRpcContext implements RpcContext {
    private Session session;

    private MessageProducer producer;

    /**
     * A point-to-point queue, so each request is delivered to one consumer of the service queue.
     */
    private ActiveMQQueue destination;

    private String serviceName;

    private static final Log log = LogFactory.getLog(QueueRpcContext.class);

    public QueueRpcContext(Connection conn, String serviceName) {

        try {
            this.session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
            this.destination = new ActiveMQQueue(serviceName);
            this.serviceName = serviceName;
            this.producer = session.createProducer(destination);
            this.producer.setDeliveryMode(DeliveryMode.PERSISTENT);
            // 3600000 ms is one hour: a persistent request that nobody consumes within that time
            // expires on the broker.
            this.producer.setTimeToLive(3600000);
        } catch (JMSException e) {
            // A failure here is logged and rethrown, so no half-built context is returned.
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * 调用RPC服务,并获取返回结果(同步调用)
     * 
     * @param msg 消息
     * @return 响应对象
     */
    public ResponseMessage call(RequestMessage msg) {
        MessageConsumer consumer = null;
        TemporaryQueue replyQueue = null;
        try {
            // fastjson writes the request as a JSON string; replies are parsed back from the same
            // JSON form.
            String text = JSON.toJSONString(msg);
            TextMessage message = session.createTextMessage(text);

            // 设置回复目标队列
            // A fresh random UUID per request.
            message.setJMSCorrelationID(UUID.randomUUID().toString());
            // The temporary queue belongs to this session's connection. Here the consumer on it is
            // made before the request is sent, so it is already listening when the request leaves.
            replyQueue = session.createTemporaryQueue();
            message.setJMSReplyTo(replyQueue);
            // The name is also copied into a string property, giving responders a second place to
            // read the reply queue from.
            message.setStringProperty("replyQueue", replyQueue.getQueueName());

            // 创建消费者
            consumer = session.createConsumer(replyQueue);

            // 发送调用消息
            producer.send(message);

            log.debug("Sent a rpc message to " + destination + "  msg:" + text);

            // 尝试获取结果
            Message response = consumer.receive(10000);
            // receive returns null after 10000 ms with no reply, and null fails instanceof. So a
            // timeout and a non-text reply both give code -1 with "Unknown message". The reply's
            // correlation id is not compared with the one sent.
            if (response instanceof TextMessage) {
                TextMessage textMessage = (TextMessage) response;
                String replyText = textMessage.getText();
                // The ResponseMessage fields come only from the responder's JSON text.
                return JSON.parseObject(replyText, ResponseMessage.class);
            } else {
                ResponseMessage res = new ResponseMessage();
                res.setCode(-1);
                res.setMessage("Unknown message");
                return res;
            }
        } catch (JMSException e) {
            log.error(e.getMessage());
            // Only JMSException is wrapped here; the service name in the text tells which queue
            // failed.
            throw new RuntimeException("Failed to send a rpc message to " + serviceName, e);
        } finally {
            // The consumer is closed and the temporary queue deleted here; the session and producer
            // stay open until close.
            if (consumer != null) {
                try {
                    consumer.close();
                } catch (JMSException e) {
                    log.error(e.getMessage());
                }
            }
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
    public void call(RequestMessage msg, final MessageCallback callback) {
        try {
            String text = JSON.toJSONString(msg);
            TextMessage message = session.createTextMessage(text);
            message.setJMSCorrelationID(UUID.randomUUID().toString());

            // 设置回复目标队列
            final TemporaryQueue replyQueue = session.createTemporaryQueue();
            // Same reply wiring as the synchronous call: JMSReplyTo plus the "replyQueue"
            // property.
            message.setJMSReplyTo(replyQueue);
            message.setStringProperty("replyQueue", replyQueue.getQueueName());

            // 发送调用消息
            producer.send(message);

            // Next a consumer on the reply queue gets a listener. The method then returns without
            // waiting for any reply.
            log.debug("Send a rpc message to " + destination + "  msg:" + text);

            // 监听消息
            final MessageConsumer consumer = session.createConsumer(replyQueue);
            // Runs later on a JMS delivery thread, not the caller's. Every outcome reaches the
            // callback as a ResponseMessage; a JMS error while reading the text gives code -1 with
            // that error's message. After the one reply, the consumer and temporary queue go.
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
        } catch (JMSException e) {
            // A failure before the listener is registered reaches the caller as a
            // RuntimeException, and no callback runs for this request.
            log.error(e.getMessage());
            throw new RuntimeException("Failed to send a rpc message to " + serviceName, e);
        }
    }

    /**
     * 调用RPC服务(单向调用)
     * 
     * @param msg 消息
     */
    public void send(RequestMessage msg) {

        try {
            // One-way: no correlation id or reply queue is set, so a receiver has nowhere to send
            // a reply.
            String text = JSON.toJSONString(msg);
            TextMessage message = session.createTextMessage(text);
            producer.send(message);

            log.debug("Send a message to " + destination + "  msg:" + text);

        } catch (JMSException e) {
            log.error(e.getMessage());
            throw new RuntimeException("Failed to send a message to " + serviceName, e);
        }
    }

    /**
     * 关闭上下文
     */
    public void close() {

        try {
            // The producer closes before the session; if that throws, the session close is skipped
            // and the error is logged. Under JMS, closing a session also closes consumers still
            // open on it, such as one waiting for an asynchronous reply.
            if (producer != null)
                producer.close();
            if (session != null)
                session.close();
        } catch (JMSException e) {
            log.error(e.getMessage());
        }
    }
}
