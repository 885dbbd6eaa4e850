/*
 * Runs one broker, a topic service carrying TestHandler and a topic client for the class, and
 * checks calls addressed to a node and casts sent to all or to some nodes. The tests address the
 * service by this machine's hostname output.
 */
package com.cloud.mq;

import static com.cloud.mq.QueueRpcTest.assertReply;
import static com.cloud.mq.QueueRpcTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloud.mq.client.TopicRpcClientImpl;
import com.cloud.mq.client.TopicRpcContext;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;
import com.cloud.mq.service.RpcServiceImpl;
import com.cloud.mq.util.ShellUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TopicRpcTest {
	private static TestBroker broker;
	private static RpcServiceImpl service;
	private static TopicRpcClientImpl client;
	private static String node;

	@BeforeClass
	public static void startAll() throws Exception {
		// ShellUtil drops the final line end, so the name has no trailing newline.
		node = ShellUtil.exec("hostname");
		broker = new TestBroker();
		broker.start();
		service = new RpcServiceImpl("test.topic", true);
		service.setConfigProperties(broker.config());
		service.registerServiceHandler(new TestHandler());
		service.start();
		client = new TopicRpcClientImpl("test.topic");
		client.config(broker.config());
		client.start();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		client.close();
		service.stop();
		broker.stop();
	}

	@Test
	public void callsAddressedToThisNodeAreAnswered() throws Exception {
		assertReply(200, "OK", 3, client.call(node, request("sum", 1, 2)));
		assertReply(-1, "boom", null, client.call(node, request("boom")));
		// A call to a node that no service answers still gets a reply, code -1 and "Unknown
		// message", rather than timing out.
		assertReply(-1, "Unknown message", null, client.call("nobody", request("sum", 1, 2)));
		assertEquals(0, broker.tempQueues());
		try {
			// A null node is rejected by an IllegalArgumentException thrown to the caller, not by
			// a reply.
			client.call(null, request("sum", 1, 2));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Node is invalid", e.getMessage());
		}
	}

	@Test
	public void asyncCallsGetTheReplyAndCastsReachTheNodes() throws Exception {
		final BlockingQueue<ResponseMessage> replies = new LinkedBlockingQueue<>();
		client.call(node, request("echo", "async"), replies::add);
		assertReply(200, "OK", "async", replies.poll(10, TimeUnit.SECONDS));
		assertEquals(0, broker.tempQueues());

		// With no node listed the cast reaches every node, this one included.
		client.cast(request("record", "to all"));
		assertEquals("to all", TestHandler.records.poll(10, TimeUnit.SECONDS));
		// Only the listed node that exists receives it, so exactly one record arrives and the poll
		// after it must find nothing within 1 s.
		client.cast(request("record", "to some"), "nobody", node);
		assertEquals("to some", TestHandler.records.poll(10, TimeUnit.SECONDS));
		assertNull(TestHandler.records.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aContextCallsAndCastsOnOneSession() throws Exception {
		TopicRpcContext context = client.getRpcContext();
		try {
			// The context takes the request first and the node second, the reverse of the client's
			// call.
			assertReply(200, "OK", "ab", context.call(request("echo", "ab"), node));
			context.cast(request("record", "in context"), node);
			assertEquals("in context", TestHandler.records.poll(10, TimeUnit.SECONDS));
		} finally {
			context.close();
		}
	}

	@Test
	public void testConnectIsTrueWhileTheBrokerAnswers() {
		assertTrue(client.testConnect());
	}
}
