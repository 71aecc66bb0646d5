package com.pelderio.rnet.a2a.client;

import org.apache.log4j.Logger;

/**
 * Handles one incoming request on its own thread within the given group.
 */
public class A2AInternalServiceRequestHandler extends Thread {
  private Logger log = Logger.getLogger(A2AInternalServiceRequestHandler.class.getName());
  private A2AMessage request = null;

  public A2AInternalServiceRequestHandler(ThreadGroup threadGroup, String threadName, A2AMessage request) {
    super(threadGroup, threadName);
    this.request = request;
  }

  /**
   * A service name matching none of the three configured names is ignored without reply or log.
   */
  public void run() {
    String currentService = null;

    // Get the name of the three service types
    String probeServiceName = A2A.props.getMainProp("probeService");
    // If a property is missing, equalsIgnoreCase(null) is false, so that branch is never taken.
    String infoServiceName = A2A.props.getMainProp("infoService");
    String notifServiceName = A2A.props.getMainProp("notifService");

    // Get the service name of the current request
    currentService = request.getAttributeValue("service");

    A2AMessage mqMessage = new A2AMessage(A2AMessage.CLIENT_RESPONSE);
    A2AMQExchange mqExchange = null;

    // If the service is probeService
    if (currentService.equalsIgnoreCase(probeServiceName)) {
      // Process the Probe service
      log.info("Probe request received");

      // The reply reuses the request's header, so the userId set below changes that shared header
      // object.
      mqMessage.setHeader(request.getHeader());

      // Set the user id of the client
      mqMessage.getHeader().setAttributeValue("userId", A2A.getUserId());

      // Create an mqExchange so an acknowledgement can be sent to the probe service
      log.debug("Send an acknowledgement to the probe service");

      // end() in finally releases the exchange even when sending fails; failures are only logged,
      // never retried.
      try {
        mqExchange = new A2AMQExchange();
        mqExchange.sendClientResponse(request, mqMessage, "0000");
      } catch (Exception ex) {
        log.error("Error sending a probe response to the server", ex);
      } finally {
        // Close the current connection
        if (mqExchange != null)
          mqExchange.end();
      }
    }

    // If the service is infoService
    else if (currentService.equalsIgnoreCase(infoServiceName)) {
      log.info("Info request received");
      // The response is built before the try, so an exception here is not caught and ends the
      // thread without a reply.
      A2AInfoService infoService = new A2AInfoService(request);
      A2AMessage infoMQMessage = infoService.getResponse();

      // Set the user id of the client
      infoMQMessage.getHeader().setAttributeValue("userId", A2A.getUserId());

      // Create an mqExchange so the answer can be sent to the info service
      log.debug("Send informations to the info service");

      try {
        mqExchange = new A2AMQExchange();
        mqExchange.sendClientResponse(request, infoMQMessage, "0000");
      } catch (Exception ex) {
        log.error("Error sending an info service response to the server", ex);
      } finally {
        // Close the current connection
        if (mqExchange != null)
          mqExchange.end();
      }
    }

    // If the service is notifService
    else if (currentService.equalsIgnoreCase(notifServiceName)) {
      log.info("notif request received");

      log.debug("Reprocess route protocol...");
      // Notification requests get no reply; they only rerun the security protocol.
      A2A.processSecurityProtocol(A2ASecurityProtocols.ROUTE, true);
    }
  }
}
