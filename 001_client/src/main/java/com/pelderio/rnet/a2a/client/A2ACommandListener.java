package com.pelderio.rnet.a2a.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * The command listener used by the A2A Daemon thread to listen on the control
 * port and receive the control commands
 */
public class A2ACommandListener extends Thread {

    private Logger log = Logger.getLogger(A2ACommandListener.class.getName());
	
    // the port on which the service will listen for the incoming commands
    public int port;

    // the server socket of the daemon
    private ServerSocket server = null;

    // the connection with the client that wants to send a command
    private Socket connection = null;

    // the reader on the connection with the client
    private BufferedReader remoteReader = null;

    private A2AConnectionPool pool = null;
    
    A2A a2a = null;

    /**
     * Initialize the command listener. Read the control port and check that a
     * server socket can be opened on it.
     * 
     */
    public A2ACommandListener(A2A a2a) {
        // "CLR" is the thread name.
        super("CLR");
        
        this.a2a = a2a;

        // get the connection pool
        pool = A2A.getPool();

        // read the listening port from the properties
        try {
            // An unparsable port ends the process.
            port = Integer.parseInt(A2A.props.getMainProp("daemon.port"));
        } catch (NumberFormatException exc) {
            log.error("Invalid port number for the control daemon : "
                    + A2A.props.getMainProp("daemon.port"));
            System.exit(1);
        } // try

        // Opening and closing a server socket here makes a second instance exit at startup if the
        // port is taken; run reopens it.
        try {
            // create a server socket on the port specified in the parameters
            // to check that the port is free; it is closed right away
            server = new ServerSocket(port);
        } catch (SecurityException se) {
            log.error("Security exception in A2AControlDaemon start", se);
            System.exit(1);
        } catch (IOException ioe) {
            log.error("A2A must already be running", ioe);
            System.exit(1);
        } finally {
            try {
                server.close();
            } catch (IOException ioe) {
                log.error("Error at server.close()", ioe);
                System.exit(1);
            }
        }

    } // A2ACommandListener(A2A a2a)
    
    
    private void a2aStatus() {
        try {
            // Dump errors are only logged so the listener keeps accepting commands.
            a2a.dump();
        } catch (Exception exc) {
            log.warn("Error dumping A2A", exc);
        }
    }

    /**
     * Listen on the control port for commands sent from the local machine:
     * "$$$status$$$" dumps the state of A2A, "$$$stop$$$" stops A2A. Connections
     * from other hosts are closed.
     */
    public void run() {

        // The port may have been taken since the constructor's check; that also ends the process.
        try {
            // create a listener on the port specified by configuration
            server = new ServerSocket(port);

            log.info("Listening on port " + port);
        } catch (SecurityException e) {
            log.error("The listen operation is not allowed on port: " + port, e);
            System.exit(1);
        } catch (IOException ioe) {
            log.error("A2A already running", ioe);
            System.exit(1);
        }
        String command;

        while (true) {
            try {

                // accept the connection sent by the client on the server port
                connection = server.accept();

                InetAddress clientAddress = connection.getInetAddress();

                // Only the IPv4 loopback is accepted; a client coming over the IPv6 loopback ::1
                // is not equal to it and is rejected.
                if (!clientAddress.equals(InetAddress.getByName("127.0.0.1"))) {
                    // the Client is trying to connect from another station:
                    // forbid it
                    log
                            .error(clientAddress.toString()
                                            + " is trying to connect on port: "
                                            + port);
                    log
                            .error("This access is authorized only from the local machine, the connection will be closed");
                    connection.close();
                    continue;
                }
                // create the input stream reader on the connection
                remoteReader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));

                // read the message sent by the client (the command to execute)
                command = remoteReader.readLine();

                // One line is read per connection; null means the client closed without sending.
                if ((command != null)
                        && (command.compareTo("$$$stop$$$") == 0)) {
                    stopA2A();
                    // After a stop, the loop and the thread end.
                    break;
                } else if ((command != null)
                        && (command.compareTo("$$$status$$$") == 0)) {
                    a2aStatus();
                } else {
                    log.warn("Unknown message sent to the daemon : "
                            + command);
                }
                connection.close();
            } catch (SocketException se) {
                // SocketException is an IOException, so it must be caught first; it is only
                // logged, while any other IOException ends the process.
                log.error("SocketException", se);
            } catch (SecurityException se) {
                log
                        .error("The listen operation is not allowed on port : "
                                        + port, se);
                System.exit(1);
            } catch (IOException ioe) {
                log.error("IOException", ioe);
                System.exit(1);
            }

        }// while

        // the stop's connection and the port are released once A2A has stopped
        try {
            connection.close();
            server.close();
        } catch (IOException ioe) {
            log.error("Error at server.close()", ioe);
        }
    }// run

    /**
     * Shutdown order: the stop flag first, then security threads, then the service request
     * listener and the client connections listener, each stopped and joined, and the connection
     * pool last, once both listeners have ended.
     */
    private void stopA2A() {
        log.info("A2A stopping...");

        A2A.setStopService();

        log.info("Stop the security thread if active");
        A2A.stopSecurityThreads();
        log.info("Security thread stopped");

        // stop the service requests listener
        if (A2A.getServiceRequestListener() != null) {
            log.info("Stop the service requests listener...");
            A2A.getServiceRequestListener().stopRunning();
            try {
                // An interrupted join is only logged; shutdown goes on.
                A2A.getServiceRequestListener().join();
            } catch (InterruptedException e) {
                log
                        .debug(
                                        "The SRL thread has been interrupted while join");
            }
            log.info("Service requests listener stopped");
        }

        if (A2A.getClientConnectionsListener() != null) {
            // stop the connections listener
            log.info("Stop the client connections listener...");
            A2A.getClientConnectionsListener().stopRunning();
            log.info("Client connections listener stopped");
            try {
                A2A.getClientConnectionsListener().join();
            } catch (InterruptedException e) {
                log
                        .debug(
                                        "The CCL thread has been interrupted while join");
            }
        }

        // The pool is taken from A2A now: this listener is built before A2A creates it.
        pool = A2A.getPool();
        if (pool != null) {
            // destroy the connection pool
            // the MQ connection will be destroyed
            
            log.info("Destroy the MQ connection pool...");
            pool.destroy();
            log.info("MQ connection pool destroyed");

        }
    }

}
