/*
 * Checks that the purge, run from a copy of the shipped home, deletes the files older than their
 * retention and keeps the newer ones. The home is copied into a fresh temporary folder and filled
 * with files on both sides of each limit. The purge's main then runs in its own JVM with that
 * folder as its working directory. Afterwards the test checks which files still exist and what the
 * purge logged.
 */
package com.pelderio.rnet.a2a.purge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P1: A2APurge run from an A2A home deletes what is past its retention and keeps the rest.
 */
public class A2APurgeTest {

	/**
	 * Milliseconds in one day, so ages read as 12 * DAY and the like.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * JUnit gives each test a new empty folder and removes it afterwards, so runs never share
	 * files.
	 */
	@TempDir
	Path home;

	/**
	 * Creates parent folders as needed, writes one byte and moves the modification time back by
	 * age; an age of 0 leaves it at now.
	 */
	private File file(String path, long age) throws Exception {
		File f = home.resolve(path).toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "x");
		f.setLastModified(System.currentTimeMillis() - age);
		return f;
	}

	/**
	 * Formats now minus age, e.g. pattern yyyy-MM-dd with 12 * DAY gives the date twelve days
	 * back, to put a date into a file name.
	 */
	private String name(String pattern, long age) {
		return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() - age));
	}

	@Test
	public void purgeDeletesOldFilesAndKeepsRecentOnes() throws Exception {
		// The relative path is resolved against the directory the test runs in.
		Path shipped = Paths.get("..", "home");
		try (Stream<Path> s = Files.walk(shipped)) {
			// The cast lets a for-each walk the stream; anything under home/target is not copied.
			for (Path p : (Iterable<Path>) s.filter(p -> !p.startsWith(shipped.resolve("target")))::iterator)
				if (Files.isRegularFile(p))
					Files.copy(p, Files.createDirectories(home.resolve(shipped.relativize(p)).getParent())
							.resolve(p.getFileName()));
		}
		// retention: logs and mqipt 10 days, cached messages 15, purge logs 5
		File oldLog = file("log/A2A.log." + name("yyyy-MM-dd", 12 * DAY), 0);
		// Like oldLog, this file's modification time is now, so only the date in its name can tell
		// the two apart.
		File newLog = file("log/A2A.log." + name("yyyy-MM-dd", 8 * DAY), 0);
		// The live log has no date in its name and must survive.
		File current = file("log/A2A.log", 0);
		File oldIn = file("messages/ECHO/in/client0." + name("yyyyMMdd_HHmmssSSS", 16 * DAY) + ".in", 0);
		File newIn = file("messages/ECHO/in/client0." + name("yyyyMMdd_HHmmssSSS", 14 * DAY) + ".in", 0);
		File oldOut = file("messages/ORDER/out/client1." + name("yyyyMMdd_HHmmssSSS", 16 * DAY) + ".out", 0);
		File newOut = file("messages/ORDER/out/client1." + name("yyyyMMdd_HHmmssSSS", DAY) + ".out", 0);
		File oldPurge = file("purge/log/purge.log." + name("yyyy-MM-dd", 6 * DAY), 0);
		File newPurge = file("purge/log/purge.log." + name("yyyy-MM-dd", 4 * DAY), 0);
		File oldIpt = file("mqipt/logs/mqipt" + name("yyyyMMddHHmmss", 11 * DAY) + ".log", 0);
		File newIpt = file("mqipt/logs/mqipt" + name("yyyyMMddHHmmss", 9 * DAY) + ".log", 0);
		// These names carry no date, so their age is set through the modification time instead, 11
		// and 9 days.
		File oldFfst = file("mqipt/errors/IPT0001.FFST", 11 * DAY);
		File newFfst = file("mqipt/errors/IPT0002.FFST", 9 * DAY);

		// Same java binary and classpath as the test, working directory set to the temporary home,
		// output shown in the test's own.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), A2APurge.class.getName()).directory(home.toFile())
				.inheritIO().start();
		assertEquals(0, p.waitFor());

		for (File f : new File[] { oldLog, oldIn, oldOut, oldPurge, oldIpt, oldFfst })
			assertFalse(f.exists(), f + " should be purged");
		for (File f : new File[] { newLog, current, newIn, newOut, newPurge, newIpt, newFfst })
			assertTrue(f.exists(), f + " should be kept");
		// The purge writes its own log inside the home it runs in.
		assertTrue(Files.readString(home.resolve("purge/log/purge.log")).contains("Purge of service cache"));
	}
}
