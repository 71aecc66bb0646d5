/*
 * Builds a settings panel with two groups: the machine's host and the configured server port,
 * shown for reading, then the log and message-cache directories, each with a modify button.
 * Clicking a button opens a folder chooser; on approval, the new location goes into
 * A2AInstall.logProps or A2AInstall.mainProps, the text field is updated, a static changed flag is
 * raised and the toolbar save button is enabled. The buttons and flags are static, so each new
 * panel replaces the buttons that actionPerformed compares event sources against.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Panel for general configurationChoose the server port Choose the msg directory 
 * 
 * 
 * 
 */
public class A2AGeneralPanel extends A2APanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	/** The select log directory button */
	public static JButton selectLogButton = null;
	public static JButton selectCacheButton = null;
	private JTextField logTextField = null;
	private JTextField cacheTextField = null;

	/**
	 * These flags are only ever set to true, and only when the chosen folder's path differs from
	 * the current one.
	 */
	public static boolean logDirChanged = false;
	public static boolean cacheDirChanged = false;

	public A2AGeneralPanel(String title) {
		super(title);

		String key;
		String value;
		JPanel parameterPanel;
		JPanel parameter;

		JPanel pcBox = getParameterGroup(dico.translate("general.pc.title"));

		// //////////////////////////////////////////////////////////////////////////////////////////////
		// IP address
		key = dico.translate("general.host");
		try {
			value = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException e) {
			value = dico.translate("err.localHost");
		}

		parameterPanel = getParameterPanel(key, value);

		// //////////////////////////////////////////////////////////////////////////////////////////////
		// Port
		key = dico.translate("general.port");
		value = mainProps.getProperty("server.port");

		parameter = getParameterPanel(key, value);

		addParamToGroup(parameterPanel, pcBox);
		addParamToGroup(parameter, pcBox);

		setGroupDimension(pcBox, 2);

		JPanel msgBox = getParameterGroup(dico.translate("general.data.title"));

		// //////////////////////////////////////////////////////////////////////////////////////////////
		// Log location
		File logRepo = new File(A2AInstall.logProps.getProperty("log4j.appender.A1.File")).getParentFile();
		// The field shows the folder holding the log4j file rather than the file itself, e.g.
		// logs/A2A.log shows as the absolute path of logs.
		logTextField = new JTextField(logRepo.getAbsolutePath());
		selectLogButton = new JButton(dico.translate("general.modify") + "");
		selectLogButton.addActionListener(this);

		parameterPanel = getParameterPanel(dico.translate("general.log"), logTextField, selectLogButton);

		// //////////////////////////////////////////////////////////////////////////////////////////////
		// Cache location
		File cacheRepo = new File(mainProps.getProperty("messageStoreBaseDir"));
		cacheTextField = new JTextField(cacheRepo.getAbsolutePath());
		selectCacheButton = new JButton(dico.translate("general.modify") + "");
		selectCacheButton.addActionListener(this);

		parameter = getParameterPanel(dico.translate("general.cache"), cacheTextField, selectCacheButton);

		addParamToGroup(parameterPanel, msgBox);
		addParamToGroup(parameter, msgBox);

		setGroupDimension(msgBox, 2);

		// //////////////////////////////////////////////////////////////////////////////////////////////
		addComponent(pcBox);
		addComponent(msgBox);
		add(Box.createVerticalGlue());
	}

	/**
	 * Opens a folder chooser and fills the log or cache directory field
	 * 
	 * @param event
	 *            The event component
	 */
	public void actionPerformed(ActionEvent event) {

		/*
		 * Translates default dialog buttons
		 */
		UIManager.put("FileChooser.openButtonText", dico.translate("general.chooser.approve"));
		// These keys are set before the chooser is built because Swing reads UIManager defaults
		// when a chooser is created.
		UIManager.put("FileChooser.cancelButtonText", dico.translate("general.chooser.cancel"));

		File choosenDir = null;
		A2AFolderChooser chooser = null;

		if (event.getSource().equals(selectLogButton)) {

			File currentRepo = new File(A2AInstall.logProps.getProperty("log4j.appender.A1.File")).getParentFile();
			chooser = new A2AFolderChooser(currentRepo, dico, dico.translate("general.log.chooser.dialogTitle"));

			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				choosenDir = chooser.getSelectedFile();

				// File.compareTo compares path strings, so the same folder written another way
				// still counts as changed.
				if (choosenDir.compareTo(currentRepo) != 0) {
					logDirChanged = true;
				}

				// The log file is always named A2A.log. toURI().getPath() writes forward slashes,
				// e.g. C:\logs gives "/C:/logs/A2A.log", which keeps backslashes out of the
				// properties value.
				String newLocation = new File(choosenDir, "A2A.log").toURI().getPath();

				// change log location in A2AInstall.logProps
				A2AInstall.logProps.setProperty("log4j.appender.A1.File", newLocation);

				this.logTextField.setText(choosenDir.getAbsolutePath());

				A2AToolBar.enableSaveButton();
			}
		} else if (event.getSource().equals(selectCacheButton)) {

			File currentRepo = new File(mainProps.getProperty("messageStoreBaseDir"));
			chooser = new A2AFolderChooser(currentRepo, dico, dico.translate("general.cache.chooser.dialogTitle"));

			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				choosenDir = chooser.getSelectedFile();

				if (choosenDir.compareTo(currentRepo) != 0) {
					cacheDirChanged = true;
				}

				// change cache location in A2AInstall.mainProps
				A2AInstall.mainProps.setProperty("messageStoreBaseDir", choosenDir.getAbsolutePath());

				// Unlike the log field, the cache field and the stored value are the same folder
				// path.
				this.cacheTextField.setText(choosenDir.getAbsolutePath());

				A2AToolBar.enableSaveButton();
			}
		}

	}

	@Override
	protected void setGroupDimension(JPanel panel, int itemCount) {
		// Each row takes 37 pixels plus 36 for the group border, so two rows give 110. The width
		// adds 44 pixels of gaps to the three column widths.
		int height = 37 * itemCount + 36;

		int width = paramDim.width + valueDim.width + 20 + buttonDim.width + 24;

		setComponentSize(panel, new Dimension(width, height));
	}
}
