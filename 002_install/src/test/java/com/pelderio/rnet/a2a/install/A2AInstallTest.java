/*
 * The tests drive the installer in two ways. Most tests start a child JVM in a fresh copy of the
 * home folder, running this class's main with a scenario name, then assert on the text the child
 * prints and on the files it leaves behind. Two tests call the client manager and the mqipt.conf
 * reader in-process. One PKCS12 key pair is made with keytool per test class, and each test gets
 * its own home copy with freshly chosen ports. In the child, buttons are clicked through
 * invokeLater and dialogs are found by component class and answered, so modal windows never block
 * the scenario thread.
 */
package com.pelderio.rnet.a2a.install;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelderio.rnet.a2a.client.A2ACertificate;

/**
 * The installer's jobs, each run in a child JVM from a copy of the A2A home, as its users run it.
 * The window needs a display (xvfb-run here): the child runs this class's main, which starts
 * A2AInstall and works its window, printing what it sees.
 */
class A2AInstallTest {

	/**
	 * Made absolute because every child runs with the home copy as its working directory; it gives
	 * the PATH entry, the prefs root and the gateway jar.
	 */
	static final Path STUBS = Path.of("../stubs").toAbsolutePath().normalize();

	/**
	 * A static temp folder shared by every test in the class, holding the one keystore made in
	 * certificate().
	 */
	@TempDir
	static Path tmp;
	static Path p12;

	/**
	 * Non-static, so each test method gets its own folder and no scenario sees another's saved
	 * configuration.
	 */
	@TempDir
	Path home;

	@BeforeAll
	static void certificate() throws Exception {
		p12 = tmp.resolve("site.p12");
		// keytool comes from the running JDK; the subject gives UID user01, CN Test Site, OU 12345
		// and C FR, which the cert tests expect back as user id, common name, dealer id and
		// country.
		run(tmp, Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "site",
				"-keyalg", "RSA", "-validity", "365", "-dname", "CN=Test Site, UID=user01, OU=12345, O=Test, C=FR",
				"-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret12");
	}

