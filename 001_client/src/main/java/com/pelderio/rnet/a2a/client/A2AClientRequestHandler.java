package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The class instantiated by A2AClientRequestListener when it reads a request
 * from the client. A new thread of this class is started for each client
 * request.
 */
public class A2AClientRequestHandler extends A2AClientHandler {

    // logging
    private Logger log = Logger.getLogger(A2AClientRequestHandler.class
            .getName());

    // the cache manager associated to this handler
    private A2ACacheManager cacheManager = null;

    /**
     * Initialize the class and its attributes.
     * 
     * @param threadGroup
     *            ThreadGroup - the thread group to include with this thread
     * @param name
     *            String - the name of the thread
     * @param inClient
     *            A2AClient - the client that has sent the request
     * @param inConnection
     *            A2AClientConnection - the connection associated to this thread
     * @param inRequest
     *            A2AMessage - the request sent by the client
     * @param inWriter
     *            BufferedWriter - the writer on the connection
     * @param inSendCRLF
     *            boolean - if a CRLF has to be sent in responses from A2A to
     *            the client
     */
    public A2AClientRequestHandler(ThreadGroup threadGroup, String name,
            A2AClient inClient, A2AClientConnection inConnection,
            A2AMessage inRequest, BufferedWriter inWriter, boolean inSendCRLF) {

        // call the parent constructor
        super(threadGroup, name);

        // set the parameter attributes
        client = inClient;
        // The writer is the listener's and is shared by all handlers of the connection; writes to
        // it are made under connection.lock.
        connection = inConnection;
        request = inRequest;
        writer = inWriter;
        // sendCRLF is a copied primitive, so later changes in the listener are not seen by this
        // handler.
        sendCRLF = inSendCRLF;

        // get the cache manager associated to this handler
        cacheManager = A2A.getCacheManager(request.getAttributeValue("service"));
    }

    /**
     * Retrieve and add the authentication data to the request arriving from the
     * client.
     * 
     * @param request
     *            A2AMessage- the A2AMessage containing the request
     * @return boolean - normal completion (true) or time out (false)
     */
    private boolean addSecurityData(A2AMessage request) {

        // sleep between two tries (in millisec)
        int sleep = 500;

        // number of milliseconds to wait inside this thread before timeout
        int timeout = A2AMQExchange.DFLT_SERVICE_RESPONSE_TIMEOUT;

        // timeout attribute of the request
        String attTimeout = request.getAttributeValue("timeout");

        // A timeout attribute on the request overrides the service's "delai_retour" property.
        if (attTimeout == null) {
            // get the timeout value for this service
            String serviceName = request.getAttributeValue("service");
            attTimeout = A2A.props.getSpecProp(serviceName, "delai_retour");
        }

        try {
            // An unparsable or null value keeps the 6000 ms default; anything above 60000 ms is
            // cut to 60000.
            timeout = Integer.parseInt(attTimeout);
            if (timeout > A2AMQExchange.MAX_TIMEOUT) {
                timeout = A2AMQExchange.MAX_TIMEOUT;
            }
        } catch (NumberFormatException e) {
            // use default value
        }

        // while timeout hasn't passed
        while (timeout > 0) {
            // check for the key and message -> if found: return
            if ((A2A.getAuthMessage() != null) && (A2A.getAuthKey() != null)) {
                // add the message (secured with the authentication key we have)
                // and the key to the header of the request arriving from the client
                request.setAttributeValue("authMessage", A2A.getAuthMessage());
                // The values are read from A2A on each check and set on the request header.
                request.setAttributeValue("authKey", A2A.getAuthKey());
                return true;
            }

            // sleep before the next try
            try {
                // Interrupts are ignored and polling goes on.
                Thread.sleep(sleep);
            } catch (InterruptedException exc) {
                // no action
            }

            // update timeout
            timeout = timeout - sleep;
        }

        log.debug("Could not get the security data in time");

        // Reached with no check at all when timeout is zero or negative; with 6000 ms the key and
        // message are checked 12 times, 500 ms apart, and with 1200 ms 3 times (at 1200, 700 and
        // 200).
        return false;
    }

    /**
     * Dump the state of the A2AClientRequestHandler. At first level is the
     * tag A2AClientRequestHandler, at second level are tags client, request
     * and response (if they exist). At third level are the tags defined in the
     * dump method of the associated classes.
     * 
     * @param writer
     *            BufferedWriter - the writer used to write the data
     * @param depth
     *            String - the string used as prefix for the data in the
     *            information server
     * @exception IOException
     *                if an error occurs during the writing of the data
     */
    public void dump(BufferedWriter writer, String depth) throws IOException {
        // top level tag
        writer.write(depth + "<A2AClientRequestHandler oid=\"" + hashCode()
                + "\">");
        // Each child dumps one tab deeper than this tag.
        writer.newLine();

        // Parts that are null are left out of the dump.
        if (client != null) {
            client.dump(writer, depth + "\t");
            writer.newLine();
        }

        if (request != null) {
            request.dump(writer, depth + "\t");
            writer.newLine();
        }

        if (response != null) {
            response.dump(writer, depth + "\t");
            writer.newLine();
        }

        writer.write(depth + "</A2AClientRequestHandler>");
    }

