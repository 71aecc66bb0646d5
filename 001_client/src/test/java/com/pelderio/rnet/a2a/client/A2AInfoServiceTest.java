/*
 * Runs A2AInfoService end to end on a temporary copy of the shipped home and checks its whole
 * reply text. The test method prepares a log and a binary file, then starts this class's main in a
 * child JVM whose working directory is that copy. The child prints the response, and the test
 * compares it character for character with an expected reply built from the home's own files.
 */
package com.pelderio.rnet.a2a.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The info service: A2AInfoService, run from an A2A home, answers each element of an info request under
 * the element's own name, and reports the one it cannot answer.
 */
public class A2AInfoServiceTest {

	@TempDir
	Path home;

	/**
	 * Run in a child JVM with the home as working directory: prints the response to the request
	 * given.
	 */
	public static void main(String[] args) throws Exception {
		// A2A.props is a static field shared with the service, and the Application element reads
		// its settings through it, so it must be set before getResponse.
		A2A.props = new A2AProperties();
		A2AHeader header = new A2AHeader(A2AMessage.SERVICE_REQUEST);
		header.setAttributeValue("service", "INFO");
		A2AMessage response = new A2AInfoService(new A2AMessage(A2AMessage.SERVICE_REQUEST, header, args[0]))
				.getResponse();
		// The header and content are printed with nothing between them, which is what the test's
		// single expected string assumes.
		System.out.print(response.getHeaderAsString() + response.getContent());
	}

	private static String e(String name, String text) {
		return "<" + name + "><![CDATA[" + text + "]]></" + name + ">";
	}

	@Test
	public void infoAnswersEachElement() throws Exception {
		A2AHarness.copyHome(home);
		// The lines sit around the window: with Begin and End of 2024-05-02, the 05-01 line sorts
		// below Begin, the 05-02 line cut to ten characters equals End, the trace has no leading
		// digit so it stays with it, and the cut 05-03 line is above End.
		Files.writeString(home.resolve("log/A2A.log"), "2024-05-01 23:59:59,999 INFO before\n"
				+ "2024-05-02 10:00:00,000 ERROR inside\njava.io.IOException: trace\n2024-05-03 00:00:00,000 INFO after\n");
		Files.write(home.resolve("log/a.bin"), new byte[] { 0, (byte) 0xff, 60 });
		// The reply lists element kinds in the service's fixed order. This request already follows
		// that order, and its two PropertyFile elements give one success and one K0.
		String request = "<Info>"
				+ "<PropertyFile><propertyfilename>config/main.properties</propertyfilename><key>server.port</key></PropertyFile>"
				+ "<PropertyFile><propertyfilename>config/main.properties</propertyfilename><key>nokey</key></PropertyFile>"
				+ "<File><filename>ECHO.properties</filename><filelocation>config</filelocation></File>"
				+ "<UUEFile><UUEfilename>a.bin</UUEfilename><UUEfilelocation>log</UUEfilelocation></UUEFile>"
				+ "<Application><applicationname>DOWNAPP</applicationname></Application>"
				+ "<Service><servicename>ORDER</servicename></Service>"
				+ "<Log><Type>log/A2A.log</Type><Begin>2024-05-02</Begin><End>2024-05-02</End></Log>"
				+ "<Registry><Key>CurrentVersion</Key></Registry></Info>";

		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), A2AInfoServiceTest.class.getName(), request)
				.directory(home.toFile()).redirectError(Redirect.INHERIT);
		pb.environment().put("PATH",
				Paths.get("..", "stubs").toAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		// Reading all of stdout before waitFor keeps the child from blocking on a full pipe.
		String response = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());

		String ok = e("status", "OK");
		assertEquals("<A2A service=\"INFO\"><Info>"
				+ "<PropertyFile>" + e("propertyfilename", "config/main.properties") + e("key", "server.port") + ok
				+ e("value", "29000") + "</PropertyFile>"
				+ "<PropertyFile>" + e("propertyfilename", "config/main.properties") + e("key", "nokey")
				+ e("status", "K0") + e("comment", A2AException.class.getName() + ": No property nokey") + "</PropertyFile>"
				+ "<File>" + e("filename", "ECHO.properties") + e("filelocation", "config") + ok
				+ e("value", Files.readString(home.resolve("config/ECHO.properties"))) + "</File>"
				+ "<UUEFile>" + e("UUEfilename", "a.bin") + e("UUEfilelocation", "log") + ok + e("value", "AP88")
				+ "</UUEFile>"
				+ "<Application>" + e("applicationname", "DOWNAPP") + ok
				+ e("value", "mutualized=0\ndown=1\nmultiple=0") + "</Application>"
				+ "<Service>" + e("servicename", "ORDER") + ok
				+ e("value", Files.readString(home.resolve("config/ORDER.properties"))) + "</Service>"
				+ "<Log>" + e("Type", "log/A2A.log") + e("Begin", "2024-05-02") + e("End", "2024-05-02") + ok
				+ e("value", "2024-05-02 10:00:00,000 ERROR inside\njava.io.IOException: trace\n") + "</Log>"
				+ "<Registry>" + e("Key", "CurrentVersion") + ok + e("value", "1.0") + "</Registry>"
				+ "</Info>", response);
	}
}
