// Stand-in for the MQ queue manager, the MQ Internet Pass-Thru in front of it and the central gateway.
package com.pelderio.rnet.a2a.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the MQ queue manager (reached through the MQ Internet Pass-Thru) and for the central
 * gateway behind it. It listens on loopback at the home's mqipt.port for the stand-in com.ibm.mq
 * classes, keeps named queues in memory and serves PUT and GET (correlation id matching, the get's
 * wait interval, reason 2033 when nothing comes, message expiry). As the gateway it answers what
 * arrives on sendRequestQueue on getResponseQueue, correlation id = the request's message id:
 * authentication phase 1 gets an authMessage, phase 2 is accepted, the route request gets a
 * routeKey, any other request gets "SERVICE CONTENT" (the service name and the content
 * upper-cased). SEND puts a gateway-started request on getRequestQueue, correlation id = the route
 * key given to its recipient (dealerId), and waits for the reply on sendResponseQueue.
 * <p>
 * Run from the A2A home (names and port come from config/main.properties):
 * <pre>
 *   Gateway [port]                        serve until killed
 *   Gateway send &lt;request-xml&gt; [ms]      ask the running one to send a gateway-started request,
 *                                         print the reply (exit 1 when none comes in ms, 10000)
 * </pre>
 */
public class Gateway {

	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Properties props;

	private final ServerSocket server;

	private final Map<String, List<Message>> queues = new HashMap<String, List<Message>>();

	/** the route key given last to each dealerId, and the last one given */
	private final Map<String, String> routeKeys = new ConcurrentHashMap<String, String>();

	private volatile String lastRouteKey = null;

	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	private final AtomicLong ids = new AtomicLong();

	private volatile boolean running = true;

	/** A queued message as the client puts it */
	private static class Message {
		byte[] messageId, correlationId, data;
		String applicationIdData;
		int expiry;
		long expiresAt;

		Message(byte[] messageId, byte[] correlationId, String applicationIdData, int expiry, byte[] data) {
			this.messageId = messageId;
			this.correlationId = correlationId;
			this.applicationIdData = applicationIdData;
			this.expiry = expiry;
			this.data = data;
			// the expiry is in tenths of a second
			expiresAt = expiry < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + expiry * 100L;
		}
	}

	/**
	 * Listen on 127.0.0.1:port and start answering as the gateway.
	 * 
	 * @param props the A2A home's main.properties (queue and service names)
	 */
	public Gateway(Properties props, int port) throws IOException {
		this.props = props;
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(this::accept, "gateway-accept");
		daemon(this::answer, "gateway");
	}

