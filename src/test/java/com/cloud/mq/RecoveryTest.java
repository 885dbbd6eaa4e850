/*
 * Checks that queue and topic services and a queue client, started while no broker listens at
 * their URL, begin answering once the broker comes up and again after it restarts at the same URL.
 * answered retries a call until the reply has code 200, and startFails requires a start to throw.
 */
package com.cloud.mq;

import static com.cloud.mq.QueueRpcTest.assertReply;
import static com.cloud.mq.QueueRpcTest.request;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.cloud.mq.client.QueueRpcClientImpl;
import com.cloud.mq.client.TopicRpcClientImpl;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.message.ResponseMessage;
import com.cloud.mq.service.RpcServiceImpl;
import com.cloud.mq.util.ShellUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class RecoveryTest {

	/** Calls until the reply is code 200, for at most 30 seconds. */
	private static ResponseMessage answered(Callable<ResponseMessage> call) throws Exception {
		ResponseMessage res = null;
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			try {
				res = call.call();
				if (res.getCode() == 200)
					return res;
			} catch (RuntimeException e) {
				// A call that throws means the broker or service is not reachable yet, so it waits
				// 500 ms; a reply that is not 200 is retried at once.
				Thread.sleep(500);
			}
		}
		// After 30 s the last reply is returned, or null if each try threw.
		return res;
	}

	private static void startFails(Runnable start) {
		try {
			start.run();
			// fail throws an AssertionError, which is not a RuntimeException, so it escapes the
			// catch and fails the test when start returned.
			fail();
		} catch (RuntimeException e) {
		}
	}

	@Test
	public void servicesAndQueueClientComeUpWithTheBroker() throws Exception {
		final String node = ShellUtil.exec("hostname");
		// Not started yet; its URL is fixed here, so both rounds below use the same one.
		TestBroker broker = new TestBroker();
		RpcServiceImpl queueService = new RpcServiceImpl("recovery.queue", false);
		queueService.config(broker.config());
		queueService.registerServiceHandler(new TestHandler());
		RpcServiceImpl topicService = new RpcServiceImpl("recovery.topic", true);
		final QueueRpcClientImpl queueClient = new QueueRpcClientImpl("recovery.queue");
		queueClient.config(broker.config());
		assertFalse(queueService.testConnect());
		assertFalse(queueClient.testConnect());
		// Never started; it only shows that testConnect is false while no broker listens.
		TopicRpcClientImpl idleClient = new TopicRpcClientImpl("recovery.topic");
		idleClient.config(broker.config());
		assertFalse(idleClient.testConnect());
		startFails(queueService::start);
		startFails(topicService::start);
		startFails(queueClient::start);

		// First the broker comes up after the starts failed, then it restarts at the same URL.
		for (int round = 0; round < 2; round++) {
			if (round > 0)
				broker.stop();
			broker.start();
			final RequestMessage sum = request("sum", 1, 2);
			assertReply(200, "OK", 3, answered(() -> queueClient.call(sum)));
			// The topic client has no retry of its own: a new one comes with each broker.
			final TopicRpcClientImpl topicClient = new TopicRpcClientImpl("recovery.topic");
			topicClient.config(broker.config());
			topicClient.start();
			assertReply(200, "OK", 3, answered(() -> topicClient.call(node, sum)));
			topicClient.close();
		}

		queueClient.close();
		queueService.stop();
		topicService.stop();
		broker.stop();
	}
}
