package com.cloud.mq.message;

/**
 * The reply to a call, sent as JSON: code 200 and "OK" with the method's result in data, or code -1
 * with the error's message.
 */
public class ResponseMessage {
	private int code;
	private String message;
	private Object data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
