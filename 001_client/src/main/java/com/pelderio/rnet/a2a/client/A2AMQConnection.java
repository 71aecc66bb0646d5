package com.pelderio.rnet.a2a.client;

import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class is used to create a connection to a WebSphere MQ server.
 */
public class A2AMQConnection {
  // Queue manager connection
  private MQQueueManager conn = null;
  /**
   * The queue manager's toString() value, captured when the connection is opened.
   */
  private String connID = null;

  // Connection attributes
  private int index;
  private String queue = null;
  private int maxHTTPSReq;
  private int HTTPSReqCounter = 0;

  // Connection status
  private int status;
  /**
   * Lifecycle: openConnection sets AVAILABLE, checkout sets BUSY, free sets AVAILABLE, close sets
   * CLOSED. No method checks the current state before changing it.
   */
  private static final int NEW = 0;
  private static final int AVAILABLE = 1;
  private static final int BUSY = 2;
  private static final int CLOSED = 3;

  // Connection timer
  private Date creationDate = null;
  private Date checkoutDate = null;
  private Date releaseDate = null;
  private boolean isStartupConnection = false;

  private static Logger log = Logger.getLogger(A2AMQConnection.class.getName());

  /**
   * Constructor: store attributes and set status to NEW
   */
  public A2AMQConnection(int index, String queue, int maxHTTPSReq) {
    this.index = index;
    this.queue = queue;
    this.maxHTTPSReq = maxHTTPSReq;
    this.status = NEW;
    log.info("A2AMQConnection object with index " + index + " created");
  }

  /**
   * Constructor for a permanent connection: store attributes and set status to NEW
   */
  public A2AMQConnection(String queue, int maxHTTPSReq) {
    // Index -2 marks the permanent connection in logs and dumps; pooled connections take their
    // index from the caller.
    this.index = -2;
    this.queue = queue;
    this.maxHTTPSReq = maxHTTPSReq;
    this.status = NEW;
    log.info("Permanent connection created");
  }

  /**
   * Checkout the MQ connection: remove it from the pool and set status to BUSY
   */
  public MQQueueManager checkout() {
    // Does not check status, and returns null if openConnection never succeeded.
    status = BUSY;
    checkoutDate = new java.util.Date();
    log.debug("MQ connection " + index + " retrieved from the pool");
    return conn;
  }

  /**
   * Close the MQ connection: set status to CLOSED
   */
  public void close() throws MQException {
    if (conn != null) {
      // If disconnect throws, status, counter and map entry stay unchanged. The conn field is
      // never cleared, so getConnection still returns the disconnected manager.
      conn.disconnect();
      // Only an opened connection becomes CLOSED; one that was never opened stays NEW.
      status = CLOSED;

      // Reset counter
      HTTPSReqCounter = 0;
      log.info("Connection " + index + " closed");

      // Remove entry from the static map containing the references between
      // a A2AMQConnection object and its corresponding MQQueueManager object
      A2AConnectionPool.a2aConnFromQmgrs.remove(conn);
    } else
      log.debug("Connection " + index + " is null");
  }

  /**
   * A2AMQConnection object dump
   * 
   * @throws IOException
   */
  public void dump(BufferedWriter bw, String prefix) throws IOException {
    bw.write(prefix + "<A2AMQConnection>");
    bw.newLine();
    if (conn != null) {
      // The hash code serves as an object identity in the dump.
      bw.write(prefix + "\t<conn oid=\"" + conn.hashCode() + "\"/>");
      bw.newLine();
    }
    bw.write(prefix + "\t<index>" + index + "</index>");
    bw.newLine();
    bw.write(prefix + "\t<isStartupConnection>" + isStartupConnection() + "</isStartupConnection>");
    bw.newLine();
    bw.write(prefix + "\t<status>" + status + "</status>");
    bw.newLine();
    bw.write(prefix + "\t<creationDate>" + creationDate + "</creationDate>");
    bw.newLine();
    bw.write(prefix + "\t<checkoutDate>" + checkoutDate + "</checkoutDate>");
    bw.newLine();
    bw.write(prefix + "\t<releaseDate>" + releaseDate + "</releaseDate>");
    bw.newLine();
    bw.write(prefix + "</A2AMQConnection>");
  }

  /**
   * Free the MQ connection: set the status to AVAILABLE
   */
  public void free() {
    status = AVAILABLE;
    releaseDate = new java.util.Date();
    log.debug("MQ connection " + index + " freed");
  }

  /**
   * Check the MQ connection checkout time
   */
  public long getCheckoutTime() {
    // -1 means not checked out; otherwise the value is milliseconds since checkout.
    if (status == BUSY) {
      Date now = new java.util.Date();
      return now.getTime() - checkoutDate.getTime();
    }

    // If the status is not busy, return -1
    else
      return -1;
  }

