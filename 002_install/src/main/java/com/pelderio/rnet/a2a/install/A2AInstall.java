package com.pelderio.rnet.a2a.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import com.pelderio.rnet.a2a.client.A2AStreamReader;

/**
 * A2A Installer main class
 * 
 * This reads props in a2ainstall properties
 * 
 * get a line from table ServicesList get a prop name from this line load a prop containing he line put in HashMap with
 * propname as key and props as value
 * 
 * 
 * 
 */
public class A2AInstall {

	/** The A2A server main properties */
	static Properties mainProps = null;
	/** The A2A server log properties file */
	static Properties logProps = null;

	/** The A2A server services list properties file */
	static Properties servicesList = null;
	/** The A2A client properties HashMap */
	static HashMap<String, Properties> servicesProps = null;
	/** The A2A applications properties file */
	static Properties applicationsProps = null;
	/** The A2A pool properties file */
	static Properties poolProps = null;
	/** The A2A GUI properties file */
	static Properties props = null;
	/** The A2A locales properties file */
	static Properties countryProps = null;
	/** The A2A routing properties file */
	static A2AIptProperties iptProps = null;
	/** The A2A translation dictionary */
	static A2ADico dico = null;
	/** The language */
	private static String language = null;
	/** The A2A stucture manager (aka server, routing, client) */
	public static A2AClientManager cltMgr = null;
	/** THE GUI */
	public static A2AUserInterface ui = null;

	/** The installed A2A version, read from the registry */
	public static String version = null;

	/** Default charset */
	public static final String DEFAULT_CHARSET = "Cp1252";

	private static void getA2ACurrentVersion() {
		try {
			// Queries the registry; any failure leaves the version as "XX".
			Process p = Runtime.getRuntime().exec("bin\\reg query HKLM\\Software\\Renault\\A2A /v CurrentVersion");
			// The output is drained on its own thread, started before waitFor, so the process
			// cannot block on a full pipe. join ensures the whole output is collected before
			// reading it.
			A2AStreamReader stream = new A2AStreamReader(p.getInputStream());
			stream.start();

			p.waitFor();
			stream.join();
			String output = stream.getResult();
			int index = output.indexOf("REG_SZ");
			if (index == -1) {
				A2AInstall.version = "XX";

			} else {
				// index + 7 skips "REG_SZ" and the separator after it. "CurrentVersion    REG_SZ
				// 5.2" gives "5.2".
				A2AInstall.version = output.substring(index + "REG_DWORD".length() - 2).trim();
				A2AInstall.version = A2AInstall.version.toLowerCase().trim();
			}


		} catch (Exception e1) {
			A2AInstall.version = "XX";
		}
	}

	public static ImageIcon getImageIcon(String imageFileName) {
		
		// icons.dir comes from a2ainstall.properties, so loadProps must have run first.
		String imageFullPath =(new File(props.getProperty("icons.dir") + File.separator + imageFileName)).getAbsolutePath();
		return new ImageIcon(imageFullPath);
	}

	/**
	 * The main method called in the BAT script
	 * 
	 * @param args
	 *            language
	 */
	public static void main(String[] args) {

		// The language selects install/dico/a2ainstall_<language>.dico.
		if (args.length > 0) {
			language = args[0];
		} else {
			// default language : english
			language = "EN";
		}
		new A2AInstall().displayInterface();
	}

	/**
	 * The default constructor
	 */
	public A2AInstall() {
		// Order matters. loadProps and loadDico come first because later loaders show translated
		// error dialogs. mainProps supplies the paths the next loaders read, and the services list
		// must be loaded before the service files. ui is still null, so these dialogs have no
		// parent window.
		getA2ACurrentVersion();

		// These flags affect only frames and dialogs created afterwards, so they are set before
		// any window exists.
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		loadProps();
		loadDico();
		loadMainProps();
		loadIPTProps();
		loadLogProps();
		loadServicesList();
		loadServicesProps();
		loadApplicationsProps();
		loadPoolProps();
		cltMgr = new A2AClientManager();
	}

	/**
	 * Display the GUI
	 * 
	 * @see com.pelderio.rnet.a2a.install.A2AUserInterface
	 */
	private void displayInterface() {
		ui = new A2AUserInterface();

		// The save button starts disabled and is enabled only once a setting changes.
		A2AToolBar.disableSaveButton();

		ui.setVisible(true);
	}

