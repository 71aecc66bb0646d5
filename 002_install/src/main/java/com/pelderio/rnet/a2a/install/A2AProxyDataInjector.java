/*
 * Command-line tool that copies proxy settings from the properties file given as its only argument
 * into the ipt configuration file, whose path it reads from config/main.properties under the
 * working directory. main exits with status 1 on a wrong argument count, a missing file or a load
 * failure. It then clears every proxy key from the ipt file and writes host, port, user name and
 * password back. Each deleteProperty or setProperty call rewrites the whole file through a sibling
 * .tmp file, which then replaces the original.
 */
package com.pelderio.rnet.a2a.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Base64;
import java.util.Properties;

/**
 * Class to injects parameters to connect through the proxy to communities
 *
 */
public class A2AProxyDataInjector {

	/**
	 * deletes a property in the properties file
	 * @param filepath
	 * @param key
	 * @throws Exception
	 */
	private static void deleteProperty(String filepath, String key) throws Exception {
		File propsFile = new File(filepath).getAbsoluteFile();
		File tempFile = new File(filepath + ".tmp").getAbsoluteFile();
		
		BufferedReader reader = new BufferedReader(new FileReader(propsFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
		String line = null;
		
		while ((line = reader.readLine()) != null) {
			// The match is by prefix only, so deleting HTTPProxy also removes HTTPProxyPort lines;
			// lines for other keys are copied unchanged.
			if (line.startsWith(key) == false) {
				writer.write(line);
				writer.newLine();
			}
		}
		reader.close();
		writer.close();
		propsFile.delete();
		tempFile.renameTo(propsFile);
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.out.println("Number of arguments incorrect : 1 argument required");
			System.exit(1);
		}
		// Read dat proxy file
		String datFileName = args[0];
		Properties datProps = new Properties();
		
		File datFile = new File(datFileName).getAbsoluteFile();
		if (datFile.exists() == false) {
			System.out.println("Could not find proxy.dat file : " + datFileName);
			System.exit(1);
		}
		try {
			FileInputStream fileStream = new FileInputStream(datFile);
			datProps.load(fileStream);
			fileStream.close();
		} catch (Exception e) {
			System.out.println("Could not load proxy.dat file : " + datFileName);
			System.exit(1);
		}
		// Any of these is null when its key is absent; the checks below treat null the same as
		// blank.
		String proxyHost = datProps.getProperty("PROXYHOST");
		String proxyPort = datProps.getProperty("PROXYPORT");
		String proxyName = datProps.getProperty("PROXYUSERNAME");
		String proxyPassword = datProps.getProperty("PROXYUSERPWD");

		// Read ipt configuration file path in the main configuration file
		Properties cfgProps = new Properties();
		File cfgFile = new File("config", "main.properties").getAbsoluteFile();
		
		if (cfgFile.exists() == false) {
			System.err.println("File main.properties not found in directory config");
			System.exit(1);
		}
		try {
			FileInputStream fileStream = new FileInputStream(cfgFile);
			cfgProps.load(fileStream);
			fileStream.close();
		} catch (Exception e) {
			System.err.println("Cannot load file main.properties in directory config");
			System.exit(1);
		}
		String iptFileName =cfgProps.getProperty("iptFile");

		
		// Read ipt configuration file
		Properties iptProps = new Properties();
		File iptFile = new File(iptFileName).getAbsoluteFile();
		if (iptFile.exists() == false) {
			System.out.println("Could not find ipt configuration file : " + iptFileName);
			System.exit(1);
		}
		try {
			FileInputStream fileStream = new FileInputStream(iptFile);
			iptProps.load(fileStream);
			fileStream.close();
		} catch (Exception e) {
			System.out.println("Could not load ipt configuration file : " + iptFileName);
			System.exit(1);
		}
		

		// Write properties files
		try {
			// iptFile
			deleteProperty(iptFileName, "HTTPProxy");
			deleteProperty(iptFileName, "HTTPProxyPort");
			deleteProperty(iptFileName, "_HTTPProxy");
			deleteProperty(iptFileName, "_HTTPProxyPort");
			deleteProperty(iptFileName, "ProxyUsername");
			deleteProperty(iptFileName, "ProxyPassword");

			// Host and port are written only when both are non-blank, so having one without the
			// other leaves no proxy host or port entries at all.
			if (proxyHost != null && proxyHost.trim().length() != 0 &&
				proxyPort != null && proxyPort.trim().length() != 0) {
				// With all six keys removed above, each set appends a new line. Their order
				// matters because setProperty matches by prefix: setting _HTTPProxy after
				// _HTTPProxyPort would overwrite the port line.
				setProperty(iptFileName, "_HTTPProxy", proxyHost.trim());
				setProperty(iptFileName, "_HTTPProxyPort", proxyPort.trim());
				setProperty(iptFileName, "HTTPProxy", proxyHost.trim());
				setProperty(iptFileName, "HTTPProxyPort", proxyPort.trim());
			}
			if (proxyName != null && proxyName.trim().length() != 0 &&
				proxyPassword != null && proxyPassword.trim().length() != 0) {
				setProperty(iptFileName, "ProxyUsername", proxyName); // ne pas encoder !!!
				// The user name is written as read, untrimmed. The password is written as Base64
				// of its bytes in the platform default charset, so "abc" is stored as YWJj.
				setProperty(iptFileName, "ProxyPassword", Base64.getEncoder().encodeToString(proxyPassword.getBytes()));
			} else {
				// If either credential is blank, both keys are still written, with empty values.
				setProperty(iptFileName, "ProxyUsername", ""); // ne pas encoder !!!
				setProperty(iptFileName, "ProxyPassword", "");
			}
		} catch (Exception e) {
			System.out.println("Error writing in ipt configuration file");
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * sets the property in the properties file
	 * @param filepath
	 * @param key
	 * @param value
	 * @throws Exception
	 */
	private static void setProperty(String filepath, String key, String value) throws Exception {
		File propsFile = new File(filepath).getAbsoluteFile();
		File tempFile = new File(filepath + ".tmp").getAbsoluteFile();
		
		BufferedReader reader = new BufferedReader(new FileReader(propsFile));
		BufferedWriter writer = new BufferedWriter(new FileWriter(tempFile));
		String line = null;
		boolean modified = false;
		String dataToWrite = key + "=" + value;
		
		while ((line = reader.readLine()) != null) {
			// Every line that starts with key is replaced, so duplicates all take the new value;
			// if no line matches, the entry is appended after the last line without a trailing
			// newline.
			if (line.startsWith(key) == true) {
				writer.write(dataToWrite);
				modified = true;
			} else {
				writer.write(line);
			} 
			writer.newLine();
		}
		if (modified == false) {
			writer.write(dataToWrite);
		}
		reader.close();
		writer.close();
		propsFile.delete();
		tempFile.renameTo(propsFile);
	}
}
