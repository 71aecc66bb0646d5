package com.pelderio.rnet.a2a.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The service's start, relay, cache and control commands, through A2A's main run from a copy of the
 * home, against the queue manager and gateway of stubs/.
 */
class A2AServiceTest {

	static final String ECHO = "<A2A application=\"MUTAPP\" dealerId=\"12345\" service=\"ECHO\">hello</A2A>";

	/** certificate, authentication, route key, client port */
	@Test
	void start() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			String log = h.log();
			assertTrue(log.contains("Certificate loaded : 12345-FR-1001-"), log);
			assertTrue(log.contains("Authentication protocol ended successfully"), log);
			assertTrue(log.contains("Route protocol ended successfully"), log);
			assertTrue(log.contains("Listening on port " + h.serverPort), log);
			assertNotNull(h.gateway().routeKey("12345"));
		}
	}

	/** relayed with 0000 and archived; 0105 bad header, 0201 unknown client or dealerId, 0103/0102 gateway gone */
	@Test
	void relay() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			String reply = h.request(ECHO);
			assertTrue(reply.contains("returnCode=\"0000\"") && reply.endsWith(">ECHO HELLO</A2A>"), reply);
			assertNotNull(h.waitForFile("messages/ECHO/out", "client0.", 5));
			assertNotNull(h.waitForFile("messages/ECHO/in", "client0.", 5));
			// a client that shuts its output once it has sent still gets its reply
			try (Socket s = h.connect()) {
				h.write(s, ECHO);
				s.shutdownOutput();
				assertTrue(h.read(s).endsWith(">ECHO HELLO</A2A>"));
			}
			assertTrue(h.request(ECHO.replace("12345", "12x")).contains("returnCode=\"0105\""));
			assertTrue(h.request(ECHO.replace("MUTAPP", "NOAPP")).contains("returnCode=\"0201\""));
			assertTrue(h.request(ECHO.replace("MUTAPP", "MULTIAPP").replace("12345", "999")).contains("returnCode=\"0201\""));
			h.stopGateway();
			reply = h.request(ECHO);
			assertTrue(reply.contains("returnCode=\"0103\"") || reply.contains("returnCode=\"0102\""), reply);
		}
	}

	/** a cached reply answers once the gateway is gone, an emptied one does not */
	@Test
	void cache() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			String request = ECHO.replace(">hello", " cache=\"yes\" key=\"K1\">cached");
			assertTrue(h.request(request).endsWith(">ECHO CACHED</A2A>"));
			assertNotNull(h.waitForFile("messages/ECHO/in", "client0.", 5));
			h.stopGateway();
			String reply = h.request(request);
			assertTrue(reply.contains("returnCode=\"0000\"") && reply.endsWith(">ECHO CACHED</A2A>"), reply);
			// an emptied cached reply is passed over: the request goes on to the gateway
			Files.write(h.waitForFile("messages/ECHO/in", "client0.", 0).toPath(), new byte[0]);
			reply = h.request(request);
			assertTrue(reply.contains("returnCode=\"0103\"") || reply.contains("returnCode=\"0102\""), reply);
		}
	}

	/** the stored replies answer while the cache is being indexed (held here on a pipe in the folder) */
	@Test
	void cacheWhileIndexing() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			Path in = Files.createDirectories(h.home.resolve("messages/ECHO/in"));
			for (int i = 10; i < 30; i++)
				Files.writeString(in.resolve("client0.20240101_0000000" + i + ".in"),
						"<A2A service=\"ECHO\" returnCode=\"0000\" key=\"K" + i + "\">ECHO K" + i + "</A2A>");
			for (int i = 0; i < 2; i++) {
				Path fifo = in.resolve("pipe.20240101_00000000" + i + ".in");
				assertTrue(new ProcessBuilder("mkfifo", fifo.toString()).start().waitFor() == 0);
				// the start's first reading gets a line; the indexing thread's waits
				Thread writer = new Thread(() -> {
					try {
						Files.writeString(fifo, "<A2A>\n");
					} catch (Exception e) {
					}
				});
				writer.setDaemon(true);
				writer.start();
			}
			h.startGateway();
			h.startService();
			h.stopGateway();
			for (int i = 10; i < 30; i++) {
				String reply = h.request(ECHO.replace(">hello", " cache=\"yes\" key=\"K" + i + "\">x"));
				assertTrue(reply.contains("returnCode=\"0000\"") && reply.endsWith(">ECHO K" + i + "</A2A>"), reply);
			}
		}
	}

	/** -ping, -status, -stop */
	@Test
	void commands() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			assertTrue(h.a2a("-ping").contains("A2A is alive"));
			h.a2a("-status");
			h.a2a("-stop");
			assertTrue(h.waitForServiceEnd(10));
			// the listener dumps the status before it reads the stop
			String dump = Files.readString(h.waitForFile("log", "a2astatus_", 0).toPath());
			assertTrue(dump.contains("<A2AClientConnectionsListener") && dump.contains("<A2ACacheManager ")
					&& dump.contains("<A2AConnectionPool>"), dump);
			assertTrue(h.log().contains("MQ connection pool destroyed"), h.log());
			assertTrue(h.a2a("-ping").contains("A2A is not running"));
		}
	}
}