	/** The properties of a main.properties file */
	public static Properties load(File mainProperties) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(mainProperties)) {
			p.load(in);
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		Properties p = load(new File("config", "main.properties"));
		int port = Integer.parseInt(p.getProperty("mqipt.port").trim());
		if (args.length > 1 && args[0].equals("send")) {
			String reply = send(port, args[1], args.length > 2 ? Integer.parseInt(args[2]) : 10000);
			System.out.println(reply == null ? "No reply" : reply);
			System.exit(reply == null ? 1 : 0);
		}
		Gateway gateway = new Gateway(p, args.length > 0 ? Integer.parseInt(args[0]) : port);
		System.out.println("Queue manager and gateway listening on 127.0.0.1:" + gateway.server.getLocalPort());
		Thread.currentThread().join();
	}

	/** The route key given last to this dealerId, null if none */
	public String routeKey(String dealerId) {
		return routeKeys.get(dealerId);
	}

	/** Stop listening and drop every connection */
	public void stop() throws IOException {
		running = false;
		server.close();
		for (Socket s : sockets)
			s.close();
		synchronized (queues) {
			queues.notifyAll();
		}
	}

	/**
	 * Send a gateway-started request to the A2A service that got the recipient's route key, and
	 * wait for its reply.
	 * 
	 * @return the reply, null if none came within timeout ms
	 */
	public String send(String request, int timeout) {
		Map<String, String> a = attributes(request);
		String key = routeKeys.get(String.valueOf(a.getOrDefault("recipient", a.get("dealerId"))));
		if (key == null)
			key = lastRouteKey;
		byte[] id = newId();
		put(props.getProperty("getRequestQueue").trim(), new Message(id, key == null ? null : key.getBytes(StandardCharsets.UTF_8),
				"1208:", timeout / 100, request.getBytes(StandardCharsets.UTF_8)));
		Message reply = get(props.getProperty("sendResponseQueue").trim(), id, timeout);
		return reply == null ? null : new String(reply.data, StandardCharsets.UTF_8);
	}

	/**
	 * Have the running program at 127.0.0.1:port send a gateway-started request (see send).
	 */
	public static String send(int port, String request, int timeout) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			DataInputStream in = new DataInputStream(s.getInputStream());
			out.writeUTF("SEND");
			writeBytes(out, request.getBytes(StandardCharsets.UTF_8));
			out.writeInt(timeout);
			out.flush();
			return in.readInt() == 0 ? new String(readBytes(in), StandardCharsets.UTF_8) : null;
		}
	}

	private void accept() {
		while (running) {
			try {
				Socket s = server.accept();
				sockets.add(s);
				daemon(() -> serve(s), "gateway-connection");
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	/** Serve one connection: PUT, GET and SEND until it closes */
	private void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true) {
				String op = in.readUTF();
				if (op.equals("PUT")) {
					String queue = in.readUTF();
					put(queue, new Message(readBytes(in), readBytes(in), in.readUTF(), in.readInt(), readBytes(in)));
					out.writeInt(0);
				} else if (op.equals("GET")) {
					String queue = in.readUTF();
					Message m = get(queue, readBytes(in), in.readInt());
					out.writeInt(m == null ? 2033 : 0);
					if (m != null) {
						writeBytes(out, m.messageId);
						writeBytes(out, m.correlationId);
						out.writeUTF(m.applicationIdData);
						out.writeInt(m.expiry);
						writeBytes(out, m.data);
					}
				} else if (op.equals("SEND")) {
					String reply = send(new String(readBytes(in), StandardCharsets.UTF_8), in.readInt());
					out.writeInt(reply == null ? 2033 : 0);
					if (reply != null)
						writeBytes(out, reply.getBytes(StandardCharsets.UTF_8));
				}
				out.flush();
			}
		} catch (IOException e) {
			// the client has gone
		} finally {
			sockets.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private void put(String queue, Message m) {
		synchronized (queues) {
			queues.computeIfAbsent(queue, q -> new ArrayList<Message>()).add(m);
			queues.notifyAll();
		}
	}

	/**
	 * Take the first unexpired message whose correlation id matches (null or all zeros matches
	 * any), waiting up to wait ms (negative: no limit); null when none comes.
	 */
	private Message get(String queue, byte[] correlationId, int wait) {
		long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait;
		boolean any = correlationId == null || Arrays.equals(correlationId, new byte[correlationId.length]);
		synchronized (queues) {
			while (running) {
				long now = System.currentTimeMillis();
				Iterator<Message> i = queues.computeIfAbsent(queue, q -> new ArrayList<Message>()).iterator();
				while (i.hasNext()) {
					Message m = i.next();
					if (m.expiresAt < now) {
						i.remove();
					} else if (any || Arrays.equals(correlationId, m.correlationId)) {
						i.remove();
						return m;
					}
				}
				if (end <= now)
					return null;
				try {
					queues.wait(end - now);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
		return null;
	}

	/** The gateway: answer each request of sendRequestQueue on getResponseQueue */
	private void answer() {
		while (running) {
			Message m = get(props.getProperty("sendRequestQueue").trim(), null, 1000);
			if (m != null) {
				String reply = reply(new String(m.data, StandardCharsets.UTF_8));
				put(props.getProperty("getResponseQueue").trim(), new Message(newId(), m.messageId, "1208:", -1,
						reply.getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	/** The gateway's answer to a client request, computed from it */
	private String reply(String request) {
		Map<String, String> a = attributes(request);
		String service = String.valueOf(a.get("service"));
		String dealerId = a.get("dealerId");
		int start = request.indexOf('>') + 1;
		int end = request.indexOf("</A2A>");
		String content = request.substring(start, end < start ? request.length() : end);
		System.out.println("Gateway: " + service + " request from dealer " + dealerId);
		if (service.equals(props.getProperty("autService", "").trim())) {
			// phase 1 gets the message to encrypt with the certificate's private key, phase 2 is accepted
			if ("1".equals(a.get("phase")))
				return "<A2A returnCode=\"0000\" authMessage=\"" + dealerId + "." + a.get("userId") + "."
						+ Long.toString(System.nanoTime(), 36) + "\"></A2A>";
			return "<A2A returnCode=\"0000\"></A2A>";
		}
		if (service.equals(props.getProperty("routeService", "").trim())) {
			String key = dealerId + "." + Long.toString(System.nanoTime(), 36);
			key = key.substring(0, Math.min(24, key.length()));
			routeKeys.put(String.valueOf(dealerId), key);
			lastRouteKey = key;
			return "<A2A returnCode=\"0000\" routeKey=\"" + key + "\"></A2A>";
		}
		return "<A2A returnCode=\"0000\" service=\"" + service + "\">" + service + " " + content.toUpperCase() + "</A2A>";
	}

	private static Map<String, String> attributes(String message) {
		Map<String, String> a = new HashMap<String, String>();
		int end = message.indexOf('>');
		Matcher m = ATTRIBUTE.matcher(end < 0 ? message : message.substring(0, end));
		while (m.find())
			a.put(m.group(1), m.group(2));
		return a;
	}

	/** A new 24-byte message id */
	private byte[] newId() {
		String id = "GW" + Long.toString(System.nanoTime(), 36) + "." + ids.incrementAndGet();
		return String.format("%-24.24s", id).getBytes(StandardCharsets.US_ASCII);
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** A byte array on the wire, as the stand-in com.ibm.mq classes and this program exchange them */
	public static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		if (b != null)
			out.write(b);
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] b = new byte[length];
		in.readFully(b);
		return b;
	}
}
