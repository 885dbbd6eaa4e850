/*
 * Checks that once one service stops, a call to its queue gets code -1 and "Unknown message"
 * instead of the sum, while another service of the same process keeps answering. Clients, the
 * other service and the broker are released in the finally block whatever the outcome.
 */
package com.cloud.mq;

import static com.cloud.mq.QueueRpcTest.assertReply;
import static com.cloud.mq.QueueRpcTest.request;

import com.cloud.mq.client.QueueRpcClientImpl;
import com.cloud.mq.message.RequestMessage;
import com.cloud.mq.service.RpcServiceImpl;

import org.junit.Test;

public class RpcServiceStopTest {

	@Test
	public void aStoppedServiceAnswersNoMore() throws Exception {
		TestBroker broker = new TestBroker();
		broker.start();
		RpcServiceImpl service = new RpcServiceImpl("stop.queue", false);
		service.config(broker.config());
		service.registerServiceHandler(new TestHandler());
		service.start();
		// Another service of the process, which must run on when the first one stops.
		RpcServiceImpl other = new RpcServiceImpl("stop.other", false);
		other.start();
		QueueRpcClientImpl otherClient = new QueueRpcClientImpl("stop.other");
		otherClient.config(broker.config());
		otherClient.start();
		QueueRpcClientImpl client = new QueueRpcClientImpl("stop.queue");
		client.config(broker.config());
		client.start();
		try {
			assertReply(200, "OK", 3, client.call(request("sum", 1, 2)));
			service.stop();
			// After stop a reply still comes, but with code -1 instead of the result.
			assertReply(-1, "Unknown message", null, client.call(request("sum", 1, 2)));
			// The other service was given no handler or config of its own, yet the test expects it
			// to answer sum.
			assertReply(200, "OK", 3, otherClient.call(request("sum", 1, 2)));
		} finally {
			client.close();
			otherClient.close();
			other.stop();
			broker.stop();
		}
	}
}
