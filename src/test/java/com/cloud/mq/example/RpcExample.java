/*
 * Starts an embedded broker on a free localhost port, serves one GreetingHandler through both a
 * queue service and a topic service, and drives them with a queue client and a topic client: a
 * blocking call, an async call, a one-way send, a call addressed to this host and a cast to all
 * nodes. Replies are printed as code, message and data, and shutdown runs clients, then services,
 * then the broker.
 */
package com.cloud.mq.example;

import com.cloud.mq.client.QueueRpcClientImpl;
import com.cloud.mq.client.TopicRpcClientImpl;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;
import com.cloud.mq.service.RpcServiceImpl;
import com.cloud.mq.service.ServiceHandler;
import com.cloud.mq.service.ServiceMethod;
import com.cloud.mq.util.ShellUtil;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;

/**
 * Starts a broker, a queue service and a topic service, and calls them through both clients.
 */
public class RpcExample {

	public static class GreetingHandler implements ServiceHandler {
		/** Counts down on each one-way notice: one sent to the queue, one cast on the topic. */
		final CountDownLatch notices = new CountDownLatch(2);

		@ServiceMethod
		public String hello(String name) {
			return "Hello, " + name;
		}

		/**
		 * Callers use the name "add", so request("add", 2, 3) replies with data 5.
		 */
		@ServiceMethod("add")
		public int sum(int a, int b) {
			return a + b;
		}

		@ServiceMethod
		public void notice(String text) {
			System.out.println("notice received: " + text);
			notices.countDown();
		}
	}

	static RequestMessage request(String method, Object... args) {
		RequestMessage req = new RequestMessage();
		req.setMethod(method);
		req.setArgs(args);
		return req;
	}

	static void print(String what, ResponseMessage res) {
		System.out.println(what + ": code=" + res.getCode() + " message=" + res.getMessage() + " data=" + res.getData());
	}

	public static void main(String[] args) throws Exception {
		String brokerUrl;
		// Opening a ServerSocket on port 0 lets the system pick a free port; the socket is closed
		// again before the broker binds to it.
		try (ServerSocket socket = new ServerSocket(0)) {
			brokerUrl = "tcp://localhost:" + socket.getLocalPort();
		}
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(brokerUrl);
		broker.start();

		Properties props = new Properties();
		props.setProperty("brokerUrl", brokerUrl);
		GreetingHandler handler = new GreetingHandler();
		RpcServiceImpl queueService = new RpcServiceImpl("example.queue", false);
		queueService.config(props);
		queueService.registerServiceHandler(handler);
		queueService.start();
		RpcServiceImpl topicService = new RpcServiceImpl("example.topic", true);
		topicService.config(props);
		topicService.registerServiceHandler(handler);
		topicService.start();

		QueueRpcClientImpl queueClient = new QueueRpcClientImpl("example.queue");
		queueClient.config(props);
		queueClient.start();
		print("queue call", queueClient.call(request("hello", "queue")));
		CountDownLatch replied = new CountDownLatch(1);
		queueClient.call(request("add", 2, 3), res -> {
			print("queue async call", res);
			replied.countDown();
		});
		// The result is not checked: after 10 s the example goes on whether or not the reply came.
		replied.await(10, TimeUnit.SECONDS);
		queueClient.send(request("notice", "sent to the queue"));

		TopicRpcClientImpl topicClient = new TopicRpcClientImpl("example.topic");
		topicClient.config(props);
		topicClient.start();
		// The topic call is addressed by this host's name as hostname prints it.
		String node = ShellUtil.exec("hostname");
		print("topic call to " + node, topicClient.call(node, request("hello", "topic")));
		topicClient.cast(request("notice", "cast to all nodes"));
		// Waits at most 10 s for both notices, the queue send and the topic cast.
		handler.notices.await(10, TimeUnit.SECONDS);

		topicClient.close();
		queueClient.close();
		topicService.stop();
		queueService.stop();
		broker.stop();
	}
}
