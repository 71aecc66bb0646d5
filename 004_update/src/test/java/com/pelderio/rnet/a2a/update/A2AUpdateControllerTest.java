/*
 * Tests the updater by running its main in a separate JVM against copies of the shipped home in a
 * temporary folder. Each run writes the update XML into update/in and reads back the single
 * response file left in update/out. One test applies the shipped example and checks every change
 * it makes. Another applies it again with the log4jupdate_path setting removed. A third sends
 * three failing updates and checks, through a snapshot of the home's files, that nothing changed.
 */
package com.pelderio.rnet.a2a.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A2AUpdateController run from a copy of the shipped home, with home/update/example.
 */
public class A2AUpdateControllerTest {

	/**
	 * One folder per test, holding each named home and out.txt.
	 */
	@TempDir
	Path tmp;

	/** A copy of the shipped home as the build lays it out (no .gitkeep), with a jar/A2A.jar. */
	private Path home(String name) throws Exception {
		// Each name gives a separate copy, so one test can run several updates from a clean start.
		Path shipped = Paths.get("..", "home"), home = tmp.resolve(name);
		try (Stream<Path> s = Files.walk(shipped)) {
			// Folders are created on their own, so a folder that holds only a .gitkeep still
			// exists in the copy.
			for (Path p : (Iterable<Path>) s::iterator) {
				// The path is taken relative to the shipped home, so only the top-level pom.xml
				// and target are left out.
				Path rel = shipped.relativize(p);
				if (Files.isDirectory(p) && !rel.startsWith("target"))
					Files.createDirectories(home.resolve(rel));
				else if (Files.isRegularFile(p) && !rel.startsWith("target") && !rel.toString().equals("pom.xml")
						&& !rel.endsWith(".gitkeep"))
					Files.copy(p, home.resolve(rel));
			}
		}
		// An empty file is enough here; these tests never read its content.
		Files.writeString(home.resolve("jar/A2A.jar"), "");
		return home;
	}

