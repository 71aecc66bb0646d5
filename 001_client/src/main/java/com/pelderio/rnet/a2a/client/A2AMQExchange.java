package com.pelderio.rnet.a2a.client;

import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;

import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * 
 * This class allows to managed the conversation (get request,put requests, get
 * responses, put responses) with the customer of the A2A service.
 */
public class A2AMQExchange {

	/**
	 * Instance logger; the remaining timeouts and intervals below are in milliseconds.
	 */
	private Logger log = Logger.getLogger(A2AMQExchange.class.getName());

	public static final int DFLT_SERVICE_RESPONSE_TIMEOUT = 6000;
	private static final int DFLT_CLIENT_RESPONSE_TIMEOUT = 6000;
	/**
	 * Upper bound applied to any timeout read from a message or service property; a "timeout" of
	 * 90000 becomes 60000.
	 */
	public static final int MAX_TIMEOUT = 60000;
	private static final int STOP_MESSAGE_TIMEOUT = 1000;

	/** Delay to respond to a service request */
	private int serviceResponseTimeout = DFLT_SERVICE_RESPONSE_TIMEOUT;
	/** Delay to wait for a client response */
	private int clientResponseTimeout = DFLT_CLIENT_RESPONSE_TIMEOUT;
	/** Connection to the queue manager */
	private MQQueueManager connection = null;
	/** Message Identifier of the sent client request */
	private byte[] clientRequestMessageId;
	/** UTF-8 character set */
	private static final int MQMSG_CHARSET = 1208;
	/** Wait interval in ms when MQ get a service request */
	private static final int DFT_GET_SERVICE_REQUEST_TIMEOUT = 60000;
	/** Maximum time to wait for a service request */
	private static int getServiceRequestTimeout = DFT_GET_SERVICE_REQUEST_TIMEOUT;
	/** Sleeping time in ms between 2 attemps of getServiceRequests */
	private static final int DFT_GET_SERVICE_REQUEST_SLEEPING_TIME = 5000;
	/** Sleeping time not to solicit the MQ server too much */
	private static int getServiceRequestSleepingTime = DFT_GET_SERVICE_REQUEST_SLEEPING_TIME;
	/** MQ messages open options when putting message */
	private static final int putOpenOptions = 10256;
	/** MQ messages open options when getting message */
	private static final int getOpenOptions = 8193;
	/** MQ messages get options */
	private static final int gmoOptions = 24577;
	/**
	 * Initial buffer size only; the whole message is then read using its reported length.
	 */
	private static final int bufferSize = 32768;
	
	/**
	 * The two settings below are static, so each new instance overwrites them for every instance.
	 * An unparsable value logs an error and keeps the previous value.
	 */
	public A2AMQExchange() {
		try {
			getServiceRequestSleepingTime = Integer.parseInt(A2A.props.getPoolProp("getServiceRequestSleepingTime").trim());
		} catch (NumberFormatException e) {
			log.error("Error parsing property getServiceRequestSleepingTime in pool : " + A2A.props.getPoolProp("getServiceRequestSleepingTime"));
		}
		try {
			getServiceRequestTimeout = Integer.parseInt(A2A.props.getPoolProp("getServiceRequestTimeout").trim());
		} catch (NumberFormatException e) {
			log.error("Error parsing property getServiceRequestTimeout in pool : " + A2A.props.getPoolProp("getServiceRequestTimeout"));
		}
	}
	
	/**
	 *
	 * Give the connection back
	 * to the pool.
	 * 
	 */
	public void end() {
		// A null connection means none was ever acquired, so there is nothing to give back.
		if (this.connection != null)
			A2A.getPool().freeConnection(this.connection);
	}