  /**
   * Return the MQ connection object
   */
  public MQQueueManager getConnection() {
    return conn;
  }

  /**
   * getConnectionID
   */
  public String getConnectionID() {
    return connID;
  }

  /**
   * Check the MQ connection idle time
   */
  public long getIdleTime() {
    // Set at open, releaseDate lets a connection that was never checked out age as idle.
    if (status == AVAILABLE && releaseDate != null) {
      Date now = new java.util.Date();
      return now.getTime() - releaseDate.getTime();
    }

    // If the status is not free, return -1
    else
      return -1;
  }

  /**
   * getIndex
   */
  public int getIndex() {
    return index;
  }

  /**
   * Check if the MQ connection is available for checkout in the pool
   */
  public boolean isAvailable() {
    if (status == AVAILABLE)
      return true;
    else
      return false;
  }

  /**
   * Check if the MQ connection is checkout in the pool
   */
  public boolean isBusy() {
    if (status == BUSY)
      return true;
    else
      return false;
  }

  /**
   * Check if the MQ connection is closed
   */
  public boolean isClosed() {
    if (status == CLOSED)
      return true;
    else
      return false;
  }

  /**
   * Check if the MQ connection idle time has expired
   */
  public boolean isExpired(int startupTimer, int addedTimer) {
    // Timers are in seconds and idle time is in milliseconds, e.g. 30 becomes 30000. Idle time is
    // -1 unless AVAILABLE, so only available connections expire; timers above 2147483 overflow
    // int.
    if (isStartupConnection && getIdleTime() > startupTimer * 1000)
      return true;
    else if (!isStartupConnection && getIdleTime() > addedTimer * 1000)
      return true;
    else
      return false;
  }

  /**
   * Check if the MQ connection has been created and if it is available
   */
  public boolean isNew() {
    if (status == NEW)
      return true;
    else
      return false;
  }

  /**
   * isStartupConnection
   */
  public boolean isStartupConnection() {
    return isStartupConnection;
  }

  /**
   * Instantiate a new MQQueueManager object, connect to the default queue manager and set the status to AVAILABLE
   */
  public void openConnection() throws MQException {
    log.info("Opening MQ connection " + index + "...");

    creationDate = new java.util.Date();
    releaseDate = new java.util.Date();

    // Create a connection for the default queue manager defined on the server
    conn = new MQQueueManager(null);
    // Reached only if the queue manager constructor succeeded. On MQException the status is
    // unchanged, but both dates are already reset.
    connID = conn.toString();
    status = AVAILABLE;

    // Initialize the counter to 5 request
    HTTPSReqCounter = 5;

    // Create an entry in the static map containing the references between
    // a A2AMQConnection object and its corresponding MQQueueManager object
    A2AConnectionPool.a2aConnFromQmgrs.put(conn, this);

    log.info("Connection " + index + " opened");
  }

  /**
   * setStartupConnection
   */
  public void setStartupConnection() {
    this.isStartupConnection = true;
  }

  /**
   * Returns a boolean indicating whether the maximum number of HTTPS requests has been reached on a determined MQQueueManager object
   * 
   * @param nbHTTPSReqs
   *          the number of HTTPS requests to transfer
   * @return <b>true</b> if the maximum number of HTTPS requests has been reached, <b>false</b> otherwise
   */
  public boolean isMaxHTTPSReqReached(int nbHTTPSReqs) {
    // Strict comparison, e.g. with counter 5 and max 10: adding 4 gives 9, not reached; adding 5
    // gives 10, reached.
    if (HTTPSReqCounter + nbHTTPSReqs < maxHTTPSReq)
      return false;
    else
      return true;
  }

  /**
   * getHTTPSReqCount
   */
  public int getHTTPSReqCount() {
    return HTTPSReqCounter;
  }

  /**
   * Increments the number of HTTPS requests associated to a determined MQQueueManager object
   * 
   * @param nbHTTPSReqs
   *          The amount of HTTPS requests to increment
   */
  public void incHTTPSReqCount(int nbHTTPSReqs) {
    // No bound check here; callers must test isMaxHTTPSReqReached first.
    HTTPSReqCounter += nbHTTPSReqs;
  }

  /**
   * getMaxHTTPSReq
   */
  public int getMaxHTTPSReq() {
    return maxHTTPSReq;
  }

  /**
   * display
   */
  public String display() {
    // Pipe-separated with a fixed field order; status prints as its numeric code.
    return checkoutDate + "|" + conn + "|" + connID + "|" + index + "|" + creationDate + "|" + HTTPSReqCounter + "|" + isStartupConnection + "|" + maxHTTPSReq + "|" + queue + "|" + releaseDate + "|"
        + status;
  }

}