    /**
     * Take a request sent by the client, write it in an MQ message and send
     * the MQ message to the service. Wait for the response from the service,
     * process it and send it back to the client. This is launched as a thread
     * of A2AClientRequestListener.
     */
    public void run() {
        log.debug("Client request handler started");

        // the A2AMessage is the response sent by the service
        A2AMessage response = null;

        // the A2AMQExchange object holds and organizes all the MQ operations
        A2AMQExchange exchange = null;

        // the message in the cache if any
        File msgInCache = null;

        // The cache is consulted only when the service has a cache manager and the request asks
        // for it.
        if ((cacheManager != null) && (request.doFindInCache())) {
            // try to find the response in the cache
            log.debug("Looking for a response in the cache");
            msgInCache = cacheManager.getFileFromCache(request
                    .getAttributeValue("key"));
            if (msgInCache != null) {
                // send the message to the client
                try {
                    // Source 1 marks the message as coming from the service side.
                    response = buildA2AMessage(msgInCache, A2AMessage.SERVICE_RESPONSE);
                    log.debug("Correct response found");
                    try {
                        // update the timestamp of the response
                        response.setServiceResponseToClientHeader(request
                                .getHeader(), "0000");
                        // connection.lock serializes replies from sibling handlers sharing the
                        // writer, so two replies cannot interleave.
                        synchronized (connection.lock) {
                            writeMessageToClient(response);
                        }
                        // On the cache path the request is stored only after the reply was
                        // written, and the cache is not updated.
                        request.store(client);
                        return;
                    } catch (IOException exc) {
                        // error sending error message
                        log.error("Could not send response to the client");
                        // A failed write ends the handler without storing the request.
                        return;
                    }
                } catch (Exception exc) {
                    // A cached file that cannot be parsed falls through to sending the request to
                    // the service.
                    log
                            .error(
                                    "Error when building A2AMessage from a cached response",
                                    exc);
                }
            } else {
                log.info("No response found in the cache");
            }
        }

        // send the client request to the service or receive the response from
        // the service
        boolean send = true;

        // initialize the exchange object for sending the request
        exchange = new A2AMQExchange();

        // add the security data to the message arriving from the client
        try {
            // Security data must be present before each send, including the resend below.
            if (!addSecurityData(request)) {
                throw new A2ATimeoutException("Could not get security data in time");
            }

            // send is cleared only after this returns, so an A2AMQException is logged as a send or
            // a receive error; both give 0103.
            exchange.sendClientRequest(request);

            // get the response from the service
            send = false;
            response = exchange.getServiceResponse();
            // Return code "0901" triggers exactly one resend with fresh security data; a second
            // "0901" is passed on to the client.
            if (response.getAttributeValue("returnCode") != null
                    && (response.getAttributeValue("returnCode").compareTo("0901") == 0)) {
                log.info("Re-send the request...");
                if (!addSecurityData(request)) {
                    throw new A2ATimeoutException("Could not get security data in time");
                }
                exchange.sendClientRequest(request);
                // get the response from the service
                response = exchange.getServiceResponse();
            }

            // update the timestamp of the response
            response.setServiceResponseToClientHeader(request.getHeader(), "0000");
        } catch (A2AGetConnectionException exc) {
            // Return codes: 0101 pool or unexpected error, 0102 security-data timeout, 0103 MQ
            // error, 0105 missing footer or invalid header.
            log.error("Could not get a connection from the pool");
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            response.setReturnCode("0101");
        } catch (A2ATimeoutException exc) {
            log.error("Get time over (" + exc.getMessage() + ")");
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            response.setReturnCode("0102");
        } catch (A2AMQException exc) {
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            if (send) {
                log.error("Error sending the request", exc);
                response.setReturnCode("0103");
            } else {
                log.error("Error getting the response", exc);
                response.setReturnCode("0103");
            }
        } catch (A2ANoFooterException exc) {
            log.error("No footer", exc);
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            response.setReturnCode("0105");
        } catch (A2AInvalidHeaderException exc) {
            log.error("Invalid header", exc);
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            response.setReturnCode("0105");
        } catch (Exception exc) {
            log.error("Unknown exception", exc);
            response = new A2AMessage(A2AMessage.SERVICE_RESPONSE, request.getHeader());
            response.setReturnCode("0101");
        } finally {
            // close the exchange
            if (exchange != null) {
                // end() runs on every path, success or error.
                exchange.end();
            }
        }

        // the response must contain only the header if sent to the client for
        // security reasons
        if (!response.isCorrectResponse()) {
            // Error replies are built from the request header, which addSecurityData may have
            // given authMessage and authKey.
            response.removeAttribute("authKey");
            response.removeAttribute("routeKey");
            response.removeAttribute("authMessage");
        }

        log.debug("Send the response to the client");

        // send the response message to the client
        try {
            synchronized (connection.lock) {
                writeMessageToClient(response);
            }
        } catch (IOException exc2) {
            // error sending error message
            log.error("Could not send response to the client", exc2);
        }

        // The request is stored after the reply is sent, so a storage failure does not delay or
        // change the reply.
        try {
            log.debug("Store the request");
            request.store(client);
        } catch (IOException exc) {
            // log that it failed but continue with the cache if needed
            log.error("Could not store the request", exc);
        }

        // common code: update the cache if needed
        // (the cache is updated even if storing the request has failed)
        if (response.isCorrectResponse() && cacheManager != null) {
            log.debug("Replace the old response if found");
            // Only correct responses enter the cache; the error replies built above never do.
            cacheManager.updateCache(response, client);
        }
    }
}
