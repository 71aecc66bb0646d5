package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * Create the A2AClientConnection object for this connection. It reads an A2A
 * message sent by the client. If the message sent by the client is an A2A
 * message for a service, it creates a new thread of A2AClientRequestHandler to
 * process it and waits for the next message sent by the client. If the message
 * is an identification message, it acknowledges it and starts the Service
 * Request Listener if needed. On errors, sends the error message to the client
 * and closes the connection.
 */
public class A2AClientRequestListener extends A2AClientHandler {

    private Logger log = Logger.getLogger(A2AClientRequestListener.class.getName());

    // the connection from the client
    private Socket socket = null;

    // lock guarding the start of A2A's Service Request Listener
    private static Object srlLock = new Object();
    // A2A's Service Request Listener flag
    private static boolean isSrlStarted = false;

    // the ThreadGroup that will contain the A2AClientRequestHandler threads
    private ThreadGroup reqHndlrGrp = null;

    /**
     * Initialize the class and the attributes of the connection.
     * 
     * @param threadGroup ThreadGroup - the thread group to include with this
     * thread
     * @param name String - the name of the thread
     * @param inSocket Socket - the socket connection from the client
     */
    public A2AClientRequestListener(ThreadGroup threadGroup, String name, Socket inSocket) {
        // call the constructor of A2AClientHandler
        super(threadGroup, name);

        // set the socket
        socket = inSocket;

        // One group per connection lets dump list only this connection's handlers.
        reqHndlrGrp = new ThreadGroup("Grp-" + name);
    }

    /**
     * Dump the state of the A2AClientRequestListener. At first level is the
     * tag A2AClientRequestListener. At second level are the tags threadName,
     * connection and A2AClientRequestHandler. At third level are the tags
     * host and port for the connection and the tags defined in the method
     * dump of A2AClientRequestHandler.
     * 
     * @param writer BufferedWriter - the writer used to write the data
     * @param depth String - the string used as prefix for the data in the
     * information server
     * @exception IOException if an error occurs during the writing of the data
     */
    public void dump(BufferedWriter writer, String depth) throws IOException {
        Thread[] listOfThreads = null;

        // top level tag
        writer.write(depth + "<A2AClientRequestListener oid=\"" + hashCode() + "\">");
        writer.newLine();

        writer.write(depth + "\t<threadName>" + getName() + "</threadName>");
        writer.newLine();

        // tag for the tag connection containing the host and the port of the
        // client
        writer.write(depth + "\t<connection oid=\"" + socket.hashCode() + "\">");
        writer.newLine();
        // InetAddress.toString gives "hostname/address", with the hostname part possibly empty.
        writer.write(depth + "\t<host>" + socket.getInetAddress()
                + "</host>");
        writer.newLine();
        writer.write(depth + "\t<port>" + socket.getPort() + "</port>");
        writer.newLine();
        writer.write(depth + "\t</connection>");
        writer.newLine();

        A2AClientRequestHandler crh;
        // activeCount is only an estimate, so ten extra slots absorb handlers started meanwhile;
        // enumerate drops threads beyond the array and gives the number it filled.
        listOfThreads = new Thread[reqHndlrGrp.activeCount() + 10];
        int count = reqHndlrGrp.enumerate(listOfThreads);

        for (int i = 0; i < count; i++) {
            // The group is private to this listener, which starts only A2AClientRequestHandler
            // threads in it.
            crh = (A2AClientRequestHandler) listOfThreads[i];
            crh.dump(writer, depth + "\t");
            writer.newLine();
        }

        writer.write(depth + "</A2AClientRequestListener>");
    }

