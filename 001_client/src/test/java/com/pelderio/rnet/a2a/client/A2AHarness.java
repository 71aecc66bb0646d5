package com.pelderio.rnet.a2a.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import com.pelderio.rnet.a2a.stubs.Gateway;

/**
 * Runs A2A as its main joins it: a temp copy of ../home with free ports and a site certificate
 * (certs/a2a.p12, certs/a2a.pwd, DN "UID=1001, OU=12345, C=FR"), the queue manager and gateway
 * of stubs/ in this JVM, the service in a child JVM (working dir = the copy, the MQ classes of stubs/
 * first on the class path, the preferences of stubs/prefs, ../stubs on PATH).
 */
class A2AHarness implements AutoCloseable {

	static final Path STUBS = Paths.get("..", "stubs").toAbsolutePath().normalize();

	final Path home;

	final int serverPort, daemonPort, mqiptPort;

	private Gateway gateway;

	private Process service;

	A2AHarness() throws Exception {
		home = copyHome(Files.createTempDirectory("a2a"));
		serverPort = freePort();
		daemonPort = freePort();
		mqiptPort = freePort();
		Path main = home.resolve("config/main.properties");
		Files.writeString(main, Files.readString(main).replaceAll("(?m)^server\\.port=.*", "server.port=" + serverPort)
				.replaceAll("(?m)^daemon\\.port=.*", "daemon.port=" + daemonPort)
				.replaceAll("(?m)^mqipt\\.port=.*", "mqipt.port=" + mqiptPort));
		output(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore",
				"certs/a2a.p12", "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret", "-alias", "a2a",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "UID=1001, OU=12345, C=FR"));
		writePassword(home.resolve("certs/a2a.pwd"), "secret");
	}

	/** A copy of the shipped home (../home) in dir, without its pom.xml and target */
	static Path copyHome(Path dir) throws IOException {
		Path shipped = Paths.get("..", "home").toAbsolutePath().normalize();
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path rel = shipped.relativize(p);
				if (rel.startsWith("target") || rel.toString().equals("pom.xml"))
					continue;
				if (Files.isDirectory(p))
					Files.createDirectories(dir.resolve(rel.toString()));
				else
					Files.copy(p, dir.resolve(rel.toString()));
			}
		}
		return dir;
	}

	/**
	 * Write a certificate password file as A2ACertificate reads it, with its cipher (the preferences
	 * of stubs/prefs: surefire points java.util.prefs.systemRoot at them): writeUTF in an object stream.
	 */
	static void writePassword(Path file, String password) throws Exception {
		Cipher cipher = A2ACertificate.getPasswordCipher(Cipher.ENCRYPT_MODE);
		try (ObjectOutputStream out = new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(file.toFile()), cipher))) {
			out.writeUTF(password);
		}
	}

	/** Start the queue manager and gateway of stubs/ on mqipt.port */
	void startGateway() throws IOException {
		gateway = new Gateway(Gateway.load(home.resolve("config/main.properties").toFile()), mqiptPort);
	}

	Gateway gateway() {
		return gateway;
	}

	void stopGateway() throws IOException {
		gateway.stop();
	}

	/** Start A2A -start and wait (20 s at most) for its route key */
	void startService() throws Exception {
		service = java("-start").redirectOutput(home.resolve("service.out").toFile()).start();
		waitFor("Route protocol ended successfully", 20);
	}

	/** Wait until the log holds text; false after seconds */
	boolean waitFor(String text, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10 && !log().contains(text); i++)
			Thread.sleep(100);
		return log().contains(text);
	}

	/** Wait for a file of the home's dir whose name starts with prefix; null after seconds */
	File waitForFile(String dir, String prefix, int seconds) throws InterruptedException {
		for (int i = 0; i <= seconds * 10; i++, Thread.sleep(100)) {
			File[] files = home.resolve(dir).toFile().listFiles((d, n) -> n.startsWith(prefix));
			if (files != null && files.length > 0)
				return files[0];
		}
		return null;
	}

	/** Wait for the service process to end; false after seconds */
	boolean waitForServiceEnd(int seconds) throws InterruptedException {
		return service.waitFor(seconds, TimeUnit.SECONDS);
	}

	/** Run A2A with a command (-ping, -status, -stop) and return its output */
	String a2a(String command) throws Exception {
		return output(java(command));
	}

	String log() throws IOException {
		Path log = home.resolve("log/A2A.log");
		return Files.exists(log) ? Files.readString(log) : "";
	}

	/** One request on server.port, its reply */
	String request(String request) throws IOException {
		try (Socket s = connect()) {
			write(s, request);
			return read(s);
		}
	}

	Socket connect() throws IOException {
		Socket s = new Socket("127.0.0.1", serverPort);
		s.setSoTimeout(15000);
		return s;
	}

	void write(Socket s, String message) throws IOException {
		s.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
		s.getOutputStream().flush();
	}

	/** Read one message, up to its footer */
	String read(Socket s) throws IOException {
		InputStream in = s.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while (!b.toString(StandardCharsets.UTF_8).endsWith("</A2A>") && (c = in.read()) != -1)
			b.write(c);
		return b.toString(StandardCharsets.UTF_8).trim();
	}

	/** A gateway-started request, its reply or null after timeout ms */
	String gatewaySend(String request, int timeout) {
		return gateway.send(request, timeout);
	}

	private ProcessBuilder java(String command) throws Exception {
		String cp = Paths.get(Gateway.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ System.getProperty("java.class.path");
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.prefs.systemRoot=" + STUBS.resolve("prefs"), "-cp", cp, "com.pelderio.rnet.a2a.client.A2A", command);
		pb.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
		return pb.directory(home.toFile()).redirectErrorStream(true);
	}

	private String output(ProcessBuilder pb) throws Exception {
		Process p = pb.directory(home.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(30, TimeUnit.SECONDS);
		return out;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public void close() throws Exception {
		if (service != null && service.isAlive()) {
			service.destroyForcibly();
			service.waitFor();
		}
		if (gateway != null)
			gateway.stop();
		try (Stream<Path> files = Files.walk(home)) {
			files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
