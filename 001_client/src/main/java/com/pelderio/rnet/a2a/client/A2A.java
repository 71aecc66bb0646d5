package com.pelderio.rnet.a2a.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class A2A {

	/**
	 * The Class Logger
	 */
	private static Logger log = Logger.getLogger(A2A.class.getName());

	/** flag used to tell the services we have to stop the execution */
	private static boolean stopService = false;

	/** the version of the A2A program */
	private static String version = null;

	/** the properties repository */
	public static A2AProperties props = null;

	/** The pool */
	private static A2AConnectionPool pool = null;

	/** The charset to use if none */
	public static final String CHARSET = "UTF8";

	/** the hashtable clients destinations for mutualized applications */
	private static Hashtable<String, A2AClient> mutCltFinder = null;

	/** the hashtable clients destinations for down unique applications */
	private static Hashtable<String, A2AClient> downUniqueCltFinder = null;

	/** the hashtable clients destinations for down multiple applications */
	private static Hashtable<String, A2AClient> downMultCltFinder = null;

	/** the hashtable clients keys is machineName|application */
	private static Hashtable<Object, A2AClient> clientAuth = null;

	/** the hashtable authorized hosts keys is machineName */
	private static Hashtable<Object, String> authorizedHosts = null;

	/** the hashtable application types keys is application name */
	private static Hashtable<String, Integer> appliTypes = null;

	/** the hashtable of cache managers keys is service name */
	private static Hashtable<String, A2ACacheManager> cacheManagers = null;

	/**
	 * the listener for incoming service requests coming through the permanent
	 * connection
	 */
	private static A2AServiceRequestListener serviceRequestListener = null;

	/** the listener for command queries (-stop/-status) through a socket connection */
	private static A2ACommandListener commandListener = null;

	/**
	 * the listener for incoming client connections
	 */
	private static A2AClientConnectionsListener clientConnectionsListener = null;

	/** the application type for the applications, used with the type constants */
	public final static int UNKNOWN = -1;
	public final static int MUTUALIZED = 0;
	public final static int DOWN_UNIQUE = 1;
	public final static int DOWN_MULTIPLE = 2;
	public final static int OTHER = 3;

	/** the 4 values of the 4 authorized status bits */
	public static final String UP = "0";
	public static final String UP_DOWN = "1";
	public static final String DOWN = "2";
	public static final String DOWN_UP = "3";

	/** the message buffer size */
	public final static int messageBufferSize = 32768;

	/** Certificate use */
	private static A2ACertificate certificate = null;

	/** the authentication message */
	private static String authMessage = null;

	/** the authentication key */
	private static String authKey = null;

	/** The route key */
	private static byte[] routeKey = null;

	/**
	 * The security threads group
	 */
	private static ThreadGroup securityThreadGroup = null;

	/**
	 * Buffered Writer used for the initial status file creation
	 */
	public static BufferedWriter statutWriter;

	/**
	 * Get A2A Status through A2A command listener
	 */
	private static void a2aStatus() {
		try {
			sendMessageToCommandListener("$$$status$$$");
			System.out
					.println("A2A status printed to the A2A service output");
		} catch (IOException e) {
			System.err.println("Could not getA2A status");
			e.printStackTrace();
			System.exit(1);
		}

	}

	/**
	 * Display timezone information
	 * 
	 * @return the time zone id and its raw UTC offset
	 */
	private static String displayTimeZoneInfo() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID() + " UTC Offset " + tz.getRawOffset() + " msec";
	}

	/**
	 * Encrypt a string with private key
	 * 
	 * @param clearText
	 *            the input string
	 * @return the encrypted string
	 * @throws Exception
	 */
	public static String encryptMessageWithPrivateKey(String clearText)
			throws Exception {
		return certificate.encryptMessageWithPrivateKey(clearText);
	}

	/**
	 * Search for the version of the program in the windows registry
	 */
	private static void getA2ACurrentVersion() {
		try {
			Process registryReader = Runtime.getRuntime().exec(
					"bin\\reg query HKLM\\Software\\Renault\\A2A "
							+ "/v CurrentVersion");
			A2AStreamReader stdReader = new A2AStreamReader(registryReader
					.getInputStream());
			// Standard output is drained on its own thread while waitFor blocks, so the child
			// cannot stall on a full pipe. Joining after waitFor makes sure the whole output has
			// been read before it is parsed.
			stdReader.start();
			registryReader.waitFor();
			stdReader.join();
			String readerResult = stdReader.getResult();
			int typeIndex = readerResult.indexOf("REG_SZ");
			// Any failure, including a missing value, leaves the version as "XX" and startup goes
			// on.
			if (typeIndex == -1) {
				log.error("Could not find A2A Current Version in registry");
				version = "XX";
			} else {
				// "REG_DWORD".length() - 2 is 7, one more than the six characters of "REG_SZ", so
				// the value starts just past the type name and one separator, and trim removes the
				// rest of the padding. Example: "REG_SZ    3.2" found at index 40 gives the
				// substring from 47, "   3.2", trimmed to "3.2".
				version = readerResult.substring(typeIndex + "REG_DWORD".length()
						- 2);
				version = version.trim();
				version = version.toLowerCase();
				version = version.trim();
			}
		} catch (Exception e) {
			log.error("Could not find A2A Current Version in registry", e);
			version = "XX";
		}
	}

	/**
	 * Get the type of the application
	 * 
	 * @param appliName
	 *            the name of the application
	 * @return the hashtable a type code
	 */
	public static int getApplicationType(String appliName) {
		Integer i = appliTypes.get(appliName);

		// return UNKNOWN if appli not found
		if (i == null)
			return UNKNOWN;

		return i.intValue();
	}

	/**
	 * Get the authentication key
	 * 
	 * @return the authentication key
	 */
	public static String getAuthKey() {
		return authKey;
	}

	/**
	 * Get the authentication message
	 * 
	 * @return the authentication message
	 */
	public static String getAuthMessage() {
		return authMessage;
	}

	/**
	 * Get cache manager for service
	 * 
	 * @param serviceName
	 *            the name of the service
	 * @return the cache manager for the service
	 */
	public static A2ACacheManager getCacheManager(String serviceName) {
		return cacheManagers.get(serviceName);
	}

	/**
	 * Return the client for the host address and the application
	 * 
	 * @param inetAddr
	 *            the address of the client
	 * @param appli
	 *            the application of the client
	 * @return the matching client, null if not found
	 */
	public static A2AClient getClient(InetAddress inetAddr, String appli) {
		// try to get the IP address
		A2AClient client = clientAuth.get(inetAddr.getHostAddress()
				+ "|" + appli);

		if (client != null)
			return client;

		// try to get the host name
		client = clientAuth.get(inetAddr.getHostName().toLowerCase()
				+ "|" + appli);

		// A hit by host name is cached under the address text, so later lookups from the same
		// address find it on the first try. getHostName may need a reverse DNS lookup.
		if (client != null) {
			// if found, use the host address to cache the client
			clientAuth.put(inetAddr.getHostAddress() + "|" + appli, client);
			String encoding = authorizedHosts.get(inetAddr.getHostName()
					.toLowerCase());
			if (encoding != null)
				authorizedHosts.put(inetAddr.getHostAddress(), encoding);
		}

		return client;
	}

	/**
	 * Return the ClientConnectionsListener
	 * 
	 * @return clientConnectionsListener
	 */
	public static A2AClientConnectionsListener getClientConnectionsListener() {
		return clientConnectionsListener;
	}

	/**
	 * Create a socket to the command listener
	 * 
	 * @return a socket connected to the command listener
	 * @throws UnknownHostException
	 * @throws IOException
	 */
	private static Socket getConnectionToCommandListener()
			throws UnknownHostException, IOException {
		// getting the ip and port for the local daemon
		int daemonPort = 0;
		try {
			daemonPort = Integer.parseInt(props.getMainProp("daemon.port"));
		} catch (NumberFormatException e) {
			log.fatal("Invalid port number for the control daemon : "
					+ props.getMainProp("daemon.port"));
			System.exit(1);
		}
		// The command listener is reached only over the loopback address. A daemon.port that is
		// not a number exits the process with code 1.
		InetAddress daemonIp = InetAddress.getByName("127.0.0.1");

		// creating a socket
		return new Socket(daemonIp, daemonPort);

	}

	/**
	 * Get the client country
	 * 
	 * @return the client country
	 */
	public static String getCountry() {
		return certificate.getCountry();
	}

	/**
	 * Get the client dealerId
	 * 
	 * @return the client dealerId
	 */
	public static String getDealerId() {
		return certificate.getDealerId();
	}

	/**
	 * Get the charset used for the host
	 * 
	 * @return the charset, null if the host is not authorized
	 */
	public static String getEncoding(InetAddress inetAddr) {
		return isAuthorizedHost(inetAddr);
	}

	/**
	 * Get the pool
	 * 
	 * @return A2A main connection pool
	 */
	public static A2AConnectionPool getPool() {
		return pool;
	}

	/**
	 * Return the client to send the requestMsg mutulalized
	 * 
	 * @param request
	 *            the A2A user message
	 * @return the recipient
	 * @throws A2ARecipientException
	 */
	public static A2AClient getRecipient(A2AMessage request)
			throws A2ARecipientException {
		A2AClient recipient = null;
		String application = request.getAttributeValue("application");
		log.debug("local application to reach : " + application);

		// These keys must match the ones written by loadClients: application,
		// application|dealerId, and application|dealerId|clientId. Appending the char '|' to a
		// String gives the same text as "|". An OTHER application matches no branch and ends in
		// "No recipient found".
		if (getApplicationType(application) == UNKNOWN) {
			throw new A2ARecipientException("Unknown application: "
					+ application);
		} else if (getApplicationType(application) == MUTUALIZED) {
			recipient = mutCltFinder.get(application);
		} else if (getApplicationType(application) == DOWN_UNIQUE) {
			String dealerId = request.getAttributeValue("dealerId");
			recipient = downUniqueCltFinder.get(application + '|'
					+ dealerId);
		} else if (getApplicationType(application) == DOWN_MULTIPLE) {
			String dealerId = request.getAttributeValue("dealerId");
			String clientId = request.getAttributeValue("clientId");
			recipient = downMultCltFinder.get(application + '|'
					+ dealerId + '|' + clientId);
		}

		if (recipient != null) {
			log.debug("client dealerId " + recipient.getDealerId());
		} else {
			throw new A2ARecipientException("No recipient found");
		}

		return recipient;
	}

	/**
	 * Get the route key
	 * 
	 * @return the route key
	 */
	public static byte[] getRouteKey() {
		return routeKey;
	}

	/**
	 * Return the ServiceRequestListener
	 * 
	 * @return ServiceRequestListener
	 */
	public static A2AServiceRequestListener getServiceRequestListener() {
		return serviceRequestListener;
	}

	/**
	 * Get the client user Id
	 * 
	 * @return the client user Id
	 */
	public static String getUserId() {
		return certificate.getUserId();
	}

	/**
	 * Return the charset use to read messages from that host, null if not
	 * authorized
	 * 
	 * @param inetAddr
	 *            the address of the client
	 * @return the charset or null
	 */
	public static String isAuthorizedHost(InetAddress inetAddr) {
		// try to get the IP address
		String encoding = authorizedHosts.get(inetAddr);
		// The first lookup uses the InetAddress object, which compares by address, and the second
		// uses the lower-case host name. A hit by name is cached under the InetAddress.
		if (encoding != null)
			return encoding;

		// try to get the host name
		encoding = authorizedHosts.get(inetAddr.getHostName()
				.toLowerCase());

		// if found, use the host address to cache the encoding
		if (encoding != null)
			authorizedHosts.put(inetAddr, encoding);

		return encoding;
	}

	/**
	 * Main function of the class
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {

		if (args.length == 0) {
			System.err.println("Missing argument");
			System.exit(1);
		} else if (args[0].compareTo("-start") == 0) {
			A2A a2a = new A2A();
			try {
				a2a.runA2A();
			} catch (Exception e) {
				// have to be sure log is not null, since the error may have
				// appear before to assign it
				if (log != null)
					log.fatal("An unexpected error occurred", e);
			}
		}
		// if we have to stop the service
		else if (args[0].compareTo("-stop") == 0) {
			try {
				// The -stop, -status and -ping commands need the properties only to find
				// daemon.port. They never run the constructor, so neither log4j nor the
				// certificate is loaded.
				props = new A2AProperties();
			} catch (A2APropertyException e) {
				e.printStackTrace();
				System.exit(1);
			}
			A2A.stopA2A();
		}
		// if we have to display the status of the service
		else if (args[0].compareTo("-status") == 0) {
			try {
				props = new A2AProperties();
			} catch (A2APropertyException e) {
				e.printStackTrace();
				System.exit(1);
			}
			A2A.a2aStatus();
		} 
		// if we have to check if the service is up
		else if (args[0].compareTo("-ping") == 0) {
			try {
				props = new A2AProperties();
			} catch (A2APropertyException e) {
				e.printStackTrace();
				System.exit(1);
			}
			A2A.pingA2A();
		} 
		else {
			System.err.println("Invalid argument : " + args[0]);
			System.exit(1);
		}

	}

	/**
	 * Check if the service is up
	 */
	private static void pingA2A() {
		// the connection to the supervisor daemon
		Socket daemonSock = null;
		try {
			daemonSock = getConnectionToCommandListener();
			// if we could connect without exception, it's fine
			System.out.println("A2A is alive");
			// Success only shows that something accepts connections on the loopback daemon port.
			daemonSock.close();
			System.exit(0);
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			System.exit(1);
		} catch (IOException ioe) {
			// we could not connect, daemon must be down
			System.out.println("A2A is not running");
			System.exit(1);
		}
	}

	/**
	 * Launch a protocol with another server
	 * 
	 * @param protocolId
	 */
	public static void processSecurityProtocol(int protocolId,
			boolean waitForEnd) {
		// the protocol item
		A2ASecurityProtocols protocol = new A2ASecurityProtocols(protocolId);

		// the thread
		Thread protocolThread = new Thread(securityThreadGroup, protocol, "sec-"
				+ protocolId);
		// The thread joins securityThreadGroup, so stopSecurityThreads can interrupt every
		// protocol at once. As a daemon it does not keep the JVM alive.
		protocolThread.setPriority(Thread.MIN_PRIORITY);
		protocolThread.setDaemon(true);
		protocolThread.start();

		if (waitForEnd == true) {
			try {
				// An interrupt ends only this wait; the protocol thread itself keeps running.
				protocolThread.join();
			} catch (InterruptedException e) {
				log.debug("The security thread " + protocolThread.getName()
						+ " has been interrupted");
			}
		}
	}

	/**
	 * Send a message to the command listener
	 * 
	 * @param message
	 *            The message
	 * @throws IOException
	 */
	private static void sendMessageToCommandListener(String message)
			throws IOException {
		Socket clientSock = null;
		try {
			clientSock = getConnectionToCommandListener();
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			System.exit(1);
		} catch (IOException ioe) {
			System.err.println("A2A is not running");
			System.exit(1);
		}
		OutputStream os = clientSock.getOutputStream();
		PrintWriter pr = new PrintWriter(os, true);
		pr.write(message);
		// The PrintWriter auto-flushes only on println, so this call is what sends the message,
		// ended by the platform line separator.
		pr.println();
		try {
			clientSock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Set the authentication key
	 * 
	 * @authKey authentication key
	 */
	public static void setAuthKey(String authKey) {
		A2A.authKey = authKey;
	}

	/**
	 * Set the authentication message
	 * 
	 * @authMessage authentication message
	 */
	public static void setAuthMessage(String authMessage) {
		A2A.authMessage = authMessage;
	}

	/**
	 * Set the route key
	 * 
	 * @param key
	 *            the route key
	 */
	public static void setRouteKey(byte[] key) {
		routeKey = key;
	}

	/**
	 * Tell the service it must stop service
	 */
	public static synchronized void setStopService() {
		// The setter and getter are synchronized on the class, so a flag set by one thread is seen
		// by the threads that poll stopService.
		stopService = true;
	}

	/**
	 * Method used to create and write the statut file <br />
	 * 103 --> missing client <br />
	 * 104 --> error reading the certificate <br />
	 * 105 --> error reading the A2A properties
	 * 106 --> error configuring log4j
	 * 107 --> error reading the log4j.properties file
	 * 
	 * @param errorText
	 *            the error text to write
	 */
	private static void statutWrite(String errorText) {

		// The file is opened without append, so each call replaces any earlier statut, and it is
		// created in the working directory. If it cannot be created, this is only logged and the
		// caller still exits with its code.
		try {
			// Initialization and definition of the statut file
			statutWriter = new BufferedWriter(new FileWriter(new File(
					"statutA2A.log")));
		} catch (Exception e) {
			if (log != null) {
				log
						.fatal(
								"the statut file could not be created", e);
			}
			return;
		}

		try {
			statutWriter.write(errorText);
			statutWriter.flush();
			statutWriter.close();
		} catch (IOException e) {
			if (log != null) {
				log.fatal(
						"Error writing the error code at the statut file", e);
			}

		}

	}

	/**
	 * Stop the service of A2A
	 */
	private static void stopA2A() {
		System.out.println("Send a stop message to the A2A service");
		Socket daemonSock = null;
		try {
			daemonSock = getConnectionToCommandListener();
			OutputStream os = daemonSock.getOutputStream();
			PrintWriter pr = new PrintWriter(os, true);

			// writing the stop command
			pr.write("$$$stop$$$");
			// The stop command goes out only with this println, because auto-flush does not act on
			// write.
			pr.println();
			System.out.println("Stop message sent");
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			System.exit(1);
		} catch (IOException ioe) {
			System.out.println("A2A is not running");
			System.exit(1);
		}

		try {
			// the service is considered stopped when the connection fails
			daemonSock.setSoTimeout(3000);
			InputStreamReader isr = new InputStreamReader(daemonSock
					.getInputStream());
			isr.read();
		} catch (SocketTimeoutException ste) {
			System.out.println("A2A did not stop in a timely fashion");
			System.exit(1);
		} catch (IOException ioe) {
			System.out.println("A2A stopped");
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			try {
				daemonSock.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stop all the threads of the security threads group
	 */
	public static void stopSecurityThreads() {
		securityThreadGroup.interrupt();
	}

	/**
	 * Get if the service must stop or no
	 * 
	 * @return true if the service must stop
	 */
	public static synchronized boolean stopService() {
		return stopService;
	}

	/**
	 * Constructor
	 */
	public A2A() {
		// Avoid the DNS caching for the sites
		Security.setProperty("networkaddress.cache.negative.ttl",
				"0");
		// Both TTLs are 0, so every lookup, whether it succeeded or failed before, goes back to
		// the resolver. These security properties only take effect if they are set before the
		// first name lookup in the process.
		Security.setProperty("networkaddress.cache.ttl", "0");
		// loading all the properties
		try {
			// Properties are loaded first because every later step reads them, the log4j path
			// included. Each failure below writes its own statut code and exits with that same
			// number (105, 106, 107, 104, 103).
			props = new A2AProperties();
		} catch (A2APropertyException e) {
			System.out.println("Property error : " + e.toString());
			System.out.println("Service stopped");
			// Error code error105
			statutWrite("error105: Cannot load A2A properties : "
					+ e.toString());
			System.exit(105);
		}
		// setting log4j
		File confFile = null;
		try {
			confFile = new File(props.getMainProp("log4jconf_path"));
		} catch (Exception e) {
			System.out.println("Cannot configure log4j : " + e.toString());
			System.out.println("Service stopped");
			statutWrite("error106: Cannot configure log4j : "
					+ e.toString());
			System.exit(106);
		}
		if (!confFile.exists()) {
			System.out.println("Cannot find log4j configuration file : "
					+ confFile.getAbsolutePath());
			System.out.println("Service stopped");
			statutWrite("error107: Cannot find log4j configuration file : "
					+ confFile.getAbsolutePath());
			System.exit(107);
		}
		// Until this line log4j is not configured, so the failures above report on standard output
		// as well as in the statut file.
		PropertyConfigurator.configure(confFile.getAbsolutePath());

		// creating the certificate
		try {
			certificate = new A2ACertificate(props
					.getIPTProps("SSLClientKeyRing"), props
					.getIPTProps("SSLClientKeyRingPW"));
		} catch (Exception e) {
			log.fatal("The certificate could not be loaded", e);
			log.info("Service stopped");
			// Error code error104
			statutWrite("error104: wrong X509 certificate format");
			System.exit(104);
		}

		// there must be at least one client declared, or we can't boot
		if (props.getClientProp(0, "name") == null) {
			log.info("No client configured");
			log.info("Service stopped");
			// Error code error103
			statutWrite("error103: missing client");
			System.exit(103);
		}

		// creating the thread group for the security threads
		securityThreadGroup = new ThreadGroup("STG");
	}

	/**
	 * Create and start the Cache managers for each service
	 */
	private void createCacheManagers() throws A2AException {
		cacheManagers = new Hashtable<String, A2ACacheManager>();
		String serviceName = null;
		int i = 0;
		// Services are read as service0, service1, and so on until the first missing index. Only
		// those whose spec type is "1" get a cache manager, each on a daemon thread so it never
		// keeps the JVM alive.
		while ((serviceName = props.getServiceProp("service" + i)) != null) {
			if (props.getSpecProp(serviceName, "type").compareTo("1") == 0) {
				log.debug("Creating cache manager for service: " + serviceName
						+ "...");
				A2ACacheManager cacheMgr = null;
				cacheMgr = new A2ACacheManager(serviceName);
				log.debug("Creating cache manager for service: " + serviceName
						+ " created");
				cacheManagers.put(serviceName, cacheMgr);

				// starting the cache
				Thread cacheThrd = new Thread(cacheMgr, "index-" + serviceName);
				cacheThrd.setDaemon(true);
				cacheThrd.setPriority(Thread.MIN_PRIORITY);
				cacheThrd.start();
			}
			i++;
		}

	}

	private void createConnectionPool() throws NumberFormatException {
		String mqiptHost = props.getMainProp("mqipt.host");
		String channel = props.getMainProp("channel");
		// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
		// property. runA2A catches it and exits with code 1.
		int mqiptPort = Integer.parseInt(props.getMainProp("mqipt.port"));
		int minConns = Integer.parseInt(props.getPoolProp("pool.minConns"));
		int maxConns = Integer.parseInt(props.getPoolProp("pool.maxConns"));
		int startupConnIdleTimeout = Integer.parseInt(props
				.getPoolProp("pool.startupConnIdleTimeout"));
		int addedConnIdleTimeout = Integer.parseInt(props
				.getPoolProp("pool.addedConnIdleTimeout"));
		int checkedOutTimeout = Integer.parseInt(props
				.getPoolProp("pool.checkedoutTimeout"));
		int connWatcherSleepingTime = Integer.parseInt(props
				.getPoolProp("pool.connWatcherSleepingTime"));
		int connRequestInterval = Integer.parseInt(props
				.getPoolProp("pool.connRequestInterval"));
		int permanentConnectionStatus = Integer.parseInt(props
				.getPoolProp("permanentConnectionStatus"));
		int maxHttpsReqPerUpCon = Integer.parseInt(props
				.getPoolProp("MaxHTTPSRequestsPerUpConnection"));
		int maxHttpsReqPerDownCon = Integer.parseInt(props
				.getPoolProp("MaxHTTPSRequestsPerDownConnection"));
		int getSvcReqHttpsReqInc = Integer.parseInt(props
				.getPoolProp("getSvcReqHTTPSReqInc"));
		int getSvcReqWithoutMsgHttpsReqInc = Integer.parseInt(props
				.getPoolProp("getSvcReqWithoutMsgHTTPSReqInc"));
		int getSvcRspHttpsReqInc = Integer.parseInt(props
				.getPoolProp("getSvcRspHTTPSReqInc"));
		int sendCliReqHttpsReqInc = Integer.parseInt(props
				.getPoolProp("sendCliReqHTTPSReqInc"));
		int sendCliRspHttpsReqInc = Integer.parseInt(props
				.getPoolProp("sendCliRspHTTPSReqInc"));

		pool = new A2AConnectionPool(mqiptHost, channel, mqiptPort, minConns,
				maxConns, startupConnIdleTimeout, addedConnIdleTimeout,
				checkedOutTimeout, connWatcherSleepingTime, connRequestInterval,
				permanentConnectionStatus, maxHttpsReqPerUpCon,
				maxHttpsReqPerDownCon, getSvcReqHttpsReqInc,
				getSvcReqWithoutMsgHttpsReqInc, getSvcRspHttpsReqInc,
				sendCliReqHttpsReqInc, sendCliRspHttpsReqInc);
	}

	/**
	 * Dump the content to a file located in the log folder
	 * @throws IOException
	 */
	public void dump() throws IOException {
		String fileName = "a2astatus_"+A2AUtils.formatTime("yyyyMMdd_HHmmssSSS")+".xml" ;
		// The dump goes to the log directory under the working directory, and the millisecond
		// timestamp keeps successive dumps apart. Cache managers appear in Hashtable enumeration
		// order, which is unspecified.
		File dumpFile = new File("log", fileName).getAbsoluteFile() ;
		BufferedWriter writer = new BufferedWriter(new FileWriter(dumpFile)) ;
		// closed on every path, a failed dump included
		try {
			writer.write("<A2A oid=\""+this.hashCode()+"\">");
			writer.newLine();
			writer.write("\t<freeMemory>"+Runtime.getRuntime().freeMemory()+"</freeMemory>");
			writer.newLine();
			clientConnectionsListener.dump(writer, "\t") ;
			writer.newLine();
			if (serviceRequestListener!= null) {
				serviceRequestListener.dump(writer, "\t") ;
				writer.newLine() ;
			}
			Enumeration<A2ACacheManager> enumerator =  cacheManagers.elements() ;
			writer.write("\t<A2ACacheManagers>");
			while (enumerator.hasMoreElements()) {
				enumerator.nextElement().dump(writer, "\t") ;
				writer.newLine();
			}
			writer.write("\t</A2ACacheManagers>");
			writer.newLine() ;
			pool.dump(writer, "\t") ;
			writer.newLine() ;
			writer.write("</A2A>") ;
		} finally {
			writer.close();
		}
	}

	/**
	 * Method used to identify a value as IP or Name
	 * 
	 * @param address
	 *            string that may be an IP or a Name
	 * @return boolean, true for an IP, false for a Name
	 */
	private boolean isIPAddress(String address) {
		// regular expression for an IP validation
		if (address.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Loading the applications used
	 */
	private void loadApplicationsTypes() {

		int i = 0;
		String appliName = null;
		appliTypes = new Hashtable<String, Integer>();

		// Applications are read from index 0 until the first missing name. mutualized "1" wins
		// over down. An application whose down is not "1", or whose multiple is neither "0" nor
		// "1", gets OTHER.
		while ((appliName = props.getApplicationName(i)) != null) {
			// application properties
			String mut = props.getApplicationProperty(appliName, "mutualized");
			String down = props.getApplicationProperty(appliName, "down");
			String multiple = props.getApplicationProperty(appliName,
					"multiple");

			// marks the type of the application according to its properties
			if (mut.compareTo("1") == 0)
				appliTypes.put(new String(appliName),
						new Integer(MUTUALIZED));
			else if (down.compareTo("1") == 0 && multiple.compareTo("0") == 0)
				appliTypes.put(new String(appliName),
						new Integer(DOWN_UNIQUE));
			else if (down.compareTo("1") == 0 && multiple.compareTo("1") == 0)
				appliTypes.put(new String(appliName),
						new Integer(DOWN_MULTIPLE));
			else
				appliTypes.put(new String(appliName),
						new Integer(OTHER));

			i++;
		}
	}

	/**
	 * Load the clients declared in the properties
	 */
	private void loadClients() {
		// loading the hashtables
		mutCltFinder = new Hashtable<String, A2AClient>();
		downUniqueCltFinder = new Hashtable<String, A2AClient>();
		downMultCltFinder = new Hashtable<String, A2AClient>();
		clientAuth = new Hashtable<Object, A2AClient>();
		authorizedHosts = new Hashtable<Object, String>();

		int i = 0;
		while (true) {
			String hostName = props.getClientProp(i, "name");

			// if there are no more clients, we stop
			if (hostName == null)
				break;

			// The application is required
			String application = props.getClientProp(i, "appli");
			if (application == null) {
				log.info("The client " + i
						+ " has no application, it will not be loaded");
				// This is break, not continue: a client without an application ends loading, and
				// clients with higher indexes are ignored.
				break;
			}

			// we got somebody to load
			String dealerId = props.getClientProp(i, "dealerId");
			String clientId = props.getClientProp(i, "clientId");
			A2AClient client = new A2AClient(hostName, application, dealerId,
					clientId, i);

			InetAddress inetAddr = null;
			Object authorizedHostKey = null;
			String clientAuthHost = null;
			try {
				inetAddr = InetAddress.getByName(hostName);
				// If we could resolve the host name, we use the address
				// as authID and the ip as key
				authorizedHostKey = inetAddr;
				clientAuthHost = inetAddr.getHostAddress();
			} catch (UnknownHostException e) {

			}

			// A name that is not a dotted quad overrides the resolved address, so such hosts are
			// keyed by lower-case name in both tables. A dotted quad that resolved keeps the
			// InetAddress in authorizedHosts and its text form in clientAuth. authorizedHosts
			// therefore mixes InetAddress and String keys, which is why its key type is Object.
			if (!isIPAddress(hostName)) {
				// If the name is not an IP address, we use the lower case
				// host name as authID and as key
				authorizedHostKey = hostName.toLowerCase();
				clientAuthHost = hostName.toLowerCase();
			}

			String charset = props.getClientProp(i, "charset");
			if (charset == null)
				charset = CHARSET;
			authorizedHosts.put(authorizedHostKey, charset);

			clientAuth.put(clientAuthHost + "|" + application, client);

			int appliType = getApplicationType(application);
			// Hashtable.put replaces, so when two clients map to the same key the one with the
			// later index gets the routing entry. A null dealerId or clientId becomes the text
			// "null" in the key, the same way getRecipient builds it.
			if (appliType == MUTUALIZED)
				mutCltFinder.put(application, client);
			else if (appliType == DOWN_UNIQUE)
				downUniqueCltFinder.put(application + "|" + dealerId, client);
			else if (appliType == DOWN_MULTIPLE)
				downMultCltFinder.put(application + "|" + dealerId + "|"
						+ clientId, client);

			// User information record
			if (i == 0) {
				log
						.info("Client X loaded :hostName-application-dealerId-clientId-IP address-charset");
			}
			String ipAddress = "notFound";
			if (inetAddr != null)
				ipAddress = inetAddr.getHostAddress();
			log.info("Client " + (i) + " loaded :" + hostName + "-"
					+ application + "-" + dealerId + "-" + clientId + "-"
					+ ipAddress + "-" + charset);
			i++;
		}

		// allow the testClient ip to connect to the A2A
		String testClientAppli = props.getMainProp("testClient.appli");

		// get the local host ip address
		InetAddress inetAddr = null;
		String testClientHostName = "127.0.0.1";
		try {
			inetAddr = InetAddress.getByName(testClientHostName);
		} catch (UnknownHostException e) {
			log.error("Cannot get the local host IP address", e);
		}

		// get the dealerId
		String testClientDealerId = certificate.getDealerId();
		A2AClient testClient = new A2AClient(testClientHostName,
				testClientAppli, testClientDealerId, null, i);
		// UTF8 is added below only when a configured client has not already set a charset for this
		// address.
		clientAuth.put(testClientHostName + "|" + testClientAppli, testClient);
		// the encoding for the localhost is set to UTF8
		if (authorizedHosts.containsKey(inetAddr) == false)
			authorizedHosts.put(inetAddr, "UTF8");

	}

	/**
	 * Launch the service
	 */
	private void runA2A() {
		// the current version of the A2A
		getA2ACurrentVersion();
		log.info("Start the A2A service version " + version);
		log.info("Time zone " + displayTimeZoneInfo());
		
		
		// Show the local proxy usage informations
		if ((props.getIPTProps("HTTPProxy") == null || props
				.getIPTProps("HTTPProxy").trim().length() == 0)
				&& (props.getIPTProps("HTTPProxyPort") == null || props
						.getIPTProps("HTTPProxyPort").trim().length() == 0)) {
			log.info("No local proxy used");
		} else {

			if (props.getIPTProps("HTTPProxy") != null
					&& props.getIPTProps("HTTPProxy").trim().length() != 0
					&& props.getIPTProps("HTTPProxyPort") != null
					&& props.getIPTProps("HTTPProxyPort").trim().length() != 0) {

				log.info("Local proxy used : "
						+ props.getIPTProps("HTTPProxy").trim() + ":"
						+ props.getIPTProps("HTTPProxyPort").trim());
				if (props.getIPTProps("ProxyUsername") != null
						&& props.getIPTProps("ProxyUsername").trim().length() != 0) {
					log.info("Local proxy username used : "
							+ props.getIPTProps("ProxyUsername").trim());
				}
				if (props.getIPTProps("ProxyPassword") != null
						&& props.getIPTProps("ProxyPassword").trim().length() != 0) {

					log.info("Local proxy username password fullfilled");
				} else {
					log.info("Local proxy username password not fullfilled");
				}

			} else {
				log.info("Invalid local proxy declaration...");
			}
		}
		
		// information on loaded certificate
		log.info("Certificate loaded : " + certificate.getDealerId() + "-"
				+ certificate.getCountry() + "-" + certificate.getUserId()
				+ "-" + certificate.getSerialNumber());

		// starting the listener on the control daemon
		if (stopService() == false) {
			log.info("Start the command listener...");
			// The command listener starts first so a stop request can arrive while the rest of
			// startup runs. Each later step checks stopService before it runs.
			startCommandListener();
			log.info("Command listener started");
		}

		// loading the application type
		if (stopService() == false) {
			log.info("Loading applications properties...");
			// Application types must be loaded before clients, since loadClients looks up each
			// client's type in appliTypes.
			loadApplicationsTypes();
			log.info("Applications properties loaded");
		}

		// loading the client destinations hashtables
		if (stopService() == false) {
			log.info("Loading clients properties...");
			loadClients();
			log.info("Clients properties loaded");
		}

		// create connection pool
		if (stopService() == false) {
			try {
				log.info("Creating connection pool...");
				createConnectionPool();
				log.info("Connection pool created");
			} catch (NumberFormatException e) {
				log.error("Error at pool setup", e);
				log.info("Service stopped");
				System.exit(1);
			}
		}

		// create cache managers
		if (stopService() == false) {
			log.debug("Creating the cache managers...");
			try {
				createCacheManagers();
			} catch (Exception e) {
				log.fatal("Error creating the cache managers, "
						+ e.getMessage() + ", stop the application");
				log.info("Service stopped");
				System.exit(1);
			}
			log.debug("Cache managers created");
		}

		// starting the listener for the clients connections
		if (stopService() == false) {
			try {
				log.info("Starting the clients connections listener...");
				startClientConnListener();
				log.info("Clients connections listener started");
			} catch (Exception e) {
				log.error("Error starting client connections listener", e);
			}
		}

		// run security protocol 0 and wait for its end
		if (stopService() == false) {
			processSecurityProtocol(A2ASecurityProtocols.AUTHENTICATION, true);
		}

		int permanentConnectionStatus = Integer.parseInt(props
				.getPoolProp("permanentConnectionStatus"));
		// Start listening for services requests if the permanentConnectionStatus = 1
		if (stopService() == false && permanentConnectionStatus == A2AConnectionPool.PERMANENT_CONNECTION_STATUS_TO_OPEN){
				// Protocol 1 runs to its end before the permanent connection is opened and the
				// service request listener is started. None of this happens unless
				// permanentConnectionStatus is 1.
				processSecurityProtocol(A2ASecurityProtocols.ROUTE, true);

				try {
					log.info("Starting the service request listener...");
					startServiceRequestListener();
					log.info("Service request listener started");
				} catch (Exception e) {
					log.error("Error starting command listener", e);
				}
		}

		// wait for the end of the command listener
		try {
			// The startup thread blocks here until the command listener ends. This is what keeps
			// runA2A from returning while the service runs.
			commandListener.join();
		} catch (InterruptedException ie) {
			log.info("InterruptedException joining the command listener thread");
		}

		log.info("Service stopped.");
	}

	/**
	 * Get the current A2A version
	 * 
	 * @return A2A version
	 */
	public static String getVersion() {
		return version;
	}

	/**
	 * Launch the listener for the clients connections
	 */
	private void startClientConnListener() throws Exception {
		clientConnectionsListener = new A2AClientConnectionsListener("CCL",
				props.getMainProp("server.port"));
		clientConnectionsListener.start();
	}

	/**
	 * Launch the thread that listen for commands on the supervisor socket
	 */
	private void startCommandListener() {
		commandListener = new A2ACommandListener(this);
		commandListener.start();
	}

	/**
	 * Launch the listener for the service requests from the gate way, at start or on the first
	 * identification; in the clients connections listener's group, as the status dump takes every
	 * thread of the client request listeners' group for one of them
	 */
	static void startServiceRequestListener() {
		getPool().initPermanentConnection();
		serviceRequestListener = new A2AServiceRequestListener(clientConnectionsListener.getThreadGroup(), "SRL");
		serviceRequestListener.start();
	}
}