	/**
	 * Get a message from a MQ queue.
	 * 
	 * @param correlationId
	 *            Correlator to get the message
	 * @param queue
	 *            The MQ queue to get a message from
	 * @param waitInterval
	 *            Number of milliseconds to wait for the message to be available
	 * @param type
	 *            The type of the A2AMessage to build
	 * @return A2AMessage the message
	 * @throws IOException
	 * @throws MQException
	 * @throws A2AInvalidHeaderException
	 * @throws A2ANoFooterException 
	 */
	private A2AMessage get(byte[] correlationId, MQQueue queue, int waitInterval, int type) throws IOException,
			MQException, A2AInvalidHeaderException, A2ANoFooterException {
		byte[] buffer = null;
		String messageString = null;
		// Create WMQ message
		MQMessage message = new MQMessage();
		// Set character coding
		message.characterSet = MQMSG_CHARSET;
		message.format = "MQSTR   ";
		// The correlation id set here is the key used to select which message is taken off the
		// queue.
		message.correlationId = correlationId;
		// get command options
		MQGetMessageOptions getMessageOptions = new MQGetMessageOptions();
		getMessageOptions.options = gmoOptions;
		getMessageOptions.matchOptions = 2;
		getMessageOptions.waitInterval = waitInterval;
		// Re-size buffer
		message.resizeBuffer(bufferSize);
		// Get the message from the queue
		queue.get(message, getMessageOptions);
		log.debug("Message " + A2AUtils.formatMsgID(message.messageId) + " has been received from the server");
		// The byte array is sized to the actual message length, not to bufferSize.
		int messageLen = message.getMessageLength();
		buffer = new byte[messageLen];
		try {
			message.readFully(buffer);
		} catch (EOFException e) {
			e.printStackTrace();
		}
		messageString = new String(buffer, "UTF8");
		// The head runs through the first '>'. For "<A2A a='1'>body</A2A>", head is "<A2A a='1'>"
		// and content is "body". With no '>' at all, headEnd is 0, head is empty and all the text
		// becomes content.
		int headEnd = messageString.indexOf(">") + 1;
		String head = messageString.substring(0, headEnd);
		int footerStart = messageString.indexOf("</A2A>");
		String content = null;
		// Without the "</A2A>" footer, the content runs to the end of the text, and the message is
		// flagged below instead of being rejected.
		if (footerStart == -1) {
			content = messageString.substring(headEnd);
		} else {
			content = messageString.substring(headEnd, footerStart);
		}
		A2AMessage a2aMessage = new A2AMessage(type, head, content);
		// Flag messages without a footer
		if (footerStart == -1) {
			a2aMessage.setHasNoFooter();
		}
		a2aMessage.setMessageId(message.messageId);
		a2aMessage.setCorrelationId(correlationId);
		return a2aMessage;
	}

