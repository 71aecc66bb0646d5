/*
 * Keeps a fixed-size pool of IBM MQ queue-manager connections, plus an optional separate permanent
 * connection, and runs a background watcher thread that opens, expires and recycles them. The
 * constructor fills the pool and starts the watcher. Callers then take a queue manager with
 * getConnection and hand it back with freeConnection. They may also reCreate it or read and bump
 * its HTTPS request counters; these last calls find the connection through the static
 * a2aConnFromQmgrs map, keyed by queue manager. State of each connection is guarded by
 * synchronizing on that A2AMQConnection, and destroy stops the watcher before closing anything.
 */
package com.pelderio.rnet.a2a.client;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class A2AConnectionPool implements Runnable {

    private static Logger              log                  = Logger.getLogger(A2AConnectionPool.class.getName());

    /**
     * Status value that makes initialization create the permanent connection and makes the watcher
     * open it at start; any other status leaves it null until initPermanentConnection is called.
     */
    public static int                  PERMANENT_CONNECTION_STATUS_TO_OPEN = 1;

    /**
     * Number of leading pool slots, indices 0 to minConns-1, that are flagged as startup
     * connections and opened by the watcher when it starts; it must not exceed the pool size,
     * since run reads exactly those slots.
     */
    private int                        minConns;

    /**
     * Both idle timeouts are passed together to each connection's isExpired check in the watcher
     * loop; only connections that are available at that moment are tested.
     */
    private int                        startupConnIdleTimeout;

    private int                        addedConnIdleTimeout;

    /**
     * Seconds a connection may stay checked out before the watcher closes and reopens it; it is
     * multiplied by 1000 before comparing with getCheckoutTime, so 30 means 30000 ms.
     */
    private int                        checkedoutTimeout;

    /**
     * Pause in milliseconds between watcher scans, handed to Thread.sleep.
     */
    private int                        connWatcherSleepingTime;

    /**
     * Pause in milliseconds between scans in getConnection, also added to its elapsed-time
     * counter.
     */
    private int                        connRequestInterval;

    private Thread                     connWatcher;

    /**
     * Pool slots, filled once during initialization with max entries; this class never adds or
     * removes slots afterwards, so indices stay stable.
     */
    private Vector<A2AMQConnection>     connections          = null;

    private A2AMQConnection            permanentConnection  = null;

    private int                        permanentConnectionStatus;

    /**
     * Request limits given at creation, the Up value to every pooled connection and the Down value
     * to the permanent connection.
     */
    private int                        MaxHTTPSRequestsPerUpConnection;
    private int                        MaxHTTPSRequestsPerDownConnection;

    /**
     * Increment settings that are only stored here and exposed through the accessors at the end;
     * this class does not apply them itself.
     */
    private int                        getSvcReqHTTPSReqInc;
    private int                        getSvcReqWithoutMsgHTTPSReqInc;
    private int                        getSvcRspHTTPSReqInc;
    private int                        sendCliReqHTTPSReqInc;
    private int                        sendCliRspHTTPSReqInc;

    /**
     * Static, so shared by every pool instance, and replaced with an empty table each time a pool
     * is initialized; the per-queue-manager methods below depend on it to find the owning pooled
     * connection.
     */
    public  static Hashtable<MQQueueManager, A2AMQConnection>
                                       a2aConnFromQmgrs = null;
	
    /**
     * Delegates everything to initA2AConnectionPool, which also starts the watcher thread, so a
     * pool is already active once constructed.
     */
    public A2AConnectionPool(String host, String chan, int port, int min, int max, int startupIdleTimeout,
                             int addedIdleTimeout, int checkedTimeout, int sleepingTime, int requestInterval,
                             int permanentConnStatus, int MaxHTTPSRequestsPerUpConnection,
                             int MaxHTTPSRequestsPerDownConnection,
                             int getSvcReqHTTPSReqInc, int getSvcReqWithoutMsgHTTPSReqInc,
                             int getSvcRspHTTPSReqInc, int sendCliReqHTTPSReqInc, int sendCliRspHTTPSReqInc) {
        initA2AConnectionPool(host, chan, port, min, max, startupIdleTimeout, addedIdleTimeout, checkedTimeout,
            sleepingTime, requestInterval, permanentConnStatus, MaxHTTPSRequestsPerUpConnection,
            MaxHTTPSRequestsPerDownConnection, getSvcReqHTTPSReqInc,
            getSvcReqWithoutMsgHTTPSReqInc, getSvcRspHTTPSReqInc,
            sendCliReqHTTPSReqInc, sendCliRspHTTPSReqInc);
    }

    /**
     * Closes the permanent connection without taking its lock and logs instead of propagating an
     * MQ failure; a null permanent connection is skipped.
     */
    public void closePermanentConnection() {
        try {
            if (permanentConnection != null) {
                permanentConnection.close();
            }
        } catch (MQException mqex) {
            log.warn("Error closing the permanent connection");
        }
    }

    /**
     * The watcher is interrupted and joined before any close, so it cannot reopen connections
     * while they are being closed; an interrupt that arrives during a scan stays set and makes the
     * next sleep throw at once, so the join still returns.
     */
    public synchronized void destroy() {
        connWatcher.interrupt();
        try {
            connWatcher.join();
        } catch (InterruptedException e) {
            log.info("Thread " + Thread.currentThread().getName() + " has been interrupted");
        }
        // The index lives outside the loop so the catch can report which connection failed; with a
        // single catch, one MQException ends the loop and the remaining connections and the
        // permanent connection are not closed.
        int i = 0;
        try {
            for (; i < connections.size(); i++) {
                A2AMQConnection c = connections.elementAt(i);
                synchronized (c) {
                    // Connections never opened or already closed are skipped.
                    if (c.isNew() == false && c.isClosed() == false) {
                        log.debug("About to close connection " + i);
                        c.close();
                    }
                }
            }
            if (permanentConnection != null) {
                log.debug("About to close the permanent connection ");
                permanentConnection.close();
            }
        } catch (MQException mqex) {
            log.error("Could not close connection " + i + ". MQException.reasonCode: "
                      + mqex.reasonCode);
        }
    }

    /**
     * Writes an XML-like snapshot: the pool size, each connection's own dump, the permanent
     * connection if present, and the watcher thread name; a null slot still yields an empty line.
     */
    public void dump(BufferedWriter writer, String indent) throws IOException {
        writer.write(indent + "<A2AConnectionPool>");
        writer.newLine();
        if (connections != null) {
            writer.write(indent + "\t" + "<poolSize>" + connections.size() + "</poolSize>");
            writer.newLine();
            for (int i = 0; i < connections.size(); i++) {
                A2AMQConnection c = connections.elementAt(i);
                if (c != null) {
                    c.dump(writer, indent + "\t");
                }
                writer.newLine();
            }
        }
        if (permanentConnection != null) {
            permanentConnection.dump(writer, indent + "\t");
            writer.newLine();
        }
        writer.write(indent + "\t" + "<connWatcher>");
        writer.newLine();
        writer.write(indent + "\t" + "<threadName>" + connWatcher.getName() + "</threadName>");
        writer.newLine();
        writer.write(indent + "\t" + "</connWatcher>");
        writer.newLine();
        writer.write(indent + "</A2AConnectionPool>");
    }

    /**
     * Calls free on the connection registered for qmgr; it returns false only when the map holds
     * no entry for it, and returns true when qmgr or the map is null, since no lookup happens
     * then.
     */
    public boolean freeConnection(MQQueueManager qmgr) {
		boolean lb_Found = true;
		if ((a2aConnFromQmgrs != null) && (qmgr != null)) {
			A2AMQConnection a2aMQConnection = a2aConnFromQmgrs.get(qmgr);
			if (a2aMQConnection == null) 
				lb_Found = false;
			else
				a2aMQConnection.free();
		}
        return lb_Found;
    }

    /**
     * Scans the slots in index order and returns the first connection it can check out: an
     * available one directly, a closed or new one after opening it; busy ones and those whose open
     * fails are passed over until the next scan.
     */
    public MQQueueManager getConnection(int timeout) throws A2AGetConnectionException {
        A2AMQConnection conn = null;
        // i counts the elapsed time in ms: each loop adds its own duration plus the sleep interval
        for (int i = 0; i < timeout; ) {
            long before = new Date().getTime();
            for (int j = 0; j < connections.size(); j++) {
                conn = connections.elementAt(j);
                // Holding the connection's lock keeps the watcher and other callers from changing
                // its state between the checks and the checkout.
                synchronized (conn) {
                    if (conn.isAvailable()) {
                        return conn.checkout();
                    } else {
                        if (conn.isClosed()) {
                            try {
                                conn.openConnection();
                                return conn.checkout();
                            } catch (MQException mQex) {
                                log.error("Could not open connection index: " + conn.getIndex() + " ID: "
                                          + conn.getConnectionID() + ". MQException.reasonCode: "
                                          + mQex.reasonCode);
                            }
                        } else {
                            if (conn.isBusy()) {
                                // Moves on to the next slot; leaving the synchronized block
                                // releases the lock.
                                continue;
                            }
                            if (conn.isNew()) {
                                try {
                                    conn.openConnection();
                                    return conn.checkout();
                                } catch (MQException mQex) {
                                    log.error("Could not open connection index: " + conn.getIndex() + " ID: "
                                              + conn.getConnectionID() + ". MQException.reasonCode: "
                                              + mQex.reasonCode);
                                }
                            }
                        }
                    }
                }
            }
            long after = new Date().getTime();
            log.debug("Could not get a connection in loop " + i);
            try {
                // An interrupt makes the request fail at once instead of waiting out the rest of
                // the timeout.
                Thread.sleep(connRequestInterval);
            } catch (InterruptedException e) {
                log.info("Thread " + Thread.currentThread().getName() + " has been interrupted");
                throw new A2AGetConnectionException("Could not give a connection," + " the thread has been interrupted");
            }
            // Example: timeout 5000, interval 1000 and 20 ms scans give i = 1020, 2040, 3060, 4080
            // and 5100, so five scans run before the final exception; a timeout of 0 or less
            // throws without scanning.
            i = i + new Long(after - before).intValue() + connRequestInterval;
        }
        throw new A2AGetConnectionException("Could not give a connection");
    }

    /**
     * Opens the permanent connection under its lock on every call and returns its queue manager;
     * the object must exist, from the open status at construction or from initPermanentConnection,
     * or the synchronized statement throws NullPointerException.
     */
    public MQQueueManager getPermanentConnection() throws MQException {
        synchronized (permanentConnection) {
            permanentConnection.openConnection();
            return permanentConnection.getConnection();
        }
    }

    /**
     * Stores the settings, builds max slots with the first min marked as startup connections,
     * builds the permanent connection when asked, and starts the watcher last so that run sees the
     * filled pool.
     */
    private void initA2AConnectionPool(String host, String chan, int port, int min, int max, int startupIdleTimeout,
                                       int addedIdleTimeout, int checkedTimeout, int sleepingTime, int requestInterval,
                                       int permanentConnStatus, int MaxHTTPSRequestsPerUpConnection,
                                       int MaxHTTPSRequestsPerDownConnection,
                                       int getSvcReqHTTPSReqInc, int getSvcReqWithoutMsgHTTPSReqInc,
                                       int getSvcRspHTTPSReqInc, int sendCliReqHTTPSReqInc, int sendCliRspHTTPSReqInc) {
    	this.minConns = min;
        this.startupConnIdleTimeout = startupIdleTimeout;
        this.addedConnIdleTimeout = addedIdleTimeout;
        this.checkedoutTimeout = checkedTimeout;
        this.connWatcherSleepingTime = sleepingTime;
        this.connRequestInterval = requestInterval;
        this.permanentConnectionStatus = permanentConnStatus;
        
        this.MaxHTTPSRequestsPerUpConnection = MaxHTTPSRequestsPerUpConnection;
        this.MaxHTTPSRequestsPerDownConnection = MaxHTTPSRequestsPerDownConnection;
        
        this.getSvcReqHTTPSReqInc = getSvcReqHTTPSReqInc;
        this.getSvcReqWithoutMsgHTTPSReqInc = getSvcReqWithoutMsgHTTPSReqInc;
        this.getSvcRspHTTPSReqInc = getSvcRspHTTPSReqInc;
        this.sendCliReqHTTPSReqInc = sendCliReqHTTPSReqInc;
        this.sendCliRspHTTPSReqInc = sendCliRspHTTPSReqInc;

        // Pooled connections use the send-request queue and the permanent connection uses the
        // get-request queue, both read from the main properties.
        String sendRequestQueue = A2A.props.getMainProp("sendRequestQueue");
        String getRequestQueue = A2A.props.getMainProp("getRequestQueue");

        connections = new Vector<A2AMQConnection>();
        a2aConnFromQmgrs = new Hashtable<MQQueueManager, A2AMQConnection>();

        // MQEnvironment fields are static, so these values are process-wide and the last pool
        // initialized sets them for all.
        MQEnvironment.hostname = host;
        MQEnvironment.channel = chan;
        MQEnvironment.port = port;


        MQException.log = null;
        synchronized (connections) {                    
            // Example: min 2 and max 5 create slots 0 to 4, with slots 0 and 1 flagged as startup
            // connections.
            for (int i = 0; i < max; i++) {
                A2AMQConnection conn = new A2AMQConnection(i, sendRequestQueue, MaxHTTPSRequestsPerUpConnection);
                if (i < min) {
                    conn.setStartupConnection();
                }
                connections.add(i, conn);
                log.debug("Connection " + i + " added to the pool with " +
                    MaxHTTPSRequestsPerUpConnection + " HTTPS req allowed");
            }
            if (permanentConnStatus == PERMANENT_CONNECTION_STATUS_TO_OPEN) {
                permanentConnection = new A2AMQConnection(getRequestQueue, MaxHTTPSRequestsPerDownConnection);
                log.debug("Permanent connection added to the pool with " +
                    MaxHTTPSRequestsPerDownConnection + " HTTPS req allowed");
            } else {
                log.debug("Permanent connection not activated");
            }
        }
        connWatcher = new Thread(this, "COW");
        connWatcher.setPriority(Thread.MIN_PRIORITY);
        // As a daemon thread, the watcher does not keep the JVM running on its own.
        connWatcher.setDaemon(true);
        connWatcher.start();
        log.info("Connection watching thread started");
    }

    /**
     * Builds the permanent connection later for pools created without it, replacing any existing
     * one without closing it; the watcher opens it only when the constructor status asked for it,
     * so one built here is opened by getPermanentConnection.
     */
    public void initPermanentConnection() {
        String getRequestQueue = A2A.props.getMainProp("getRequestQueue");
        permanentConnection = new A2AMQConnection(getRequestQueue, MaxHTTPSRequestsPerDownConnection);
        log.debug("Permanent connection added to the pool");
    }

    public boolean isPermanentConnectionInitialized() {
        if (permanentConnection != null) {
            log.debug("Permanent connection is initialized");
            return true;
        } else {
            log.debug("Permanent connection is not initialized");
            return false;
        }
    }

    /**
     * Closes and reopens the connection registered for oldqmgr and checks it out again; an
     * unregistered oldqmgr leaves the lookup null and the close throws NullPointerException.
     */
    public synchronized MQQueueManager reCreate(MQQueueManager oldqmgr) throws MQException {
        log.debug("Re-create the connection");
		A2AMQConnection a2aConnection = a2aConnFromQmgrs.get(oldqmgr) ;
        log.debug("close the connection");
        a2aConnection.close();
		a2aConnection.openConnection() ;
		return a2aConnection.checkout();
    }

    /**
     * This method and the counter methods below lock the pool rather than the connection, and each
     * needs qmgr to be registered in the map.
     */
    public synchronized void incHTTPSReqCount(MQQueueManager qmgr, int count) {
		a2aConnFromQmgrs.get(qmgr).incHTTPSReqCount(count);
    
	}

    /**
     * True when adding posib requests would reach or pass the limit: count 7, posib 2 and max 10
     * give 9, below 10, so false; count 8 gives 10, so true.
     */
    public synchronized boolean isMaxHTTPSReqReached(MQQueueManager qmgr, int posib) {
        A2AMQConnection c = a2aConnFromQmgrs.get(qmgr);
        if (c.getHTTPSReqCount() + posib < c.getMaxHTTPSReq()) {
            return false;
        } else {
            return true;
        }
    }

    public synchronized int getHTTPSReqCount(MQQueueManager qmgr) {
    	return a2aConnFromQmgrs.get(qmgr).getHTTPSReqCount() ;
    }

    public synchronized int getMaxHTTPSReq(MQQueueManager qmgr) {
    	return a2aConnFromQmgrs.get(qmgr).getMaxHTTPSReq();
    }

    /**
     * Opens the startup connections and, if configured, the permanent connection, then scans the
     * pool every connWatcherSleepingTime ms until interrupted during a sleep.
     */
    public void run() {
        A2AMQConnection conn;
        log.debug("Open the startup connections");
        synchronized (connections) {
            for (int i = 0; i < minConns; i++) {
                conn = connections.elementAt(i);
                try {
                    conn.openConnection();
                } catch (MQException mQex) {
                    log.error("Could not open connection " + i + ". MQException.reasonCode: "
                              + mQex.reasonCode);
                }
                // The startup flag is set again even when opening failed.
                conn.setStartupConnection();
            }
        }
        if (permanentConnectionStatus == PERMANENT_CONNECTION_STATUS_TO_OPEN) {
            log.debug("Open the permanent connection");
            try {
                synchronized (permanentConnection) {
                    permanentConnection.openConnection();
                }
            } catch (MQException mQex) {
                log.error("Could not open the permanent connection. MQException.reasonCode: "
                          + mQex.reasonCode);
            }
        }
        log.debug("Watch the connections");

        while (true) {
            try {
                for (int i = 0; i < connections.size(); i++) {
                    conn = connections.elementAt(i);
                    synchronized (conn) {
                        // An idle connection past its timeout is closed but keeps its slot, where
                        // getConnection can reopen it through its closed branch.
                        if (conn.isAvailable()
                            && conn.isExpired(startupConnIdleTimeout, addedConnIdleTimeout)) {
                            try {
                                conn.close();
                                log.warn("Connection " + i + " has expired.");
                            } catch (MQException mQex) {
                                log.warn("Could not close connection " + i + " ID:"
                                         + conn.getConnectionID() + " MQException.reasonCode: "
                                         + mQex.reasonCode);
                            }
                        } else {
                            long timeInMs = conn.getCheckoutTime();
                            // A connection checked out longer than checkedoutTimeout seconds is
                            // closed and reopened; the reopen runs even when the close failed.
                            if (conn.isBusy() && (timeInMs > checkedoutTimeout * 1000)) {
                                log.warn("Connection : " + i + " was in use since " + timeInMs + " ms");
                                try {
                                    log.info("Try to close connection : " + i + "...");
                                    conn.close();
                                } catch (MQException mQex) {
                                    log.warn("Connection : " + i + " ID:" + conn.getConnectionID()
                                             + " must have already been closed. MQException.reasonCode: "
                                             + mQex.reasonCode);
                                }
                                try {
                                    conn.openConnection();
                                    log.warn("Connection : " + i + " was re-created and returned to the pool");
                                } catch (MQException mQex) {
                                    log.error("Error opening connection. MQException.reasonCode: "
                                              + mQex.reasonCode);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Catching every exception here keeps the watcher alive after an unexpected error
                // in one scan.
                log.error("Error in connWatcher", e);
            }

            try {
                Thread.sleep(connWatcherSleepingTime);
            } catch (InterruptedException e) {
                log.info("Thread " + Thread.currentThread().getName() + " has been interrupted");
                // Breaking out of the sleep is the only way run ends, which destroy's join depends
                // on.
                break;
            }
        }
    }

    /**
     * These accessors change or return only the stored increment, not any connection's counters.
     */
    public void setGetSvcReqHTTPSReqInc(int h) {
        getSvcReqHTTPSReqInc = h;
    }

    public int getGetSvcReqHTTPSReqInc() {
        return getSvcReqHTTPSReqInc;
    }


    public void setGetSvcReqWithoutMsgHTTPSReqInc(int h) {
        getSvcReqWithoutMsgHTTPSReqInc = h;
    }

    public int getGetSvcReqWithoutMsgHTTPSReqInc() {
        return getSvcReqWithoutMsgHTTPSReqInc;
    }


    public void setGetSvcRspHTTPSReqInc(int h) {
        getSvcRspHTTPSReqInc = h;
    }

    public int getGetSvcRspHTTPSReqInc() {
        return getSvcRspHTTPSReqInc;
    }
    
    
    public void setSendCliReqHTTPSReqInc(int h) {
        sendCliReqHTTPSReqInc = h;
    }

    public int getSendCliReqHTTPSReqInc() {
        return sendCliReqHTTPSReqInc;
    }


    public void setSendCliRspHTTPSReqInc(int h) {
        sendCliRspHTTPSReqInc = h;
    }

    public int getSendCliRspHTTPSReqInc() {
        return sendCliRspHTTPSReqInc;
    }
    
}
