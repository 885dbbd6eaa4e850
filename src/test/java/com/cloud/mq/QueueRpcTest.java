/*
 * Runs one broker, one queue service carrying TestHandler and one queue client for the whole
 * class, and checks each kind of call against the replies the handler should give. startAll builds
 * the three once, before any test, and stopAll closes them in reverse order after the last one.
 * request and assertReply are also used by the other tests of this package.
 */
package com.cloud.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.mq.client.QueueRpcClientImpl;
import com.cloud.mq.client.QueueRpcContext;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;
import com.cloud.mq.service.RpcServiceImpl;
import com.cloud.mq.service.ServiceHandler;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueueRpcTest {
	private static TestBroker broker;
	private static RpcServiceImpl service;
	private static QueueRpcClientImpl client;

	/**
	 * The broker must be running before the service and client start, and the handler is set on
	 * the service before its start.
	 */
	@BeforeClass
	public static void startAll() throws Exception {
		broker = new TestBroker();
		broker.start();
		service = new RpcServiceImpl("test.queue", false);
		service.config(broker.config());
		service.setServiceHandlers(Collections.<ServiceHandler>singletonList(new TestHandler()));
		service.start();
		client = new QueueRpcClientImpl("test.queue");
		client.setConfigProperties(broker.config());
		client.start();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		client.close();
		service.stop();
		broker.stop();
	}

	static RequestMessage request(String method, Object... args) {
		RequestMessage req = new RequestMessage();
		req.setMethod(method);
		req.setArgs(args);
		return req;
	}

	/**
	 * The message is compared first, so a failing call shows the service's error text and not just
	 * its code.
	 */
	static void assertReply(int code, String message, Object data, ResponseMessage res) {
		assertEquals(message, res.getMessage());
		assertEquals(code, res.getCode());
		assertEquals(data, res.getData());
	}

	@Test
	public void callsRunTheMethodRegisteredUnderTheName() throws Exception {
		assertReply(200, "OK", 3, client.call(request("sum", 1, 2)));
		assertReply(200, "OK", "a", client.call(request("echo", "a")));
		// The string "2" is expected to be converted for the int parameter of the two-argument
		// echo, which repeats "ab" twice.
		assertReply(200, "OK", "abab", client.call(request("echo", "ab", "2")));
		assertEquals(0, broker.tempQueues());
	}

	@Test
	public void failuresReplyCodeMinusOne() {
		String notFound = "Could not find this ServiceMethod:%s on test.queue";
		// "add" is only the Java name of the method registered as "sum", "hidden" is static,
		// "plain" has no ServiceMethod mark, and "nothing" does not exist.
		for (String name : new String[] { "add", "hidden", "plain", "nothing" })
			assertReply(-1, String.format(notFound, name), null, client.call(request(name)));
		// Args that fit no method of the name (three of them, or "x" or null for an int) get the
		// same reply as an unknown name.
		assertReply(-1, String.format(notFound, "echo"), null, client.call(request("echo", "a", 1, 2)));
		assertReply(-1, String.format(notFound, "sum"), null, client.call(request("sum", "x", 2)));
		assertReply(-1, String.format(notFound, "sum"), null, client.call(request("sum", null, 2)));
		assertReply(-1, "boom", null, client.call(request("boom")));
	}

	@Test
	public void asyncCallsGetTheReplyAndSendsRunTheMethod() throws Exception {
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<>();
		client.call(request("echo", "async"), replies::add);
		assertReply(200, "OK", "async", replies.poll(10, TimeUnit.SECONDS));
		assertEquals(0, broker.tempQueues());

		client.send(request("record", "one-way"));
		assertEquals("one-way", TestHandler.records.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void aContextCallsAndSendsOnOneSession() throws Exception {
		QueueRpcContext context = client.getRpcContext();
		try {
			assertReply(200, "OK", 5, context.call(request("sum", 2, 3)));
			context.send(request("record", "in context"));
			assertEquals("in context", TestHandler.records.poll(10, TimeUnit.SECONDS));
		} finally {
			context.close();
		}
	}

	@Test
	public void requestsRunConcurrently() throws Exception {
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<>();
		// Each meet waits up to 5 s on a shared latch of two, so both reply true only when the
		// service runs the two requests at once.
		client.call(request("meet"), replies::add);
		client.call(request("meet"), replies::add);
		assertReply(200, "OK", true, replies.poll(10, TimeUnit.SECONDS));
		assertReply(200, "OK", true, replies.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void testConnectIsTrueWhileTheBrokerAnswers() {
		assertTrue(service.testConnect());
		assertTrue(client.testConnect());
	}
}
