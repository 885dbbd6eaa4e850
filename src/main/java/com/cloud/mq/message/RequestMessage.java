package com.cloud.mq.message;

/**
 * A call of a service method, sent as JSON: the method's name and its arguments.
 */
public class RequestMessage {
	private String method;
	private Object[] args;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Object[] getArgs() {
		return args;
	}

	public void setArgs(Object[] args) {
		this.args = args;
	}
}
