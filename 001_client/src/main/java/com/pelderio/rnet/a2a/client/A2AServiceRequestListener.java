package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class is charge of listening to service request sent by the central system
 */
public class A2AServiceRequestListener extends Thread {
	
	/** Logger */
	private Logger log = null;
	
	
	/**
	 * Constructor.
	 *
	 * @param group the thread group to which this thread belongs
	 * @param name the name of the new thread
	 */
	public A2AServiceRequestListener (ThreadGroup group, String name) {
		super (group, name);		
		log = Logger.getLogger (A2AServiceRequestListener.class.getName ());
	}
	
	
	/**
	 * Get a XML description of the object
	 *
	 * @param writer a buffered writer used to write the XML stream
	 * @param prefix prefix used to properly indent the XML code
	 *
	 * @throw IOException if the description could not be written
	 */
	public void dump (BufferedWriter writer, String prefix) throws IOException {
		writer.write (prefix + "<A2AServiceRequestListener oid=\"" + hashCode () + "\">");
		writer.newLine ();

		writer.write (prefix + "\t<threadName>" + getName () + "</threadName>");
		writer.newLine ();

		writer.write (prefix + "</A2AServiceRequestListener>");
	}
	
	
	/**
	 * The method contain in the main loop. This loop is charge of listening to the MQ to execute service 
	 * requests on the client.
	 *  <ul>
	 *  	<li>Listen to the MQ</li>
	 *  	<li>Get the service request from the message</li>
	 *  	<li>Launch a A2AServiceRequestHandler to transfer the request to the client</li>
	 *  </ul>
	 *  On error other than an invalid header it will build a response using the information available. 
	 */
	public void run () {
				
		// One exchange object serves every iteration of the loop.
		A2AMQExchange exchange = new A2AMQExchange ();
		
		A2AMessage request = null;
		// Incremented before naming the handler, so handler threads are named "-1", "-2" and so
		// on.
		int i = 0;

		log.debug ("Waiting for an incoming message");
		
		while (!A2A.stopService ()) {
			
			try {

				log.debug ("Listening to a service request");
				request = exchange.getServiceRequest ();

				if (request != null) {

					log.debug ("Message received");

					// Transfer the request to the client
					if (!request.isStopMessage ()) {
						
						// The logged number starts at 0 while the thread name starts at 1.
						log.info ("Message " + i + " received");
						i++;

						A2AServiceRequestHandler arh = new A2AServiceRequestHandler (
									null, getName () + "-" + i, request);

						arh.start ();
					}

					// If the message is a stop message, the thread will
					// end unless the service is being stopped
					else {
						log.info ("Received a stop message");
							
						// When the service is stopping, the while condition ends the loop anyway.
						if (!A2A.stopService ()) {
							log.info ("End the thread");
							return;
						}
					}
				}
			}

			// If an error occurred, send an error response to the server
			catch (A2AException e) {
					
				String errorCode = null;
											
				// Only a missing footer gets an error code; other A2AExceptions send an error
				// response with a null code.
				if (e instanceof A2ANoFooterException) {
					errorCode = "0302";
				}
				
				else if (e instanceof A2AInvalidHeaderException) {
					log.error ("Received an invalid service request", e);
					// No response is sent for an invalid header, since the request cannot be
					// identified.
					continue;
				}
				
				log.warn ("Received an invalid service request", e);
				
				// request still holds the last message assigned, or null if none was received yet.
				A2AMessage errorResponse = A2AMessage.getClientErrorResponse (request, errorCode);
				
				try {
					log.debug ("Send an error message to the server");
					exchange.sendClientResponse (request, errorResponse, errorCode);
				}
				
				catch (Exception e1) {
					log.error ("Error sending an error response the the server", e1);
				}
				
				finally {
					
					exchange.end ();
				}
			}
		}
	}
	
	
	/**
	 * Stop the thread by interrupting it and sending a stop message to the request listener
	 */
	public void stopRunning () {
		// The stop message gives the loop in run a message to read, so it reaches the stop check.
		this.interrupt ();

		A2AMQExchange exchange = new A2AMQExchange ();
		
		try {
			log.debug ("Send a stop message to the request listener");
			exchange.sendStopMessage ();
			log.debug ("Stop message sent");
		}
		
		catch (Exception e) {
			log.error ("Error sending a stop message", e);
		}
		
		finally {
			
			exchange.end ();
		}		
	}
	
}
