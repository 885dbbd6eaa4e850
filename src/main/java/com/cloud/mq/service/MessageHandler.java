/*
 * Handles one incoming JMS message on a pool thread: it reads a JSON request, finds a registered
 * method by name whose argument check passes, invokes it, and sends back a JSON response with a
 * code, text and result. A response goes out only when the message carries both a correlation ID
 * and a reply-to destination. The method map and the connection are shared with the service that
 * creates this handler, but each reply opens and closes its own session and producer.
 */
package com.cloud.mq.service;

import com.alibaba.fastjson.JSON;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;
import com.cloud.mq.util.MethodInvoker;

import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MessageHandler implements Runnable {
	private static final Log log = LogFactory.getLog(MessageHandler.class);
	
	private String serviceName;
	private Connection conn;
	private Message message;
	private Map<String, List<MethodInvoker>> serviceMethodMap;
	
	public MessageHandler(String serviceName, Connection conn, Message message,
			Map<String, List<MethodInvoker>> serviceMethodMap) {
		this.serviceName = serviceName;
		this.conn = conn;
		this.message = message;
		this.serviceMethodMap = serviceMethodMap;
	}

	@Override
	public void run() {
		try {
			// Only text messages carry a request; any other type is logged and gets no reply at
			// all.
			if ( message instanceof TextMessage ) {
				final TextMessage tm = (TextMessage)message;
				final String text = tm.getText(); 
				log.debug("Received a message on "+serviceName+" msg:"+text);
				
				Object value = null;
				try {
					RequestMessage req = parseMessage(text);
					value = dispatch(req);
					reply(200, "OK", value);
				} catch (Exception e) {
					log.error("Error dispatching a message on "+serviceName, e);
					// Code -1 marks failure and 200 success. Here value is still null because
					// parsing or dispatch threw before assigning it.
					reply(-1, e.getMessage(), value);
				}
			} else {
				log.error("Received an unknown message on "+serviceName+" msg:"+message);
			}
			
		} catch (JMSException e) {
			log.error("Error processing a message on "+serviceName, e);
		}
	}
	
	private RequestMessage parseMessage(String json) {
		RequestMessage req = JSON.parseObject(json, RequestMessage.class);
		// A missing method name is rejected here, so dispatch can look the name up directly.
		if ( req.getMethod() == null ) 
			throw new IllegalArgumentException("The argument 'method' cannot be null");
		
		return req;
	}
	
	private Object dispatch(RequestMessage req){
		List<MethodInvoker> invokers = serviceMethodMap.get(req.getMethod());
		if ( invokers != null ) {
			// Methods sharing one name are tried in registration order; the first whose argument
			// check accepts the args is called, and its return value becomes the reply data.
			for(MethodInvoker mi:invokers) {
				if ( mi.checkArgValues(req.getArgs()) ) {
					return mi.invoke(req.getArgs());
				}
			}
		}
		
		// Reached when no name matches or no invoker accepts the args; the exception thrown here
		// becomes a code -1 reply in run.
		String errorMsg = "Could not find this ServiceMethod:"+req.getMethod()+" on "+serviceName;
		log.error(errorMsg);
		throw new IllegalArgumentException(errorMsg);
	}
	
	private void reply(int code, String msg, Object data) throws JMSException {
		// Without both a correlation ID and a reply-to destination the response is built by no one
		// and nothing is sent.
		String correlationId = message.getJMSCorrelationID();
		if ( correlationId == null ) 
			return;
		
		Destination replyQueue = message.getJMSReplyTo();
		if ( replyQueue == null ) 
			return;
		
		ResponseMessage res = new ResponseMessage();
		res.setCode(code);
		res.setMessage(msg);
		res.setData(data);	
		
		Session session = null;
		MessageProducer producer = null;
		try {
			// A fresh session per reply, because handlers run concurrently on the pool while
			// sharing one connection.
			session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
			producer = session.createProducer(replyQueue);
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			
			String text = JSON.toJSONString(res);
			TextMessage response = session.createTextMessage(text);
			// Copying the request's correlation ID lets the caller match this response to its
			// request.
			response.setJMSCorrelationID(correlationId);
			producer.send(response);
			log.debug("Replied a message on "+serviceName+" msg:"+text);
			
		} catch (JMSException e) {
			log.error("Failed to replying a message on "+serviceName);
			log.error(e);
		} finally {
			if ( producer != null ) 
				producer.close();
			if ( session != null )
				session.close();
		}
	}
}
