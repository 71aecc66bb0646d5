/*
 * Handles a save action by writing the installer's in-memory settings to disk. It writes
 * config/main.properties, then the log4j and MQ pool files at paths taken from mainProps, then the
 * clients through cltMgr. Next it moves the server panel's proxy fields into the ipt properties.
 * Only when checkIPTConfig finds those fields coherent are the properties written to the ipt file
 * and the save button disabled. An IOException stops the sequence and shows a translated error
 * dialog.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import javax.swing.JOptionPane;

/**
 * manages saving of out parameters 
 * saves also configuration files : main, logs, MQ pool, clients and IPT
 *
 */
public class A2ASaveListener implements ActionListener {
	/**
	 * Result of the latest checkIPTConfig call; updateIPTConfig and actionPerformed read it right
	 * after that call.
	 */
	boolean IPTConfigCoherent = false;
	/**
	 * Action command of the event being handled; checkIPTConfig compares it with "windowClosing"
	 * to choose the warning text.
	 */
	String cmdSourceEvent = null;
	final String SEPARATOR = " ";
	
	/* (non Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(final ActionEvent e) {
		cmdSourceEvent = e.getActionCommand();
		FileOutputStream fileStream = null;
		try {
			fileStream = new FileOutputStream(new File("config", "main.properties"));
			A2AInstall.mainProps.store(fileStream, "General configuration file");
			fileStream.close();
			
			fileStream = new FileOutputStream(A2AInstall.mainProps.getProperty("log4jconf_path"));
			A2AInstall.logProps.store(fileStream, "Log4j configuration file");
			fileStream.close();
			
			fileStream = new FileOutputStream(A2AInstall.mainProps.getProperty("poolFile"));
			A2AInstall.poolProps.store(fileStream, "MQ Connection pool configuration file");
			fileStream.close();
			
			A2AInstall.cltMgr.saveClientsToProps();
			
			// When the check fails, the ipt file is left as it was and the save button stays
			// enabled, so the user can correct the proxy fields and save again.
			updateIPTConfig();
			if (IPTConfigCoherent == true) {
				saveIPTConfig();
				A2AToolBar.disableSaveButton();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			JOptionPane.showMessageDialog(A2AInstall.ui, A2AInstall.dico.translate("err.saveFile", ioe.getMessage()),
					A2AInstall.dico.translate("err.error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * checks if IPT configuration is correct
	 * @param proxyHost
	 * @param proxyPort
	 */
	private void checkIPTConfig(String proxyHost, String proxyPort) {
		IPTConfigCoherent = false;
		String missingMessage1 = "";
		String missingMessage2 = "";
		
		// An inactive proxy always passes, and an active one needs both host and port non-blank.
		// With both blank the message is message1 + " " + message2; with only the host blank it is
		// message1; with only the port blank it is message3.
		if (A2AServerPanel.activeCheckBox.isSelected() == true) {
			if (proxyHost.trim().length() != 0 && proxyPort.trim().length() != 0) {
				IPTConfigCoherent = true;
			} else {
				String missingMessage = new String();
				if (proxyHost.trim().length() == 0) {
					missingMessage = A2AInstall.dico.translate("server.proxy.save.missing.message1");
					if (proxyPort.trim().length() == 0) {
						missingMessage += SEPARATOR
								+ A2AInstall.dico.translate("server.proxy.save.missing.message2");
					}
				} else {
					missingMessage = A2AInstall.dico
							.translate("server.proxy.save.missing.message3");
				}
			
				// Display warning according to the source  event (closing application or pressing "Save" button)
				String msg = null;
				String title = null;
				// On window closing, a generic exit warning replaces the list of missing fields.
				if (cmdSourceEvent == "windowClosing") {
					msg = A2AInstall.dico.translate("server.proxy.save.exit.message");
					title = A2AInstall.dico.translate("server.proxy.save.exit.title");
				} else {
					msg = A2AInstall.dico.translate("server.proxy.save.missing.message")
							+ SEPARATOR + missingMessage;
					title = A2AInstall.dico.translate("server.proxy.save.missing.title");
				}
				JOptionPane.showMessageDialog(A2AInstall.ui,
						msg,
						title,
						JOptionPane.WARNING_MESSAGE);
			}
		} else {
			// Proxy not activated
			IPTConfigCoherent = true;
		}	
	}
	
	/**
	 * saves IPT configuration
	 *
	 */
	private void saveIPTConfig() {
		String iptFileName = A2AInstall.mainProps.getProperty("iptFile");
		String iptTmpFileName = iptFileName + ".tmp"; 
		/* CODE DE MISE A JOUR DU FICHIER */
		A2AInstall.iptProps.store(iptTmpFileName);
		File iptFile = new File(iptFileName);
		iptFile.delete();
		File tmpIptFile = new File(iptTmpFileName);
		tmpIptFile.renameTo(iptFile);
	}
		
	/**
	 * updates the IPT configuration
	 *
	 */
	private void updateIPTConfig() {
		String proxyHost = A2AServerPanel.proxyHostTextField.getText();
		String proxyPort = (String) A2AServerPanel.proxyPortTextField.getValue();
		String proxyUserName = A2AServerPanel.proxyUserNameTextField.getText();
		String proxyUserPassword = new String(
				A2AServerPanel.proxyPasswordTextField.getPassword());
		
		checkIPTConfig(proxyHost, proxyPort);
		if (IPTConfigCoherent == true) {
			// Trim the proxy port
			if (proxyPort != null) {
				proxyPort = proxyPort.trim();
				A2AServerPanel.proxyPortTextField.setValue(proxyPort);
			}
			try {
				// The active keys are cleared and the underscore copies are always refreshed, so
				// host and port are kept even while the proxy is off; HTTPProxy and HTTPProxyPort
				// return below only when the active box is ticked.
				A2AInstall.iptProps.removeProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"HTTPProxy");
				A2AInstall.iptProps.removeProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"HTTPProxyPort");
				A2AInstall.iptProps.setProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"_HTTPProxy", proxyHost);
				A2AInstall.iptProps.setProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"_HTTPProxyPort", proxyPort);
				A2AInstall.iptProps.setProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"ProxyUsername", proxyUserName);
				// The password is stored as Base64 of its bytes in the platform default charset,
				// and the user name as typed.
				A2AInstall.iptProps.setProperty(
						A2AInstall.iptProps.getRouteSectionUniqueName(),
						"ProxyPassword", Base64.getEncoder()
								.encodeToString(proxyUserPassword.getBytes()));
			} catch (Exception e) {
				// A failure here is only printed: the remaining keys of this block are skipped,
				// but the save still goes on.
				e.printStackTrace();
			}
	
			if (A2AServerPanel.activeCheckBox.isSelected() == true) {
			
				// Proxy activated
				try {
					A2AInstall.iptProps.setProperty(
							A2AInstall.iptProps.getRouteSectionUniqueName(),
							"HTTPProxy", proxyHost);
					A2AInstall.iptProps.setProperty(
							A2AInstall.iptProps.getRouteSectionUniqueName(),
							"HTTPProxyPort", proxyPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
}
