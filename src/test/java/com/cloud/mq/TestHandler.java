/*
 * Service methods for the tests: a renamed one, two under one name that differ in arg count, a
 * void one, one that throws, one that needs two concurrent requests, and a static and an unmarked
 * one that the tests expect not to be found.
 */
package com.cloud.mq;

import com.cloud.mq.service.ServiceHandler;
import com.cloud.mq.service.ServiceMethod;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TestHandler implements ServiceHandler {
	/** What record was called with, in order. */
	public static final BlockingQueue<String> records = new LinkedBlockingQueue<>();
	/**
	 * Counts down once per meet call; after two it stays at zero, so later meet calls return true
	 * at once.
	 */
	public static final CountDownLatch bothInside = new CountDownLatch(2);

	@ServiceMethod("sum")
	public int add(int a, int b) {
		return a + b;
	}

	@ServiceMethod
	public String echo(String text) {
		return text;
	}

	@ServiceMethod("echo")
	public String echo(String text, int times) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < times; i++)
			sb.append(text);
		return sb.toString();
	}

	@ServiceMethod
	public void record(String text) {
		records.add(text);
	}

	@ServiceMethod
	public String boom() {
		throw new IllegalStateException("boom");
	}

	/** Returns only once two requests are inside it at the same time. */
	@ServiceMethod
	public boolean meet() throws InterruptedException {
		bothInside.countDown();
		return bothInside.await(5, TimeUnit.SECONDS);
	}

	@ServiceMethod
	public static String hidden() {
		return "hidden";
	}

	public String plain() {
		return "plain";
	}
}