    /**
     * Continuously read messages sent by the client and start an instance of
     * A2AClientRequestHandler for each client message. Manage the connection
     * with the client.
     */
    public void run() {
        log.debug("Client request listener started");

        log.info("Check the host name");

        // get the host making the request from its IP
        InetAddress inetAddress = socket.getInetAddress();
        
        // isAuthorizedHost returns the charset name for the host, or null when it may not connect;
        // the same charset is used for reading and writing.
        String encoding = null;
        // check if this client is authorized
        if ((encoding = A2A.isAuthorizedHost(inetAddress)) == null) {
            log.warn("Host " + inetAddress + " is not authorized to connect, the connection will be closed");
            // end the connection with the client
            try {
                socket.close();
            } catch (IOException e) {
                log.debug("Error closing the client connection");
            }
            // An unauthorized host gets no reply; the socket is just closed.
            return;
        }
        log.info("Host " + inetAddress + " is connected, encoding: " + encoding);
        
        // application name
        String applicationName = null;
        String dealerId = null;

        // reader and writer are the parent's fields, used by readA2AMessage and
        // writeMessageToClient.
        try {
            // initialize the BufferedReader on the input stream
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), encoding));

            // initialize the BufferedWriter
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), encoding));

            // we are waiting for the client messages

            // read the message from the client
            log.debug("Waiting for client input");
            // Source 0 marks client data; this first message decides whether the connection
            // carries an identification or service requests.
            request = readA2AMessage(A2AMessage.CLIENT_REQUEST);
            if (request == null) {
                // End of stream before any complete message is handled as a closed connection: the
                // socket is closed without an error reply.
                throw new java.net.SocketException("The client has nothing more to send");
            }
            applicationName = request.getAttributeValue("application");
            // The client is looked up by address and application name together.
            client = A2A.getClient(inetAddress, applicationName);

            if (client == null) {
                // the client is not defined
                throw new A2AIdentificationException("Client " + inetAddress + "|" + applicationName + " not found");
            }
            // else:
            // the client has been recognized from its host and application:
            // check its dealerId
            dealerId = request.getAttributeValue("dealerId");
            // dealerId is required for every application type, but is compared with the client's
            // only when the type is not 0.
            if (dealerId == null) {
                throw new A2AInvalidHeaderException("The dealerId attribute is missing");
            }
            // check only if application type is not 0
            if (A2A.getApplicationType(applicationName) != A2A.MUTUALIZED && dealerId.compareTo(client.getDealerId()) != 0) {
                // dealerId is not defined
                throw new A2AIdentificationException("Invalid dealerId attribute: " + dealerId);
            }

            // check if it is a protocol process message or a standard request ?
            if (!request.isIdentificationMessage()) {

                // A service must be named and have a "type" property to be accepted.
                String serviceName = request.getAttributeValue("service");
                if (serviceName == null) {
                    throw new A2AInvalidHeaderException("The service attribute is missing");
                }

                // the service must be defined in the properties
                if (A2A.props.getSpecProp(serviceName, "type") == null) {
                    // the service is not authorized
                    throw new A2AInvalidHeaderException("Service " + serviceName
                            + " is not authorized");
                }
                // else:
                // the service requested by the client is defined

                // initialize the A2AClientConnection object for this connection
                connection = new A2AClientConnection(socket, client, A2AClientConnection.UP);
                // associate the connection with the client
                client.addConnection(connection);

                // manage the first client message
                log.debug("A correct request has been sent by client : "
                        + client.getNetName() + "|"
                        + request.getAttributeValue("application") + "|"
                        + request.getAttributeValue("service"));
					
                // create a client handler to manage the request
                // the name of the thread is the name of the thread following
                // the hyphen
                String reqHndlrName = this.getName() + "-" + 1;
                // All handlers get the same writer and the sendCRLF value read from the client so
                // far.
                A2AClientRequestHandler requestHandler = new A2AClientRequestHandler(reqHndlrGrp, reqHndlrName, client, connection, request, writer, sendCRLF);
                // Handlers run concurrently, so replies may reach the client in a different order
                // than the requests.
                requestHandler.start();

                // request counter
                int requestCount = 2;

                // manage the following client messages
                log.debug("Waiting for client input");
                // The loop ends only at end of stream; exceptions from readA2AMessage go to the
                // catches below.
                while (true) {
                    request = readA2AMessage(A2AMessage.CLIENT_REQUEST);
                    if (request == null) {
                        break;
                    }
                    // Handler threads are named "<listener>-1", "<listener>-2" and so on; the
                    // first was -1, so the count starts at 2.
                    String reqHndlrThreadName = this.getName() + "-" + requestCount;
                    log.debug("A correct request has been sent by client : "
                            + client.getNetName() + "|"
                            + request.getAttributeValue("application") + "|"
                            + request.getAttributeValue("service"));

                    // create a client handler to manage the request
                    // the name of the thread is the name of the thread
                    // following
                    // the hyphen

                    requestHandler = new A2AClientRequestHandler(reqHndlrGrp, reqHndlrThreadName, 
                            client, connection, request, writer, sendCRLF);
                    requestHandler.start();

                    // increment the request count
                    requestCount++;
                }

                // close the socket once the handlers have sent their replies
                log.debug("The client has nothing more to send");
                Thread[] handlers = new Thread[reqHndlrGrp.activeCount()];
                for (int i = reqHndlrGrp.enumerate(handlers) - 1; i >= 0; i--) {
                    handlers[i].join();
                }
                try {
                    log.debug("Close the socket");
                    socket.close();
                } catch (IOException exc2) {

                    log.error("Error closing client connection", exc2);
                    return;
                }
            } else {
                // client sent an identification message
                log.info("Client " + inetAddress + "|" + applicationName + " sent an identification message");
                // Sent without connection.lock because no handler exists on this connection.
                A2AMessage identResponse = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
                identResponse.setReturnCode("0000");
                // send the acknowledgement to the client
                writeMessageToClient(identResponse);

                // initialize the A2AClientConnection object for this connection
                connection = new A2AClientConnection(socket, client, A2AClientConnection.DOWN);
                // Connection type 1 marks an identification connection; this thread then ends and
                // leaves the socket open, registered with the client.
                client.addConnection(connection);

                // start the Service Request Listener if needed
                synchronized (srlLock) {
                    // srlLock and isSrlStarted are static, so across all listeners the permanent
                    // connection is initialized and the Service Request Listener started at most
                    // once, in this order.
                    if (!isSrlStarted && !A2A.getPool().isPermanentConnectionInitialized()) {
						A2A.processSecurityProtocol(A2ASecurityProtocols.ROUTE, true);
						log.info("First identification message Launching Service Request Listener...");
						// A2A initializes the permanent connection and keeps the listener, so -stop stops
						// and joins it and -status dumps it.
						A2A.startServiceRequestListener();
						// Set only after every step succeeded; if one throws, the flag stays false
						// and a later identification message can try again.
						isSrlStarted = true;
					}
				}
			} // if identification message
		} catch (A2AException exc) {
			// an invalid header or a non-existent client
			if (exc instanceof A2AInvalidHeaderException) {
				// 0105 for a bad header is built without the request header; 0201 for an unknown
				// client or dealerId carries the request header.
				log.warn("The header is not valid", exc);
				response = new A2AMessage(A2AMessage.SERVICE_RESPONSE);
				response
						.setReturnCode(
								"0105");
			} else {
				log.warn("Client: " + applicationName + "|" + dealerId
						+ " not defined", exc);
				response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
				response
						.setReturnCode(
								"0201");
			}

			// the response must contain only the header if sent to the client
			// for
			// security reasons
			if (!response.isCorrectResponse()) {
				response.removeAttribute("authKey");
				response.removeAttribute("routeKey");
				response.removeAttribute("authMessage");
			}
			// send the error message to the client
			try {
				writeMessageToClient(response);
			} catch (IOException exc2) {

				log.error("Error sending an error message to the client", exc2);
			}
			// close the socket
			try {
				log.debug("Close the socket");
				socket.close();
			} catch (IOException exc2) {

				log.error("Error closing client connection", exc2);
			}
		} catch (java.net.SocketException except) {
			// Also reached when the client closes before sending a first complete message.
			log.info("The connection may have been closed by the client");

			try {
				// close the socket
				log.debug("Close the socket");
				socket.close();
			} catch (IOException exc) {

				log.error("Error closing client connection", exc);
			}
		} catch (Exception exc) {
			// Any other failure closes the socket without replying.
			log.error("Unexpected error", exc);
			try {
				
				// an other error occurred.
				// close the socket
				log.debug("Close the socket");
				socket.close();
			} catch (IOException exc2) {
				
				log.error("Error closing client connection", exc2);
			}
		}
	}
}