	/**
	 * Get a service request
	 * 
	 * @return
	 * @throws A2AInvalidHeaderException
	 * @throws A2ANoFooterException 
	 */
	public A2AMessage getServiceRequest() throws A2AInvalidHeaderException, A2ANoFooterException {
		// Message to get
		A2AMessage a2aMessage = null;
		// Queue to get service request from
		MQQueue getQueue = null;
		// Keeps waiting until a request arrives or the service is asked to stop. On stop, it
		// returns null if nothing was received.
		while (!A2A.stopService()) {
			try {
				if (this.connection == null)
					this.connection = A2A.getPool().getPermanentConnection();
				// When the pool reports the request limit reached for this connection, the
				// permanent connection is replaced before use.
				if (A2A.getPool().isMaxHTTPSReqReached(this.connection, 10)) {
					// Close the connection and get a new one
					A2A.getPool().closePermanentConnection();
					this.connection = null;
					this.connection = A2A.getPool().getPermanentConnection();
				}
				getQueue = this.connection.accessQueue(A2A.props.getMainProp("getRequestQueue"), getOpenOptions);
				// Only messages whose correlation id matches the route key are taken.
				a2aMessage = get(A2A.getRouteKey(), getQueue, getServiceRequestTimeout, A2AMessage.SERVICE_REQUEST);
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getGetSvcReqHTTPSReqInc());
				break;
			} catch (MQException e) {
				// Code 2033 is the plain "no message available" case: loop again at once on the
				// same connection, counting the empty wait with its own increment. Any other MQ
				// code drops the connection and pauses before retrying.
				if (e.reasonCode != 2033) {
					log.debug("getServiceRequest - MQException.reasonCode: " + e.reasonCode);
					try {
						// Create a new queue manager connection and retry
						A2A.getPool().closePermanentConnection();
						// Cleared so the next iteration fetches a fresh permanent connection.
						this.connection = null;
						Thread.sleep(getServiceRequestSleepingTime);
					} catch (InterruptedException iE) {
						log.debug("Thread " + Thread.currentThread().getName() + " has been interrupted");
						// An interrupt ends the loop and returns whatever was received, normally
						// null.
						break;
					}
				} else {
					// No message available yet: count the request and wait again
					A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getGetSvcReqWithoutMsgHTTPSReqInc());
				}
			} catch (IOException e) {
				log.debug("Error getting service requests", e);
				try {
					// Create a new queue manager connection and retry
					A2A.getPool().closePermanentConnection();
					this.connection = null;
					Thread.sleep(getServiceRequestSleepingTime);
				} catch (InterruptedException iE) {
					log.debug("Thread " + Thread.currentThread().getName() + " has been interrupted");
					break;
				}
			} finally {
				// The queue is closed on every iteration, whether the get succeeded or not.
				try {
					if (getQueue != null)
						getQueue.close();
				} catch (Exception e) {
					log.error("Error closing the queue");
				}
			}
		}
		return a2aMessage;
	}

	/**
	 * Get a service response.
	 * 
	 * @return The A2AMessage containing the service response
	 * @throws A2AMQException
	 * @throws A2ATimeoutException
	 * @throws A2ANoFooterException 
	 * @throws A2AInvalidHeaderException 
	 */
	public A2AMessage getServiceResponse() throws A2AMQException, A2ATimeoutException, A2ANoFooterException, A2AInvalidHeaderException {
		// Queue to get from
		MQQueue getQueue = null;
		// Message to retrieve
		A2AMessage a2aMessage = null;
		// The inner try gives one retry on a re-created connection. A second failure, or code
		// 2033, reaches the outer catch.
		try {
			try {
				if (A2A.getPool().isMaxHTTPSReqReached(this.connection, 10)) {
					log.debug("Max HTTPS req per connection reached : " + A2A.getPool().getHTTPSReqCount(this.connection)
							+ "/" + A2A.getPool().getMaxHTTPSReq(this.connection));
					this.connection = A2A.getPool().reCreate(this.connection);
				}
				getQueue = this.connection.accessQueue(A2A.props.getMainProp("getResponseQueue"), getOpenOptions);
				// Responses are matched by the message id stored by the last put on this instance.
				a2aMessage = get(this.clientRequestMessageId, getQueue, this.serviceResponseTimeout, A2AMessage.SERVICE_RESPONSE);
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getGetSvcRspHTTPSReqInc());
				String returnCode = a2aMessage.getAttributeValue("returnCode");
				// Return code 0901 triggers the authentication protocol again, and the message
				// keeps its own return code. Any other response is stamped "0000".
				if (returnCode != null && returnCode.compareTo("0901") == 0) {
					log.info("Return code 0901 received");
					log.info("Reprocess authentication protocol...");
					A2A.processSecurityProtocol(A2ASecurityProtocols.AUTHENTICATION, true);
				} else
					a2aMessage.setReturnCode("0000");
			} catch (MQException e) {
				// No response within the wait interval is not retried. The outer catch turns it
				// into A2ATimeoutException.
				if (e.reasonCode == 2033)
					throw e;
				log.error("Error accessing the queue or putting the message. MQException.reasonCode: " + e.reasonCode);
				// Re-create the connection and retry
				log.debug("Re-create the connection and retry");
				this.connection = A2A.getPool().reCreate(this.connection);
				getQueue = this.connection.accessQueue(A2A.props.getMainProp("getResponseQueue"), getOpenOptions);
				a2aMessage = get(this.clientRequestMessageId, getQueue, this.serviceResponseTimeout, A2AMessage.SERVICE_RESPONSE);
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getGetSvcRspHTTPSReqInc());
				// The retried response is read as the first one: 0901 is kept and reprocessed.
				if ("0901".equals(a2aMessage.getAttributeValue("returnCode")))
					A2A.processSecurityProtocol(A2ASecurityProtocols.AUTHENTICATION, true);
				else
					a2aMessage.setReturnCode("0000");
			}
		} catch (MQException e) {
			if (e.reasonCode == 2033)
				throw new A2ATimeoutException("Timeout: " + this.serviceResponseTimeout);
			log.error("Error accessing the queue or getting the response message. " + "MQException.reasonCode: "
					+ e.reasonCode);
			throw new A2AMQException("Error accessing the queue or getting the response message");
		} catch (IOException e) {
			log.error("Error reading the response message", e);
			throw new A2AMQException("Error reading the response message");
		} finally {
			try {
				if (getQueue != null)
					getQueue.close();
			} catch (MQException e) {
				log.warn("Error closing the queue. MQException.reasonCode: " + e.reasonCode);
			}
		}
		return a2aMessage;
	}

	/**
	 * Put a message in a MQ queue.
	 * 
	 * @param a2aMessage
	 *            The A2AMessage to send
	 * @param putQueue
	 *            The queue to put the message to
	 * @return byte[] The message identifier if put command succeeded
	 * @throws IOException
	 * @throws MQException
	 */
	private byte[] put(A2AMessage a2aMessage, MQQueue putQueue) throws IOException, MQException {
		A2AHeader header = a2aMessage.getHeader();
		MQPutMessageOptions putOptions = new MQPutMessageOptions();
		// Persistence defaults to 2 here and is set to 1 below only for messages flagged
		// persistent.
		putOptions.options = 9216;
		MQMessage putMessage = new MQMessage();
		putMessage.characterSet = MQMSG_CHARSET;
		putMessage.persistence = 2;
		putMessage.format = "MQSTR   ";
		try {
			// A non-numeric "expiry" attribute is ignored and the message keeps the default
			// expiry.
			Integer expiry = a2aMessage.getAttributeValueAsInteger("expiry");
			if (expiry != null)
				putMessage.expiry = expiry.intValue();
		} catch (NumberFormatException e) {
		}
		if (a2aMessage.isPersistent())
			putMessage.persistence = 1;
		if (a2aMessage.getCorrelationId() != null)
			putMessage.correlationId = a2aMessage.getCorrelationId();
		putMessage.messageId = A2AUtils.buildMsgID("dealerId");
		if (header.getAttributeValue("sCharset") != null) {
			// Gives the sender's charset followed by ':', such as "1208:" when the header has no
			// sCharset.
			putMessage.applicationIdData = header.getAttributeValue("sCharset") + ":";
		} else {
			putMessage.applicationIdData = Integer.toString(MQMSG_CHARSET) + ":";
		}
		StringBuffer messageString = new StringBuffer();
		messageString.append(a2aMessage.getHeaderAsString());
		if (a2aMessage.getContent() != null)
			messageString.append(a2aMessage.getContent());
		// The footer is always appended. get() uses it to find where the content ends.
		messageString.append("</A2A>");
		putMessage.writeString(messageString.toString());
		putQueue.put(putMessage, putOptions);
		// The generated id is written back so callers can use it as a correlation id.
		a2aMessage.setMessageId(putMessage.messageId);
		log.debug("Message " + A2AUtils.formatMsgID(putMessage.messageId) + " has been sent to the server");
		return putMessage.messageId;
	}

	/**
	 * Send a client request message to send to the A2A service.
	 * 
	 * @param a2aMessage
	 *            The client request A2AMessage to send
	 * @throws A2AMQException
	 * @throws A2AGetConnectionException 
	 */
	public void sendClientRequest(A2AMessage a2aMessage) throws A2AMQException, A2AGetConnectionException {
		String delaiStr = null;
		// Reset on every call so a previous request's timeout never carries over.
		this.serviceResponseTimeout = DFLT_SERVICE_RESPONSE_TIMEOUT;
		// The message's own "timeout" attribute takes precedence over the service's delai_retour
		// property.
		if ((delaiStr = a2aMessage.getAttributeValue("timeout")) == null)
			delaiStr = A2A.props.getSpecProp(a2aMessage.getAttributeValue("service"), "delai_retour");
		try {
			// A null or non-numeric value keeps the 6000 default.
			this.serviceResponseTimeout = Integer.parseInt(delaiStr);
			if (this.serviceResponseTimeout > MAX_TIMEOUT)
				this.serviceResponseTimeout = MAX_TIMEOUT;
		} catch (NumberFormatException e) {
		}
		MQQueue putQueue = null;
		try {
			if (this.connection == null) {
				// The response timeout also bounds the wait for a pooled connection.
				this.connection = A2A.getPool().getConnection(serviceResponseTimeout);
			}
			try {
				if (A2A.getPool().isMaxHTTPSReqReached(this.connection, 10)) {
					log.debug("Max HTTPS req per connection reached : " + A2A.getPool().getHTTPSReqCount(this.connection)
								+ "/" + A2A.getPool().getMaxHTTPSReq(this.connection));
					this.connection = A2A.getPool().reCreate(this.connection);
				}
				putQueue = this.connection.accessQueue(A2A.props.getMainProp("sendRequestQueue"), putOpenOptions);
				// Stored so getServiceResponse can select the reply by correlation id.
				clientRequestMessageId = put(a2aMessage, putQueue);
				// Update HTTPS req count
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getSendCliReqHTTPSReqInc());
			} catch (MQException e) {
				log.error("Error accessing the queue or putting the message. MQException.reasonCode: " + e.reasonCode);
				// Re-create the connection and retry
				log.debug("Re-create the connection and retry");
				this.connection = A2A.getPool().reCreate(this.connection);
				putQueue = this.connection.accessQueue(A2A.props.getMainProp("sendRequestQueue"), putOpenOptions);
				// Update HTTPS req count
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getSendCliReqHTTPSReqInc());
				clientRequestMessageId = put(a2aMessage, putQueue);
			}
		} catch (MQException e) {
			log
					.error("Error accessing the queue or putting the message. MQException.reasonCode: "
							+ e.reasonCode);
			throw new A2AMQException("Error accessing the queue or putting the message");
		} catch (IOException e) {
			log.error("Error putting the message to the queue", e);
			throw new A2AMQException("Error accessing the queue or putting the message");
		} finally {
			try {
				if (putQueue != null)
					putQueue.close();
			} catch (MQException e) {
				log.warn("Error closing the queue. MQException.reasonCode: " + e.reasonCode);
			}
		}
	}

	/**
	 * Send a client response to a client request received from the client A2A
	 * service.
	 * 
	 * @param clientRequest
	 *            The client request to respond to
	 * @param clientResponse
	 *            The client response to send
	 * @param returnCode
	 *            The return code, or null to keep the response's one
	 * @throws A2AMQException
	 * @throws A2AGetConnectionException 
	 */
	public void sendClientResponse(A2AMessage clientRequest, A2AMessage clientResponse, String returnCode)
			throws A2AMQException, A2AGetConnectionException {
		// The client matches the response to its request through this correlation id.
		clientResponse.setCorrelationId(clientRequest.getMessageId());
		// The response reuses the request header, so attributes such as service and timeout come
		// from the request.
		clientResponse.setHeader(clientRequest.getHeader());
		if (returnCode != null)
			clientResponse.setReturnCode(returnCode);
		Integer timeout = clientRequest.getAttributeValueAsInteger("timeout");
		if (timeout != null) {
			this.clientResponseTimeout = timeout.intValue();
			if (this.clientResponseTimeout > MAX_TIMEOUT)
				this.clientResponseTimeout = MAX_TIMEOUT;
		} else {
			// When neither the attribute nor the property gives a valid value, the timeout from an
			// earlier call, or the default, stays in place.
			if (A2A.props.getSpecProp(clientRequest.getAttributeValue("service"), "delai_retour") != null) {
				try {
					this.clientResponseTimeout = Integer.parseInt(A2A.props.getSpecProp(clientRequest.getAttributeValue("service"),
							"delai_retour"));
					if (this.clientResponseTimeout > MAX_TIMEOUT)
						this.clientResponseTimeout = MAX_TIMEOUT;
				} catch (NumberFormatException e) {
					log.error("Error parsing property delai_retour for service: "
							+ clientRequest.getAttributeValue("service"), e);
				}
			}
		}
		MQQueue putQueue = null;
		try {
			if (this.connection == null) {
				this.connection = A2A.getPool().getConnection(clientResponseTimeout);
			}
			try {
				if (A2A.getPool().isMaxHTTPSReqReached(this.connection, 10)) {
					log.debug("Max HTTPS req per connection reached : " + A2A.getPool().getHTTPSReqCount(this.connection)
								+ "/" + A2A.getPool().getMaxHTTPSReq(this.connection));
					this.connection = A2A.getPool().reCreate(this.connection);
				}
				putQueue = this.connection.accessQueue(A2A.props.getMainProp("sendResponseQueue"), putOpenOptions);
				// Update HTTPS req count
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getSendCliRspHTTPSReqInc());
				clientRequestMessageId = put(clientResponse, putQueue);
			} catch (MQException e) {
				log.error("Error accessing the queue or putting the message. MQException.reasonCode: " + e.reasonCode);
				// Re-create the connection and retry
				log.debug("Re-create the connection and retry");
				this.connection = A2A.getPool().reCreate(this.connection);
				putQueue = this.connection.accessQueue(A2A.props.getMainProp("sendResponseQueue"), putOpenOptions);
				// Update HTTPS req count
				A2A.getPool().incHTTPSReqCount(this.connection, A2A.getPool().getSendCliRspHTTPSReqInc());
				clientRequestMessageId = put(clientResponse, putQueue);
			}
		} catch (MQException e) {
			log.error("Error accessing the queue or putting the message. MQException.reasonCode: " + e.reasonCode);
			throw new A2AMQException("Error accessing the queue or putting the message");
		} catch (IOException e) {
			log.error("Error putting the message to the queue", e);
			throw new A2AMQException("Error accessing the queue or putting the message");
		} finally {
			try {
				if (putQueue != null)
					putQueue.close();
			} catch (MQException e) {
				log.warn("Error closing the queue", e);
			}
		}
	}

	/**
	 * To send a stop message to the WMQ queue and allow the permanent
	 * connections to be closed
	 */
	public void sendStopMessage() {
		// The stop message is put on the queue that getServiceRequest reads, so a waiting reader
		// receives it.
		A2AMessage a2aMessage = A2AMessage.getStopMessage();
		MQQueue putQueue = null;
		try {
			// Uses a short 1000 ms wait for a connection, and replaces any connection this
			// instance held.
			this.connection = A2A.getPool().getConnection(STOP_MESSAGE_TIMEOUT);
			putQueue = this.connection.accessQueue(A2A.props.getMainProp("getRequestQueue"), putOpenOptions);
			put(a2aMessage, putQueue);
		} catch (MQException e) {
			log.error("Error sending a stop message. MQException.reasonCode: " + e.reasonCode);
		} catch (IOException e) {
			log.error("Error sending a stop message. IOException: " + e.getMessage());
		} catch (A2AException e) {
			log.error("Error sending a stop message. A2AException: " + e.getMessage());
		} finally {
			try {
				if (putQueue != null)
					putQueue.close();
				// The connection is returned to the pool even when sending fails.
				A2A.getPool().freeConnection(this.connection);
			} catch (MQException e) {
			}
		}
	}
}