	/** A copy of the shipped home, its ports free */
	@BeforeEach
	void copyHome() throws Exception {
		Path src = Path.of("../home");
		try (var files = Files.walk(src)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path rel = src.relativize(f);
				// The walk visits each folder before its contents, so folders exist before files
				// are copied in; the root gives an empty relative path that resolves to home
				// itself.
				if (Files.isDirectory(f)) {
					Files.createDirectories(home.resolve(rel.toString()));
				} else if (!rel.toString().equals("pom.xml") && !rel.startsWith("target")) {
					Files.copy(f, home.resolve(rel.toString()));
				}
			}
		}
		String main = Files.readString(home.resolve("config/main.properties"));
		// Each port gets a free ephemeral number by binding port 0 and closing at once, so
		// parallel or repeated runs do not clash; the regex replaces the value up to the end of
		// that line only.
		for (String port : new String[] { "server.port", "daemon.port", "mqipt.port" }) {
			try (ServerSocket s = new ServerSocket(0)) {
				main = main.replaceAll(port + "=.*", port + "=" + s.getLocalPort());
			}
		}
		Files.writeString(home.resolve("config/main.properties"), main);
	}

	/** Runs a command in a folder, the stand-ins first on PATH; returns its output and exit code */
	static String run(Path dir, String... cmd) throws Exception {
		// Merging stderr into stdout lets one read drain everything, so the child cannot stall on
		// a full error pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
		// STUBS goes first so its commands win over any of the same name further along PATH.
		pb.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("A2A_CLASSPATH", System.getProperty("java.class.path"));
		Process p = pb.start();
		// readAllBytes returns only when the child closes its output, so the timed waitFor
		// afterwards mostly checks that it really ended.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// The exit code is appended as "rc=N", which tests check with endsWith.
		return out + "rc=" + p.exitValue();
	}

	/** Runs a main of this module from the home copy */
	String java(String mainClass, String... args) throws Exception {
		// Same java binary and classpath as the test; system Preferences are rooted under
		// STUBS/prefs so the child reads those.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.util.prefs.systemRoot=" + STUBS.resolve("prefs"), "-cp", System.getProperty("java.class.path"),
				mainClass));
		cmd.addAll(List.of(args));
		return run(home, cmd.toArray(new String[0]));
	}

	/** Runs one of the window scenarios below */
	String window(String... args) throws Exception {
		String out = java(A2AInstallTest.class.getName(), args);
		// Printed so the child's whole output shows in the test log when an assertion fails.
		System.out.println(out);
		return out;
	}

	Properties props(String file) throws Exception {
		Properties p = new Properties();
		// Read as a string and loaded through a reader, so the file is decoded as UTF-8 rather
		// than the ISO-8859-1 of the stream overload.
		p.load(new StringReader(Files.readString(home.resolve(file))));
		return p;
	}

	@Test
	void i1WindowOpensWithItsTabsInEnglish() throws Exception {
		String out = window("window");
		assertTrue(out.contains("tabs [General, Certificates, Clients, Server, Services, Applications]"), out);
		assertTrue(out.contains("footer A2A version 1.0"), out);
		// The window scenario prints "untranslated" for each label or button still showing a
		// dictionary key.
		assertFalse(out.contains("untranslated"), out);
	}

	@Test
	void i2GeneralChangesLogAndCacheFolders() throws Exception {
		String out = window("general");
		// toUri().getPath() gives the absolute path with forward slashes, the form expected in the
		// log4j file property.
		assertTrue(out.contains("log " + home.resolve("newlog/A2A.log").toUri().getPath()), out);
		assertTrue(out.contains("cache " + home.resolve("newcache")), out);
	}

	@Test
	void i3CertificateImportShowsItAndTheServiceLoadsIt() throws Exception {
		String out = window("cert", p12.toString());
		// The first import uses the wrong password and must report this error before the right
		// password succeeds.
		assertTrue(out.contains("error The certificate could not be imported: check its password."), out);
		assertTrue(out.contains("shown user01|Test Site|12345|FR"), out);
		assertTrue(out.contains("service 12345"), out);
	}

	@Test
	void i4ClientsNewEditRemove() throws Exception {
		String out = window("clients");
		assertTrue(out.contains("warning This mutualized application already has a client."), out);
		// After new, edit and remove, the reloaded list must hold the edited DOWNAPP client with
		// dealer 998.
		assertTrue(out.contains("clients [127.0.0.1|MUTAPP|null, 127.0.0.1|MULTIAPP|12345, ") && out.contains("pc2|DOWNAPP|998]"), out);
	}

	/** The checks follow the clients' edits and removes */
	@Test
	void clientChecksAfterEditsAndRemoves() throws Exception {
		// An empty dictionary, so the checks below are expected to return their bare keys as
		// messages.
		A2AInstall.dico = new A2ADico(new ByteArrayInputStream(new byte[0]), null);
		A2AInstall.applicationsProps = new Properties();
		// Application D is not mutualized, is down and does not allow multiple clients per host.
		A2AInstall.applicationsProps.load(new StringReader("D.mutualized=0\nD.down=1\nD.multiple=0"));
		A2AClientManager mgr = new A2AClientManager();
		mgr.addClient("pc1", "D", "999", null, null, "UTF8");
		// A second client of D with the same dealer 999 is refused even on another host.
		assertEquals("err.client.doubleAppDid", mgr.checkParameters("pc2", "D", "999", null));
		mgr.updateClient(0, "pc2", "D", "D", "998", null, null, "UTF8");
		// Moving client 0 to pc2 with dealer 998 frees the pc1 and 999 pair.
		assertNull(mgr.checkParameters("pc1", "D", "999", null));
		// the moved client left pc1's charset list
		mgr.addClient("pc1", "D", "997", null, null, "Cp1252");
		// Client 0 now sits on pc2, so the Cp1252 set for pc1 does not reach it and it still reads
		// UTF8.
		assertEquals("UTF8", mgr.getCharset(0));
		// pc2 already has a client of D, so this check fails on host and application before
		// dealer.
		assertEquals("err.client.doubleHostAppli", mgr.checkParameters("pc2", "D", "997", null));
		assertEquals("err.client.doubleAppDid", mgr.checkParameters("pc3", "D", "998", null));
		mgr.removeClient(0);
		// Removing client 0 frees dealer 998.
		assertNull(mgr.checkParameters("pc2", "D", "998", null));
		// a client added or moved to a host joins that host's charset list
		mgr.addClient("pc1", "D", "996", null, null, "Cp850");
		// Index 0 is now the pc1 client added with Cp1252; adding another pc1 client with Cp850
		// makes it read Cp850, so the charset follows the host and the latest value wins.
		assertEquals("Cp850", mgr.getCharset(0));
		mgr.updateClient(1, "pc2", "D", "D", "996", null, null, "Cp850");
		mgr.addClient("pc2", "D", "995", null, null, "UTF8");
		// Index 1, moved to pc2 with Cp850, reads UTF8 once a UTF8 client joins pc2.
		assertEquals("UTF8", mgr.getCharset(1));
	}

	@Test
	void i5ServerProxyAndPool() throws Exception {
		String out = window("server");
		// A colon and an equals sign in the password check that these characters survive storing
		// and reading back.
		assertTrue(out.contains("proxy true 127.0.0.1 3128 user pa:ss=1"), out);
		assertTrue(out.contains("pool 7"), out);
		String ipt = Files.readString(home.resolve("mqipt/mqipt.conf"));
		assertTrue(ipt.contains("HTTPProxy=127.0.0.1") && ipt.contains("HTTPProxyPort=3128"), ipt);
	}

	/** mqipt.conf reads back as it was written, and a file that cannot be read is refused */
	@Test
	void iptFileLoadedAndStored() throws Exception {
		String conf = home.resolve("mqipt/mqipt.conf").toString();
		// A minimal file: a comment line, one [route] section and one [global] section.
		Files.writeString(Path.of(conf), "# MQIPT\n[route]\nName=A2A\nListenerPort=29414\n\n[global]\nTrace=0\n");
		new A2AIptProperties(conf).store(conf);
		A2AIptProperties ipt = new A2AIptProperties(conf);
		assertEquals("0", ipt.getProperty("global", "Trace"));
		// The route is looked up through its unique section name, not through the bare [route]
		// header.
		assertEquals("29414", ipt.getProperty(ipt.getRouteSectionUniqueName(), "ListenerPort"));
		// After storing, [global] is written before [route], whatever their order in the input.
		assertEquals(List.of("[global]", "[route]"), Files.readAllLines(Path.of(conf)).stream().filter(l -> l.startsWith("[")).toList());
		Files.writeString(Path.of(conf), "[route]\nName=A2A\n");
		new A2AIptProperties(conf).store(conf);
		// A single route named A2A gets the unique section name routeA2A.
		assertEquals("A2A", new A2AIptProperties(conf).getProperty("routeA2A", "Name"));
		Files.writeString(Path.of(conf), "[route]\nName=A2A\n[route]\nName=A2A\n");
		// Two routes with the same Name are refused, and so is a file that does not exist.
		assertThrows(A2AInstallException.class, () -> new A2AIptProperties(conf));
		assertThrows(A2AInstallException.class, () -> new A2AIptProperties(conf + ".missing"));
	}

	@Test
	void i6ServicesAndApplicationsListed() throws Exception {
		String out = window("window");
		// Tabs 4 and 5 are Services and Applications, in the order asserted by i1.
		assertTrue(out.contains("services [[ECHO, Echo, Request to the central server], [ORDER, Orders, Request from the central server]]"), out);
		assertTrue(out.contains("applications [[MUTAPP, Yes, No, No], [DOWNAPP, No, Yes, No], [MULTIAPP, No, Yes, Yes]"), out);
	}

	@Test
	void i7ExitOffersToSaveAndSaveWritesTheFiles() throws Exception {
		String out = window("exit");
		assertTrue(out.endsWith("rc=0"), out);
		// The MUTAPP client is removed before closing, so its absence shows that answering Save
		// wrote the files; each file is then checked by its header.
		assertFalse(props("config/clients.properties").toString().contains("MUTAPP"));
		assertTrue(Files.readString(home.resolve("config/main.properties")).startsWith("#General configuration file"));
		assertTrue(Files.readString(home.resolve("config/log4j.properties")).startsWith("#Log4j configuration file"));
		assertTrue(Files.readString(home.resolve("config/pool.properties")).startsWith("#MQ Connection pool"));
		assertTrue(Files.readString(home.resolve("mqipt/mqipt.conf")).contains("_HTTPProxy="));
	}

	@Test
	void i8ServiceButtons() throws Exception {
		// A certificate is injected first so the service buttons have one to use.
		java(A2ACertInjector.class.getName(), p12.toString(), "secret12");
		try {
			// The arguments are toolbar indices; pressing 1 twice gives both the registered and
			// the already registered messages.
			String out = window("buttons", "1", "1", "2", "3", "4", "5");
			assertTrue(out.contains("[The A2A service is registered., The A2A service is already registered., "
					+ "The A2A service is unregistered., The A2A shortcuts are created., The A2A service is started., "
					+ "The A2A service is stopped.]"), out);
		} finally {
			// The service is stopped whatever the outcome, so it does not outlive the test.
			run(home, STUBS.resolve("a2asvc").toString(), "stop");
		}
	}

	/** A command that writes much, a command that cannot run, and a service that never answers */
	@Test
	void i8i9ButtonErrors() throws Exception {
		java(A2ACertInjector.class.getName(), p12.toString(), "secret12");
		Path props = home.resolve("install/config/a2ainstall.properties");
		// Register is replaced by a command printing 100000 lines and shortcuts by a command not
		// on PATH.
		Files.writeString(props, Files.readString(props).replace("a2asvc register", "seq 1 100000")
				.replace("a2asvc shortcuts", "a2a-missing-command"));
		// Binding the service port without ever accepting makes the test button (6) wait until it
		// times out.
		try (ServerSocket silent = new ServerSocket(Integer.parseInt(props("config/main.properties").getProperty("server.port")))) {
			String out = window("buttons", "1", "3", "6");
			assertTrue(out.contains("[The A2A service is registered., The A2A shortcuts could not be created., "
					+ "The A2A service did not answer in time.]"), out);
		}
	}

	@Test
	void i9TestButtonAgainstTheService() throws Exception {
		java(A2ACertInjector.class.getName(), p12.toString(), "secret12");
		Process gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				STUBS.resolve("target/a2a-stubs.jar").toString(), "com.pelderio.rnet.a2a.stubs.Gateway")
				.directory(home.toFile()).redirectErrorStream(true).redirectOutput(home.resolve("gateway.out").toFile()).start();
		try {
			waitFor(() -> home.resolve("gateway.out").toFile().length() > 0);
			// The test button is pressed before start, giving connection refused, then after start
			// (4), giving an answer time.
			String out = window("buttons", "6", "4", "6", "5");
			assertTrue(out.contains("[The A2A service is not running (connection refused)., The A2A service is started., "
					+ "The A2A service answered the test request in "), out);
		} finally {
			run(home, STUBS.resolve("a2asvc").toString(), "stop");
			gateway.destroy();
		}
	}

	@Test
	void i10CertInjector() throws Exception {
		// The injector exits with 2 on a wrong password and 0 on the right one.
		assertTrue(java(A2ACertInjector.class.getName(), p12.toString(), "wrong").endsWith("rc=2"));
		assertTrue(java(A2ACertInjector.class.getName(), p12.toString(), "secret12").endsWith("rc=0"));
		assertTrue(window("window").contains("cert user01|12345|FR"));
	}

	@Test
	void i11ProxyDataInjector() throws Exception {
		Files.writeString(home.resolve("proxy.dat"), "PROXYHOST=127.0.0.1\nPROXYPORT=8080\nPROXYUSERNAME=u\nPROXYUSERPWD=p1\n");
		assertTrue(java(A2AProxyDataInjector.class.getName(), "proxy.dat").endsWith("rc=0"));
		assertTrue(window("server", "read").contains("proxy true 127.0.0.1 8080 u p1"));
	}

	@Test
	void i12DicoTranslates() throws Exception {
		// The arguments are the dictionary file, its encoding, a key and the value placed into the
		// message.
		String out = java(A2ADico.class.getName(), "install/dico/a2ainstall_EN.dico", "UTF-8", "test.success", "153");
		assertTrue(out.contains("The A2A service answered the test request in 153 ms."), out);
	}

	// ---------------------------------------------------------------- the child JVM: the window

	public static void main(String[] args) throws Exception {
		// a scenario that breaks ends the child, which the window keeps alive otherwise
		Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
			// Any exception thrown on this thread ends the child with code 1 instead of leaving it
			// hanging on the open window.
			e.printStackTrace();
			System.exit(1);
		});
		// EN gives the English texts that every assertion compares against.
		A2AInstall.main(new String[] { "EN" });
		// waitFor never fails by itself, so a window that does not show fails later on the
		// asserted output.
		waitFor(() -> A2AInstall.ui != null && A2AInstall.ui.isShowing());
		A2AUserInterface ui = A2AInstall.ui;
		switch (args[0]) {
		case "window":
			List<String> tabs = new ArrayList<>();
			for (int i = 0; i < A2AUserInterface.tabbedPanel.getTabCount(); i++) {
				tabs.add(A2AUserInterface.tabbedPanel.getTitleAt(i));
			}
			System.out.println("tabs " + tabs);
			System.out.println("footer " + ui.footerLabel.getText());
			System.out.println("cert " + A2ACertPanel.uidTextField.getText() + "|" + A2ACertPanel.dealerTextField.getText()
					+ "|" + A2ACertPanel.countryTextField.getText());
			System.out.println("services " + rows(A2AUserInterface.tabbedPanel.getComponentAt(4)));
			System.out.println("applications " + rows(A2AUserInterface.tabbedPanel.getComponentAt(5)));
			// a text still showing its dictionary key
			for (int i = 0; i < tabs.size(); i++) {
				for (Component c : find((Container) A2AUserInterface.tabbedPanel.getComponentAt(i), Component.class)) {
					String text = c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText()
							: c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
					// A lower-case word, a dot, then letters and dots is the shape of a dictionary
					// key such as client.name.
					if (text != null && text.matches("[a-z]+\\.[a-zA-Z.]+")) {
						System.out.println("untranslated " + text);
					}
				}
			}
			break;
		case "general":
			for (AbstractButton b : new AbstractButton[] { A2AGeneralPanel.selectLogButton, A2AGeneralPanel.selectCacheButton }) {
				// Clicked through invokeLater because the chooser is modal; this thread keeps
				// running and finds it.
				later(b);
				JFileChooser chooser = find(window(A2AFolderChooser.class), A2AFolderChooser.class).get(0);
				// Relative to the child's working directory, which is the home copy.
				File dir = new File(b == A2AGeneralPanel.selectLogButton ? "newlog" : "newcache").getAbsoluteFile();
				dir.mkdir();
				// The chooser is driven on the event thread, and approveSelection closes it.
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(dir);
					chooser.approveSelection();
				});
			}
			save(ui);
			// Rebuilding A2AInstall reloads the properties from disk, so the printed values are
			// the ones saved.
			new A2AInstall();
			System.out.println("log " + A2AInstall.logProps.getProperty("log4j.appender.A1.File"));
			System.out.println("cache " + A2AInstall.mainProps.getProperty("messageStoreBaseDir"));
			break;
		case "cert":
			for (String password : new String[] { "wrong", "secret12" }) {
				later(A2ACertPanel.certButton);
				JFileChooser chooser = find(window(A2ACertFileChooser.class), A2ACertFileChooser.class).get(0);
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(new File(args[1]));
					chooser.approveSelection();
				});
				// This only waits for the password dialog to show; the text is then set from this
				// thread.
				window(A2ACertPasswordDialog.class);
				A2ACertPasswordDialog.passwordField.setText(password);
				later(A2ACertPasswordDialog.okButton);
				if (password.equals("wrong")) {
					System.out.println("error " + answer(null));
				}
			}
			// The certificate button is disabled while an import runs and enabled again when it
			// ends.
			waitFor(() -> A2ACertPanel.certButton.isEnabled());
			System.out.println("shown " + A2ACertPanel.uidTextField.getText() + "|" + A2ACertPanel.cnTextField.getText() + "|"
					+ A2ACertPanel.dealerTextField.getText() + "|" + A2ACertPanel.countryTextField.getText());
			// The stored keystore and password file are read back the way the service reads them.
			System.out.println("service " + new A2ACertificate("certs/a2a.p12", "certs/a2a.pwd").getDealerId());
			break;
		case "clients":
			// new: refused, then a down application's client
			later(A2AClientPanel.newButton);
			A2AClientDialog dialog = (A2AClientDialog) window(A2AClientDialog.class);
			List<JTextField> fields = find(dialog, JTextField.class);
			// Fields come in order of addition: host, dealer, client id, comment, charset; only
			// the host is set, so the first application is refused.
			fields.get(0).setText("pc2");
			later(dialog.saveButton);
			System.out.println("warning " + answer(null));
			SwingUtilities.invokeAndWait(() -> find(dialog, JComboBox.class).get(0).setSelectedItem("DOWNAPP"));
			fields.get(1).setText("999");
			later(dialog.saveButton);
			waitFor(() -> !dialog.isShowing());
			// edit it
			int row = A2AClientPanel.clientsTable.getRowCount() - 1;
			A2AClientPanel.clientsTable.setRowSelectionInterval(row, row);
			later(A2AClientPanel.editButton);
			A2AClientDialog edit = (A2AClientDialog) window(A2AClientDialog.class);
			find(edit, JTextField.class).get(1).setText("998");
			later(edit.saveButton);
			waitFor(() -> !edit.isShowing());
			// remove the first down application's client
			A2AClientPanel.clientsTable.setRowSelectionInterval(1, 1);
			later(A2AClientPanel.removeButton);
			answer("Remove");
			save(ui);
			new A2AInstall();
			List<String> clients = new ArrayList<>();
			for (int i = 0; i < A2AInstall.cltMgr.getClientsNumber(); i++) {
				clients.add(A2AInstall.cltMgr.getHostName(i) + "|" + A2AInstall.cltMgr.getApplication(i) + "|"
						+ A2AInstall.cltMgr.getDealerId(i));
			}
			System.out.println("clients " + clients);
			break;
		case "server":
			// Run with an extra argument, the scenario only prints what was read back.
			if (args.length == 1) {
				SwingUtilities.invokeAndWait(() -> {
					A2AServerPanel.activeCheckBox.setSelected(true);
					A2AServerPanel.proxyHostTextField.setText("127.0.0.1");
					A2AServerPanel.proxyPortTextField.setValue("3128");
					A2AServerPanel.proxyUserNameTextField.setText("user");
					A2AServerPanel.proxyPasswordTextField.setText("pa:ss=1");
				});
				later(A2AServerPanel.poolButton);
				A2AConnectionPoolDialog pool = (A2AConnectionPoolDialog) window(A2AConnectionPoolDialog.class);
				SwingUtilities.invokeAndWait(() -> find(pool, JSpinner.class).get(1).setValue(7));
				later(pool.saveButton);
				waitFor(() -> !pool.isShowing());
				save(ui);
				new A2AInstall();
				// The interface is rebuilt so its static fields show the saved values, not the
				// values typed in.
				new A2AUserInterface();
			}
			System.out.println("proxy " + A2AServerPanel.activeCheckBox.isSelected() + " " + A2AServerPanel.proxyHostTextField.getText()
					+ " " + A2AServerPanel.proxyPortTextField.getText().trim() + " " + A2AServerPanel.proxyUserNameTextField.getText()
					+ " " + new String(A2AServerPanel.proxyPasswordTextField.getPassword()));
			System.out.println("pool " + A2AInstall.poolProps.getProperty("pool.maxConns"));
			break;
		case "exit":
			A2AClientPanel.clientsTable.setRowSelectionInterval(0, 0);
			later(A2AClientPanel.removeButton);
			answer("Remove");
			// A closing event makes the installer offer to save, and it is answered with Save.
			SwingUtilities.invokeLater(() -> ui.dispatchEvent(new WindowEvent(ui, WindowEvent.WINDOW_CLOSING)));
			answer("Save");
			// Holds this thread so the save and exit after the answer can finish before the
			// System.exit(0) below.
			Thread.sleep(20000);
			break;
		case "buttons":
			List<String> answers = new ArrayList<>();
			for (int i = 1; i < args.length; i++) {
				// Index 0 is the save button, as save() uses it; others come from the arguments.
				AbstractButton b = (AbstractButton) ui.toolBar.getComponent(Integer.parseInt(args[i]));
				// A button stays disabled while an earlier command runs, so each click waits for
				// it.
				waitFor(b::isEnabled);
				later(b);
				answers.add(answer(null));
			}
			System.out.println(answers);
			break;
		}
		// Needed because the open window keeps the JVM alive.
		System.exit(0);
	}

	static void later(AbstractButton b) {
		// invokeLater lets a modal dialog opened by the click block the event thread's nested loop
		// rather than this thread.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void save(A2AUserInterface ui) throws Exception {
		// invokeAndWait returns only after the save handler has run on the event thread.
		SwingUtilities.invokeAndWait(((AbstractButton) ui.toolBar.getComponent(0))::doClick);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls up to 400 times at 100 ms, about 40 seconds, then returns without failing.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** The showing window that is, or holds, a component of the given class */
	static Window window(Class<?> type) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// If several showing windows match, the last one listed is kept.
				if (w.isShowing() && (type.isInstance(w) || !find(w, type).isEmpty())) {
					found[0] = w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Answers the message dialog showing with the button of that text, or its first; returns the message */
	static String answer(String button) throws Exception {
		JDialog dialog = (JDialog) window(JOptionPane.class);
		// String.valueOf makes a null message print as "null" instead of throwing.
		String message = String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
		for (AbstractButton b : find(dialog, AbstractButton.class)) {
			// With no text given, the first button found is clicked.
			if (button == null || button.equals(b.getText())) {
				later(b);
				break;
			}
		}
		waitFor(() -> !dialog.isShowing());
		return message;
	}

	/** The components of a class in a container, in their order */
	static <T> List<T> find(Container c, Class<T> type) {
		// Depth-first, each component before its children, so nested matches follow their parents.
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}

	static List<List<Object>> rows(Component panel) {
		// The first table in the panel is read cell by cell into plain lists for printing.
		JTable table = find((Container) panel, JTable.class).get(0);
		List<List<Object>> rows = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++) {
			List<Object> row = new ArrayList<>();
			for (int c = 0; c < table.getColumnCount(); c++) {
				row.add(table.getValueAt(r, c));
			}
			rows.add(row);
		}
		return rows;
	}
}