	/**
	 * Loads the applications properties file stored in A2A demo installation directory
	 * 
	 * The file is loaded in the static variable A2AInstall.applicationProps
	 */
	private void loadApplicationsProps() {
		FileInputStream inprops = null;
		File file = null;
		try {
			applicationsProps = new Properties();
			file = new File(mainProps.getProperty("applicationFile")).getAbsoluteFile();
			if (!file.exists()) {
				throw new IOException("The applications list file does not exist");
			}

			inprops = new FileInputStream(file);
			applicationsProps.load(inprops);
			inprops.close();

		} catch (IOException e) {
			e.printStackTrace();
			// Failure to load this file is fatal: the user sees a dialog and the program exits
			// with status 1.
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadApplicationsPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Loads the dictionary corresponding to the language given as argument in the command line
	 */
	private void loadDico() {
		File file = null;
		FileInputStream in = null;
		FileInputStream dicoIn = null;
		try {

			// Loads a temporary dictionary with the default charset in order to detect the file charset
			// The dictionary must be loaded with its correct charset
			// Else the property defining this charset will not be read.
			// In this case, a part of the text displayed in the app will be wrong
			String fileName = "install" + File.separator + "dico" + File.separator + "a2ainstall_" + language + ".dico";
			// The file is read twice. Properties.load reads it as ISO-8859-1 only to find the
			// "charset" key, and that key must be readable in that encoding. The second read uses
			// the charset found, defaulting to Cp1252.
			file = new File(fileName).getAbsoluteFile();
			in = new FileInputStream(file);

			Properties dicoProps = new Properties();
			dicoProps.load(in);
			in.close();
			String charset = dicoProps.getProperty("charset");
			if (charset == null) {
				charset = DEFAULT_CHARSET;
			}

			// Dictionary loading
			File dicoFile = new File(fileName).getAbsoluteFile();
			dicoIn = new FileInputStream(dicoFile);
			dico = new A2ADico(dicoIn, charset);

			// A2ADico does not close the stream it is given, so it is closed here.
			dicoIn.close();

		} catch (IOException e) {
			e.printStackTrace();
			// The dictionary is not available, so the program exits without a dialog.
			System.exit(1);
		}
	}

	/**
	 * Load the iptProps from the IPT file
	 */
	private void loadIPTProps() {
		try {
			// Loads iptProps from the file stored in A2A_HOME referenced by
			// the main.properties
			iptProps = new A2AIptProperties(mainProps.getProperty("iptFile"));

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadIPTPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Reads and loads log properties
	 */
	private void loadLogProps() {
		FileInputStream inprops = null;
		File file = null;
		try {
			file = new File(mainProps.getProperty("log4jconf_path")).getAbsoluteFile();
			inprops = new FileInputStream(file);
			logProps = new Properties();
			logProps.load(inprops);
			inprops.close();

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadLogPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Reads and loads the server main properties
	 */
	private void loadMainProps() {
		FileInputStream inprops = null;
		File file = null;
		try {
			file = new File("config", "main.properties").getAbsoluteFile();
			inprops = new FileInputStream(file);
			mainProps = new Properties();
			mainProps.load(inprops);
			inprops.close();

			// ///Initialize the messageStoreBaseDir if not done in main.properties
			String messageStoreBaseDir = mainProps.getProperty("messageStoreBaseDir");
			// A missing or empty messageStoreBaseDir becomes the working directory and is written
			// back at once. Properties.store rewrites the whole file, losing the original comments
			// and key order.
			if ((messageStoreBaseDir == null) || (messageStoreBaseDir.length() == 0)) {
				messageStoreBaseDir = System.getProperty("user.dir");
				mainProps.setProperty("messageStoreBaseDir", messageStoreBaseDir);
				inprops = null;
				FileOutputStream storeProps = new FileOutputStream(new File("config", "main.properties"));
				mainProps.store(storeProps, "General configuration file");
				storeProps.close();
			}
			// //////////////////////////////////////////////

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadMainPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Loads the pool properties file stored in A2A demo installation directory
	 * 
	 * The file is loaded in the static variable A2AInstall.poolProps
	 */
	private void loadPoolProps() {
		FileInputStream inprops = null;
		File file = null;
		try {
			poolProps = new Properties();
			file = new File(mainProps.getProperty("poolFile")).getAbsoluteFile();
			if (!file.exists()) {
				throw new IOException("The connection pool file does not exist");
			}

			inprops = new FileInputStream(file);
			poolProps.load(inprops);
			inprops.close();

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadPoolPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Reads and loads GUIs properties
	 */
	private void loadProps() {
		FileInputStream in = null;
		File file = null;
		try {

			// The path is relative to the working directory. A failure exits silently because no
			// dictionary is loaded yet.
			file = new File("install" + File.separator + "config", "a2ainstall.properties").getAbsoluteFile();
			in = new FileInputStream(file);

			props = new Properties();
			props.load(in);
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Loads the services list properties file stored in A2A demo installation directory
	 * 
	 * The file is loaded in the static variable A2AInstall.servicesList
	 */
	private void loadServicesList() {
		FileInputStream inprops = null;
		File file = null;
		try {
			servicesList = new Properties();
			file = new File(mainProps.getProperty("serviceFile")).getAbsoluteFile();
			if (!file.exists()) {
				throw new IOException("The services list file does not exist");
			}

			inprops = new FileInputStream(file);
			servicesList.load(inprops);
			inprops.close();

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(ui, dico.translate("err.loadServicesPropsFile"), dico.translate("err.fatal"),
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Loads the services properties files stored in A2A demo installation directory creates servicesProps, a map of
	 * properties files
	 * 
	 * The file is loaded in the static variable A2AInstall.servicesProps
	 */
	private void loadServicesProps() {
		FileInputStream inprops = null;

		servicesProps = new HashMap<String, Properties>();

		// Keys are read as service0, service1, ... up to the first gap. With service0, service1
		// and service3, service3 is ignored.
		for (int i = 0; servicesList.getProperty("service" + i) != null; i++) {

			String serviceName = servicesList.getProperty("service" + i).trim();

			// A service whose config/<name>.properties file is missing is skipped and has no entry
			// in servicesProps.
			File file = new File("config", serviceName + ".properties").getAbsoluteFile();
			if (!file.exists()) {
				// file not found, continue
				continue;
			}
			try {
				inprops = new FileInputStream(file);
				Properties serviceProps = new Properties();
				serviceProps.load(inprops);
				inprops.close();

				servicesProps.put(serviceName, serviceProps);

			} catch (IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(ui, dico.translate("err.loadClientsPropsFile"), dico
						.translate("err.fatal"), JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		}

	}
}
