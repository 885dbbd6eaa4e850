package com.cloud.mq;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.Region;
import org.apache.activemq.broker.region.RegionBroker;

/**
 * An ActiveMQ broker embedded in the test's JVM, on a free localhost port.
 */
public class TestBroker {
	private final String url;
	private BrokerService broker;

	public TestBroker() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "tcp://localhost:" + socket.getLocalPort();
		}
	}

	public Properties config() {
		Properties props = new Properties();
		props.setProperty("brokerUrl", url);
		return props;
	}

	public void start() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		broker.waitUntilStarted();
	}

	public void stop() throws Exception {
		broker.stop();
		broker.waitUntilStopped();
	}

	/** The temporary queues on the broker, after waiting up to 5 s for them to go. */
	public int tempQueues() throws Exception {
		Region region = ((RegionBroker) broker.getRegionBroker()).getTempQueueRegion();
		for (int tries = 0; tries < 50 && !region.getDestinationMap().isEmpty(); tries++)
			Thread.sleep(100);
		return region.getDestinationMap().size();
	}
}