	/** Puts the update in update/in, runs the updater's main from the home and gives its response. */
	private String update(Path home, String xml) throws Exception {
		Files.writeString(home.resolve("update/in/update.xml"), xml);
		// The "." argument is passed to main, and stdout and stderr go together into out.txt,
		// which each run overwrites.
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), A2AUpdateController.class.getName(), ".")
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile());
		// ../stubs, made absolute, goes ahead of PATH, so programs the updater starts by name are
		// looked up there first.
		pb.environment().put("PATH", new File("../stubs").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		// The exit code is expected to be 0 even when the update fails; the status is in the
		// response.
		assertEquals(0, pb.start().waitFor());
		File[] out = home.resolve("update/out").toFile().listFiles();
		// The response file's name isn't known beforehand, so the folder is listed and must hold
		// exactly one file.
		assertEquals(1, out.length);
		return Files.readString(out[0].toPath());
	}

	private Properties props(Path home, String file) throws Exception {
		Properties p = new Properties();
		try (FileReader r = new FileReader(home.resolve(file).toFile())) {
			p.load(r);
		}
		return p;
	}

	/** Every file of the home but the saved versions, the responses and the log. */
	private Map<String, String> files(Path home) throws Exception {
		// Snapshot of path to content, sorted by path. Files are read as ISO-8859-1 so binary
		// files such as logo.bin decode without error.
		try (Stream<Path> s = Files.walk(home)) {
			return s.filter(Files::isRegularFile).map(home::relativize)
					.filter(p -> !p.startsWith("A2AVersions") && !p.startsWith("update/out") && !p.startsWith("log"))
					.collect(Collectors.toMap(Path::toString, p -> {
						try {
							return Files.readString(home.resolve(p), StandardCharsets.ISO_8859_1);
						} catch (Exception e) {
							// The lambda can't throw a checked exception, so it wraps it.
							throw new RuntimeException(e);
						}
					}, (a, b) -> a, TreeMap::new));
		}
	}

	@Test
	public void updateAppliesTheExample() throws Exception {
		// Read before the update so it can be compared with the copy saved into A2AVersions.
		Path home = home("home");
		String log4j = Files.readString(home.resolve("config/log4j.properties"));
		String xml = Files.readString(Paths.get("..", "home", "update", "example"));
		assertEquals("<A2AUpdate><Update><status>OK</status></Update></A2AUpdate>", update(home, xml));

		// A successful update removes its input file.
		assertEquals(0, home.resolve("update/in").toFile().list().length);
		Properties p = props(home, "config/log4j.properties");
		assertEquals("true", p.getProperty("log4j.appender.A1.Append"));
		assertEquals("WARN, A1", p.getProperty("log4j.rootLogger"));
		assertNull(p.getProperty("log4j.appender.A1.DatePattern"));
		assertEquals("A2A 1.1 tools\nsecond line", Files.readString(home.resolve("tools/readme.txt")));
		// Bytes 0, 1, 2, 3, 0xFF and 0xFE, written as signed Java bytes.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, -1, -2 }, Files.readAllBytes(home.resolve("tools/logo.bin")));
		assertFalse(Files.exists(home.resolve("tools/draft.txt")) || Files.exists(home.resolve("tools/draft.bin")));
		p = props(home, "config/applications.properties");
		assertEquals("[MUTAPP, DOWNAPP, MULTIAPP, A2ATEST, NEWAPP]", "[" + p.getProperty("appli0.name") + ", " + p.getProperty("appli1.name")
				+ ", " + p.getProperty("appli2.name") + ", " + p.getProperty("appli3.name") + ", " + p.getProperty("appli4.name") + "]");
		assertNull(p.getProperty("appli5.name"));
		assertEquals("1", p.getProperty("NEWAPP.multiple"));
		p = props(home, "config/services.properties");
		// A null service3 shows the list was renumbered from 0 with no gap.
		assertEquals("ECHO ORDER STOCK null", p.getProperty("service0") + " " + p.getProperty("service1") + " " + p.getProperty("service2")
				+ " " + p.getProperty("service3"));
		assertEquals("8000", props(home, "config/ECHO.properties").getProperty("delai_retour"));
		assertEquals("1", props(home, "config/STOCK.properties").getProperty("type"));
		assertFalse(Files.exists(home.resolve("config/DRAFT.properties")));
		// the old home is saved, the version left is added to the registry's history, the new one is current
		File[] saved = home.resolve("A2AVersions/1.0").toFile().listFiles();
		// Takes the first entry, so the test expects A2AVersions/1.0 to hold a single saved
		// folder.
		assertEquals(log4j, Files.readString(saved[0].toPath().resolve("config/log4j.properties")));
		String registry = Files.readString(home.resolve("bin/registry"));
		// The registry text is the failure message, so a mismatch shows the whole file.
		assertTrue(registry.contains("HistoryVersion\tREG_SZ\tnull|1.0\n") && registry.contains("CurrentVersion\tREG_SZ\t1.1\n"), registry);
	}

	@Test
	public void updateRunsWithoutItsLogSetting() throws Exception {
		Path home = home("nolog");
		Path main = home.resolve("config/main.properties");
		// (?m) lets ^ match at each line start, so the log4jupdate_path line and its line break
		// are removed.
		Files.writeString(main, Files.readString(main).replaceAll("(?m)^log4jupdate_path=.*\n", ""));
		assertEquals("<A2AUpdate><Update><status>OK</status></Update></A2AUpdate>",
				update(home, Files.readString(Paths.get("..", "home", "update", "example"))));
	}

	@Test
	public void failedUpdatesLeaveTheHomeAsItWas() throws Exception {
		String xml = Files.readString(Paths.get("..", "home", "update", "example"));
		// not well-formed, and the installed version is not the one expected: nothing saved, nothing restored
		String[] updates = { xml.replace("</A2AUpdate>", ""), xml.replace("<CurrentVersion>1.0<", "<CurrentVersion>0.9<"),
				// a second property file whose change names a missing key, after the first is written
				xml.replace("</PropertyFile>", "</PropertyFile><PropertyFile><propertyfilename>config/main.properties"
						+ "</propertyfilename><changeproperty><key>nokey</key><value>1</value></changeproperty></PropertyFile>") };
		for (int i = 0; i < updates.length; i++) {
			Path home = home("home" + i);
			// Written before the snapshot, so the input file is part of it; after a failure it
			// must still be there.
			Files.writeString(home.resolve("update/in/update.xml"), updates[i]);
			Map<String, String> before = files(home);
			String out = update(home, updates[i]);
			// Status K0 in every case, but a Restore element only for the third update, the one
			// that had already written its first property file.
			assertTrue(out.startsWith("<A2AUpdate><Update><status>K0</status>") && out.contains("<Restore>") == (i == 2), out);
			// Every file outside the saved versions, the responses and the log must be exactly as
			// before.
			assertEquals(before, files(home));
		}
	}
}
