/*
 * Contract for a message-queue RPC service: configure, register handlers, then start and stop.
 */
package com.cloud.mq.service;

import java.util.List;
import java.util.Properties;

public interface RpcService {
	
	void config(Properties props);
	
	void registerServiceHandler(ServiceHandler service);
	
	void setServiceHandlers(List<ServiceHandler> handlers);
	
	void start();
	
	void stop();
}
