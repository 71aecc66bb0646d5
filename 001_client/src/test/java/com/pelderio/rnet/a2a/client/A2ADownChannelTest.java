package com.pelderio.rnet.a2a.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.FutureTask;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The service's down channel, run as A2A -start from a copy of the home with the gateway of stubs/:
 * identification, gateway-started requests, internal services.
 */
public class A2ADownChannelTest {

	/** A local application identifies itself and keeps its socket open */
	private static Socket identify(A2AHarness h, String application, String dealerId) throws Exception {
		Socket s = h.connect();
		h.write(s, "<A2A application=\"" + application + "\" dealerId=\"" + dealerId + "\" identification=\"yes\"></A2A>");
		assertTrue(h.read(s).contains("returnCode=\"0000\""));
		return s;
	}

	/** A gateway-started request to dealer 12345 */
	private static String down(String attributes, String content) {
		return "<A2A recipient=\"12345\" country=\"FR\" " + attributes + ">" + content + "</A2A>";
	}

	/** Send a gateway-started request to a type 3 service and have the application answer it */
	private static String order(A2AHarness h, Socket s, String attributes, String content) throws Exception {
		FutureTask<String> reply = new FutureTask<String>(() -> h.gatewaySend(down(attributes + " service=\"ORDER\"", content), 8000));
		new Thread(reply).start();
		assertTrue(h.read(s).endsWith(">" + content + "</A2A>"));
		h.write(s, "<A2A>done " + content + "</A2A>");
		return reply.get();
	}

	@Test
	public void identificationStartsTheServiceRequestListener() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			Path pool = h.home.resolve("config/pool.properties");
			Files.writeString(pool, Files.readString(pool).replaceAll("(?m)^permanentConnectionStatus=.*", "permanentConnectionStatus=0"));
			h.startGateway();
			// the route key startService waits for comes with the first identification
			FutureTask<Socket> app = new FutureTask<Socket>(() -> {
				h.waitFor("Authentication protocol ended successfully", 20);
				return identify(h, "MUTAPP", "0");
			});
			new Thread(app).start();
			h.startService();
			assertTrue(order(h, app.get(), "application=\"MUTAPP\" dealerId=\"12345\"", "o").endsWith(">done o</A2A>"));

			// -status dumps the listener in a whole file, -stop stops and joins it
			h.a2a("-status");
			String status = "";
			for (int i = 0; i < 50 && !status.endsWith("</A2A>"); i++, Thread.sleep(100))
				try (Stream<Path> files = Files.list(h.home.resolve("log"))) {
					for (Path p : (Iterable<Path>) files.filter(p -> p.getFileName().toString().startsWith("a2astatus_"))::iterator)
						status = Files.readString(p);
				}
			assertTrue(status.endsWith("</A2A>") && status.contains("<threadName>SRL</threadName>")
					&& status.contains("<service>ECHO</service>"), status);
			h.a2a("-stop");
			assertTrue(h.waitForServiceEnd(10));
			assertTrue(h.log().contains("Service requests listener stopped"));
		}
	}

	@Test
	public void gatewayRequestsReachTheirApplication() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			// declared but not identified: 0303; no such client or application: 0401
			assertTrue(h.gatewaySend(down("application=\"MULTIAPP\" dealerId=\"12345\" clientId=\"C1\" service=\"ORDER\" timeout=\"500\"", ""),
					8000).contains("returnCode=\"0303\""));
			assertTrue(h.gatewaySend(down("application=\"DOWNAPP\" dealerId=\"99999\" service=\"ORDER\"", ""), 8000)
					.contains("returnCode=\"0401\""));
			assertTrue(h.gatewaySend(down("application=\"NOAPP\" dealerId=\"12345\" service=\"ORDER\"", ""), 8000)
					.contains("returnCode=\"0401\""));
			// a service with no type but a timeout gets no answer, and no handler fails, before and after
			// identification
			String noType = down("application=\"MULTIAPP\" dealerId=\"12345\" clientId=\"C1\" service=\"NOTYPE\" timeout=\"500\"", "");
			assertNull(h.gatewaySend(noType, 1500));

			// mutualized, down unique, down multiple: the type 3 reply goes back to the gateway
			for (String[] a : new String[][] { { "MUTAPP", "0", "" }, { "DOWNAPP", "12345", "" }, { "MULTIAPP", "12345", " clientId=\"C1\"" } }) {
				String reply = order(h, identify(h, a[0], a[1]), "application=\"" + a[0] + "\" dealerId=\"12345\"" + a[2], a[0]);
				assertTrue(reply.contains("returnCode=\"0000\"") && reply.endsWith(">done " + a[0] + "</A2A>"), reply);
			}
			assertNull(h.gatewaySend(noType, 1500));
			String out = Files.readString(h.home.resolve("service.out"));
			assertFalse(out.contains("Exception in thread"), out);
		}
	}

	@Test
	public void internalServicesAnswer() throws Exception {
		try (A2AHarness h = new A2AHarness()) {
			h.startGateway();
			h.startService();
			String probe = down("application=\"A2A\" dealerId=\"12345\" service=\"PROBE\"", "");
			assertTrue(h.gatewaySend(probe, 8000).contains("returnCode=\"0000\""));

			String info = h.gatewaySend(down("application=\"A2A\" dealerId=\"12345\" service=\"INFO\"", "<Info>"
					+ "<PropertyFile><propertyfilename>config/main.properties</propertyfilename><key>server.port</key></PropertyFile>"
					+ "<File><filename>ORDER.properties</filename><filelocation>config</filelocation></File>"
					+ "<Application><applicationname>MULTIAPP</applicationname></Application>"
					+ "<Service><servicename>ECHO</servicename></Service>"
					+ "<Log><Type>log/A2A.log</Type><Begin>" + LocalDate.now() + "</Begin><End>" + LocalDate.now() + "</End></Log>"
					+ "<Registry><Key>CurrentVersion</Key></Registry></Info>"), 8000);
			assertEquals(6, info.split("<status><!\\[CDATA\\[OK").length - 1, info);
			assertTrue(info.contains("<value><![CDATA[" + h.serverPort + "]]>") && info.contains("Probe request received"), info);

			// notif: no reply, the route protocol again, and requests come with the new key
			String key = h.gateway().routeKey("12345");
			assertNull(h.gatewaySend(down("application=\"A2A\" dealerId=\"12345\" service=\"NOTIF\"", ""), 1000));
			for (int i = 0; i < 50 && h.log().split("Route protocol ended successfully").length < 3; i++)
				Thread.sleep(100);
			assertEquals(3, h.log().split("Route protocol ended successfully").length);
			assertNotEquals(key, h.gateway().routeKey("12345"));
			assertTrue(h.gatewaySend(probe, 8000).contains("returnCode=\"0000\""));
		}
	}
}
