/*
 * Forwards a central-system request to the client over one of its pooled sockets, waits for the
 * reply and, for services of type "3", stores that reply (or an error response) and sends it back
 * through an MQ exchange. Probe, info and notification services go to a separate internal handler
 * thread instead. The wait budget comes from the request's timeout attribute, then the service's
 * delai_retour property, then 2000 ms. The request, client, writer, reader and response fields are
 * inherited and shared with writeMessageToClient and readA2AMessage.
 */
package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * This class is charge of transfering an order to a client, receiving the response and send it back to the server
 */
public class A2AServiceRequestHandler extends A2AClientHandler {

	 /** Logger */
    private Logger log = null;

    /** Client connection loop time */
    private int loopTime = 100;

	/**
	 * Constructor
	 *
	 * @param group the thread group to which this thread belongs
	 * @param name the name of the new thread
	 * @param request the request to transfer to the client
	 */
	public A2AServiceRequestHandler (ThreadGroup group, String name, A2AMessage request) {
		super (group, name);
		log = Logger.getLogger (A2AServiceRequestHandler.class.getName ());
		this.request = request;
	}
	
	public void run () {
		Socket socket = null;
		String errorCode = null;
		
		String serviceName = request.getAttributeValue ("service");
		
		if (serviceName == null) {
			log.error ("The service attribute of the request is missing");
			return;
		}
			
		String probeName = A2A.props.getMainProp("probeService");
		String infoName = A2A.props.getMainProp("infoService");
		String notifName = A2A.props.getMainProp("notifService");
			
		// Service names match these configured names without regard to case.
		if (serviceName.equalsIgnoreCase (probeName) ||
				serviceName.equalsIgnoreCase (infoName) ||
				serviceName.equalsIgnoreCase (notifName)) {
				
			A2AInternalServiceRequestHandler arh = new A2AInternalServiceRequestHandler (
						null, getName (), request);
				
			arh.start ();
		}
		
		else {
						
			// Delay before considering that a response has not been received from the client
			String delaiRetour = null;
			int maxTime = 2000;
			
			try {
								
				client = A2A.getRecipient (request);
				
				boolean socketFound = false;
	
				Integer t = request.getAttributeValueAsInteger ("timeout");
							
				if (t != null) {
					maxTime = t;
				}
				
				else {
					// Only requests without a timeout attribute must name a service with a
					// configured type; otherwise the request is dropped without a response.
					String type = A2A.props.getSpecProp(serviceName, "type");
					if (type == null){
						log.error ("The service attribute of the request is not authorized: " + serviceName);
						return;
					}
					log.debug("central service requester : " + serviceName);
					
					delaiRetour = A2A.props.getSpecProp(serviceName, "delai_retour");
						
					if (delaiRetour != null) {
						try {
							maxTime = Integer.parseInt (delaiRetour);
						}
							
						catch (NumberFormatException e) {
							log.error ("The timeout has an invalid format", e);
						}
					}
				}
				
				
				try {
					// A failed store is only logged; the request is still sent.
					request.store (client);
				}
				catch (IOException e) {
					log.error ("Error storing the request", e);
				}
				
				
				// The budget shrinks only while no connection is free, so 2000 ms gives at most 20
				// waits of 100 ms. A dead socket does not use up budget, so the next connection is
				// tried at once.
				while (maxTime > 0) {
					
					socket = client.getConnection ();
					
					// No connection available yet, wait and retry
					if (socket == null) {					
						try {
							this.sleep (loopTime);
							maxTime -= loopTime;
							
						}	catch (InterruptedException e) {/*ignored*/}
					}
					
					// Connection available
					else {
						
						socketFound = true;
						
						try {
							
							writer = new BufferedWriter (new OutputStreamWriter (socket.getOutputStream (),
									client.getCharset ()));
							
							writeMessageToClient (request);
							
							// Services of any other type are fire-and-forget: nothing is read, and
							// the finally block still releases the socket.
							if( !"3".equals(A2A.props.getSpecProp(request.getAttributeValue("service"), "type"))) return;
							
							request.getHeader().setAttributeValue("userId", A2A.getUserId());
							
							reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
									client.getCharset ()));
							
							// The read timeout is whatever budget is left, so a slow client raises
							// SocketTimeoutException and gets code 0301.
							socket.setSoTimeout (maxTime);
							
							response = readA2AMessage (A2AMessage.CLIENT_RESPONSE);
							
							errorCode = "0000";
							
							if (response == null) {
								throw new SocketException ("The connection must have been close by the client");
							}
							
							// Restore blocking reads before the socket goes back to the pool.
							socket.setSoTimeout (0);
							
							break;
						}
						
						catch (SocketException e) {
							log.info ("Invalid connection, it will be cleaned and the request will be re-posted");
							
							client.removeConnection (socket);
							socket = null;
							socketFound = false;
						}
					}
				}
				
				// Reached without a socket only when the budget ran out.
				if (!socketFound) {
					throw new IOException ("Could not get a connection with the client");
				}
			}
			
			catch (A2ARecipientException e) {
				errorCode = "0401";
			}
			
			catch (SocketTimeoutException e) {
				log.info ("The client did not respond in time");
				log.info ("Close the socket not to have unsynchronized flows");
				
				// The socket may still carry a late reply, so it is dropped rather than reused.
				client.removeConnection (socket);
				errorCode = "0301";
			}
				
			catch (A2AInvalidHeaderException e) {
				log.error ("The client sent a response with an invalid header", e);
				errorCode = "0304";
			}
				
			catch (IOException e) {
				log.error ("An error occurred sending the request to the client", e);
				errorCode = "0303";
			}
				
			finally {
					
				// Release the connection
				if (socket != null) {
					client.freeConnection (socket);
				}
				
				// Build an error response if no response was received
				if (response == null) {
					// errorCode tells the failure: 0401 no recipient, 0301 timeout, 0304 bad
					// header, 0303 other I/O error, 0000 when a reply arrived.
					response = A2AMessage.getClientErrorResponse (request, errorCode);
				}
			}
				
			// Only type "3" services report back to the server; the response echoes the request's
			// service name.
			if("3".equals(A2A.props.getSpecProp(serviceName, "type"))){
				
				response.setAttributeValue("service", request.getAttributeValue("service")); //echo service
				
				// No recipient (0401) leaves no client to name the stored file after.
				if (client != null) try {
					response.store (client);
				}
				catch (IOException e) {
					log.error ("Error storing the response", e);
				}
				
				A2AMQExchange exchange = new A2AMQExchange ();
				
				try {
					exchange.sendClientResponse (request, response, errorCode);
				}
				catch (Exception e) {
					log.error("Error sending the client response to the server", e);
				}
				finally {
					// The exchange is ended even when sending fails.
					exchange.end ();
				}
			}

		}
	}
}
