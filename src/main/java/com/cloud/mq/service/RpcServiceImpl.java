/*
 * Runs one named RPC endpoint on ActiveMQ. Handlers' @ServiceMethod methods are collected into a
 * name-to-invokers map, the broker is reached through the brokerUrl config property, and the queue
 * or durable topic named after the service is consumed, each message going to a MessageHandler on
 * the thread pool. Config must hold brokerUrl before the first start, which builds the shared
 * connection factory from it. A connection failure closes and restarts the service, and a failed
 * start launches a thread that polls the broker until it answers and then starts again.
 */
package com.cloud.mq.service;

import com.cloud.mq.util.MethodInvoker;
import com.cloud.mq.util.ShellUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RpcServiceImpl implements RpcService {
	private static final Log log = LogFactory.getLog(RpcServiceImpl.class);
	
	/**
	 * Leaves the service name and topic flag unset; start uses both, so set them first through the
	 * setters.
	 */
	public RpcServiceImpl() {
		init();
	}
	
	public RpcServiceImpl(String serviceName, boolean isTopic) {
		setServiceName(serviceName);
		setIsTopic(isTopic);
		init();
	}
	
	/**
	 * The method map and the config are static, so all instances share them: a handler registered
	 * on any service is callable through every service. Each instance has its own pool.
	 */
	private ExecutorService executor = null;
	private static Map<String, List<MethodInvoker>> serviceMethodMap = null;
	private static Properties configProps = null;
	
	/**
	 * Each shared static is created only when null, so later instances reuse the earlier map and
	 * config. Example: a 1-processor host gets a 2-thread pool, an 8-processor host 8 threads.
	 */
	private void init(){
		if ( configProps == null ) 
			configProps = new Properties();
		
		if ( executor == null ) {
			int availableProcessors = Runtime.getRuntime().availableProcessors();
			if ( availableProcessors < 2 ) 
				availableProcessors = 2; //At least 2 threads
			
			// With an unbounded queue the pool never grows past its core size, so the core is all
			// of the threads.
			executor = new ThreadPoolExecutor(
					availableProcessors, availableProcessors, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			log.debug("Add "+availableProcessors+" threads into the ThreadPool");
		}
		
		if ( serviceMethodMap == null ) 
			serviceMethodMap = new HashMap<>();
	}

	private static ActiveMQConnectionFactory connectionFactory; 
	/**
	 * The static factory is built once, from the brokerUrl in config at that moment and this
	 * instance's user and password; later starts and instances reuse it even if brokerUrl changes.
	 */
	private void initConnFactory() {
		if ( connectionFactory != null ) return;
		
		brokerUrl = configProps.getProperty("brokerUrl");
		if ( brokerUrl == null ) {
			throw new RuntimeException("brokerUrl couldn't be null");
		}
		connectionFactory = 
				new ActiveMQConnectionFactory(user, password, brokerUrl); 
		connectionFactory.setCopyMessageOnSend(false);
	}
	
	/**
	 * Opens and closes a throwaway connection from the configured brokerUrl without this service's
	 * user and password; any JMS failure yields false.
	 */
	public boolean testConnect(){
		try {
			String brokerUrl = configProps.getProperty("brokerUrl");
			log.debug("Try to connect to the MQ "+brokerUrl);
			ConnectionFactory factory = 
					new ActiveMQConnectionFactory(brokerUrl);
			Connection conn = factory.createConnection();
			conn.close();
			return true;
		} catch (JMSException e) {
			return false;
		}
	}
	
	@Override
	public void start(){
		// The host name identifies this node in both the topic selector and the durable client ID.
		String nodeId = getNodeId();
		try {
			initConnFactory();
			if ( conn == null ) {
				conn = connectionFactory.createConnection();
				// Set only on a new connection; on failure it closes everything and calls start
				// again, and if that start fails a ReconnectionThread takes over.
				conn.setExceptionListener(new ExceptionListener() {
					public void onException(JMSException exception) {
						log.error("RpcService "+serviceName+" Occurring an exception,try to connect again",exception);
						close();
						start();
					}
				});
			}
			
			// Only the topic subscriber uses this selector, receiving messages whose node property
			// is '*' or this host's name; the queue consumer takes every message.
			String selector = String.format("node='*' or node='%s'", nodeId);
			if ( getIsTopic() ) {
				//Durable Subscriber
				String clientId = serviceName+"."+nodeId;
				// serviceName.nodeId names the durable subscription, so a restart on the same host
				// resumes it; the final true skips messages published on this same connection.
				conn.setClientID(clientId);
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Topic topic = session.createTopic(serviceName);
				consumer = session.createDurableSubscriber(topic, clientId, selector, true);
			} else {
				session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Queue queue = session.createQueue(serviceName);
				consumer = session.createConsumer(queue);
			}
			//Register the MessageListener
			consumer.setMessageListener(new MessageListener() {
				public void onMessage(Message message) {
					// The listener thread only queues the work; parsing, invoking and replying all
					// happen on the pool.
					executor.execute(createMessageHandler(message));
				}

				private MessageHandler createMessageHandler(Message message) {
					return new MessageHandler(serviceName, conn, message, serviceMethodMap);
				}
			});
			
			conn.start();
			log.info("The "+serviceName+" started on node:"+nodeId
					+"  borker:"+brokerUrl
					+"  type:"+(getIsTopic()?"Topic":"Queue"));
			
		} catch (JMSException e) {
			// Retries in the background, on a new connection, while still failing this call.
			close();
			new ReconnectionThread(this).start();
			log.error("Failed to Starting "+serviceName+" on node:"+nodeId
					+"  MQ:"+brokerUrl,e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void stop(){
		// Shuts down this instance's pool only; other services keep theirs.
		executor.shutdownNow();
		// shutdownNow has already interrupted running handlers and discarded queued ones, so those
		// queued requests get no reply.
		close();
	}
	
	/**
	 * Closes consumer, then session, then connection, stopping delivery before the connection
	 * itself closes.
	 */
	private void close(){
		try {
			if ( consumer != null ) { consumer.close(); consumer = null ; }
			if ( session != null ) { session.close(); session = null ; }
			if ( conn != null ) { conn.stop(); conn.close(); conn = null; }
		} catch (JMSException e) {
			log.error(e.getMessage(),e);
		} finally {
			// A failed connection's objects are dropped too, so the next start makes new ones.
			consumer = null; session = null; conn = null;
		}
	}
	
	/**
	 * An IOException from running hostname becomes a RuntimeException, which aborts start before
	 * any connection is made.
	 */
	private String getNodeId(){
		try {
			return ShellUtil.exec("hostname");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private String serviceName;
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	private boolean isTopic;

	public boolean getIsTopic() {
		return isTopic;
	}

	public void setIsTopic(boolean isTopic) {
		this.isTopic = isTopic;
	}
	
	@Override
	public void setServiceHandlers(List<ServiceHandler> handlers) {
		// Handlers register in list order, which sets the order dispatch tries same-named methods.
		for(ServiceHandler sh:handlers) {
			registerServiceHandler(sh);
		}
	}

	@Override
	public void registerServiceHandler(ServiceHandler sh) {
		//Scan the "public non-static" method
		Method[] methods = sh.getClass().getMethods();
		// getMethods returns only public methods, inherited ones included, and the static check
		// then drops static ones. Example: @ServiceMethod("sum") on add registers it as "sum", a
		// blank value as "add".
		for(Method m:methods) {
			ServiceMethod sm = m.getAnnotation(ServiceMethod.class);
			if ( sm != null ) {
				int mod = m.getModifiers();
				if ( Modifier.isPublic(mod) && !Modifier.isStatic(mod) ){
					if ( isEmpty(sm.value()) ) {
						addServiceMethod(m.getName(), new MethodInvoker(m, sh));
					} else {
						addServiceMethod(sm.value(), new MethodInvoker(m, sh));
					}
				}
			}
		}
	}
	
	/**
	 * Appends to the name's list, so the same handler registered twice adds its invokers twice.
	 */
	private void addServiceMethod(String method, MethodInvoker mi) {
		List<MethodInvoker> invokers = serviceMethodMap.get(method);
		if ( invokers == null ) {
			invokers = new ArrayList<>();
			serviceMethodMap.put(method, invokers);
		}
		invokers.add(mi);
		
		// Arrays.toString gives "[A, B]" and removing the brackets leaves "A, B" for the log.
		String vars = Arrays.toString(mi.getArgs());
		vars = vars.replaceAll("\\[|\\]", "");
		log.debug("Add a ServiceMethod "+method+"("+vars+") for the "+serviceName);
	}
	
	@Override
	public void config(Properties props){
		// Merges into the shared static config, so later keys overwrite earlier ones for every
		// instance.
		configProps.putAll(props);
	}
	
	public void setConfigProperties(Properties props){
		config(props);
	}
	
	private String brokerUrl = null;
	private String user = ActiveMQConnection.DEFAULT_USER; 
	private String password = ActiveMQConnection.DEFAULT_PASSWORD; 
	private Connection conn;
	private Session session;
	private MessageConsumer consumer;
	
	private static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
	
	/**
	 * Polls the broker every 5 seconds until a connection opens, then calls start once; an
	 * interrupt only cuts the current wait short.
	 */
	private static class ReconnectionThread extends Thread {
		private RpcServiceImpl rpcService;
		
		public ReconnectionThread(RpcServiceImpl serviceImpl) {
			this.rpcService = serviceImpl;
		}

		@Override
		public void run() {
			while ( true ) {
				if ( rpcService.testConnect() ) {
					break;
				}
				
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}
			rpcService.start();
		}
	}
}
