package com.pelderio.rnet.a2a.install;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Dialog window that creates or edits one declared client.
 *
 */
public class A2AClientDialog extends A2ADialog {
	private static final long serialVersionUID = 1L;

	private static final int paramWidth = 150;
	private static final int valueWidth = 250;

	/** The client's row in the table and the manager, for an edit */
	private int clientRow = -1;
	/** 0 new, 1 edit */
	private int mode = 0;

	private JTextField hostTextField = new JTextField();
	private JComboBox<String> appliComboBox = new JComboBox<String>();
	private JTextField dealerIdTextField = new JTextField();
	private JTextField clientIdTextField = new JTextField();
	private JTextField siteTextField = new JTextField();
	private JTextField charsetTextField = new JTextField();

	/**
	 * Constructor of the dialog window: it blocks until the dialog is closed.
	 * @param owner parent frame.
	 * @param titleKey dialog window title.
	 * @param titleMessageKey dialog panel title.
	 * @param selectedRow the client edited.
	 * @param mode 0 new, 1 edit.
	 */
	public A2AClientDialog(Frame owner, String titleKey, String titleMessageKey, int selectedRow, int mode) {
		super(owner, titleKey, titleMessageKey, paramWidth, valueWidth);
		this.clientRow = selectedRow;
		this.mode = mode;

		// The declared applications, appli0.name upward
		for (int i = 0; A2AInstall.applicationsProps.getProperty("appli" + i + ".name") != null; i++) {
			appliComboBox.addItem(A2AInstall.applicationsProps.getProperty("appli" + i + ".name").trim());
		}
		appliComboBox.addActionListener(new A2ASelectAppliListener(dealerIdTextField, clientIdTextField));

		// Selecting the application sets which fields are editable, so it comes before their texts
		A2AClientManager cltMgr = A2AInstall.cltMgr;
		if (mode == A2AClientPanel.EDIT) {
			appliComboBox.setSelectedItem(cltMgr.getApplication(clientRow));
			hostTextField.setText(cltMgr.getHostName(clientRow));
			dealerIdTextField.setText(cltMgr.getDealerId(clientRow));
			clientIdTextField.setText(cltMgr.getClientId(clientRow));
			siteTextField.setText(cltMgr.getComment(clientRow));
			charsetTextField.setText(cltMgr.getCharset(clientRow));
		} else {
			appliComboBox.setSelectedIndex(0);
			charsetTextField.setText(A2AInstall.DEFAULT_CHARSET);
		}

		addComponent(getParameterPanel(dico.translate("client.name"), hostTextField, true));
		addComponent(getComboBoxParameterModel(dico.translate("client.appli"), appliComboBox));
		addComponent(getParameterPanel(dico.translate("client.dealerId"), dealerIdTextField, dealerIdTextField.isEditable()));
		addComponent(getParameterPanel(dico.translate("client.clientId"), clientIdTextField, clientIdTextField.isEditable()));
		addComponent(getParameterPanel(dico.translate("client.comment"), siteTextField, true));
		addComponent(getParameterPanel(dico.translate("client.charset"), charsetTextField, true));
		addButtons();
		add(Box.createVerticalGlue());
		display();
	}

	/**
	 * Apply checks the client and stores it; cancel closes the dialog.
	 * @param e action event.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == saveButton) {
			String hostName = hostTextField.getText().trim();
			String application = (String) appliComboBox.getSelectedItem();
			String dealerId = getValue(dealerIdTextField);
			String clientId = getValue(clientIdTextField);
			String comment = getValue(siteTextField);
			String charset = getValue(charsetTextField);

			A2AClientManager cltMgr = A2AInstall.cltMgr;
			String message = null;
			if (mode == A2AClientPanel.EDIT) {
				message = cltMgr.checkParameters(clientRow, hostName, application, dealerId, clientId);
			} else {
				message = cltMgr.checkParameters(hostName, application, dealerId, clientId);
			}
			if (message != null) {
				JOptionPane.showMessageDialog(this, message, dico.translate("err.warning"), JOptionPane.WARNING_MESSAGE);
				return;
			}

			Vector<String> row = new Vector<String>();
			row.addElement(hostName);
			row.addElement(application);
			row.addElement(dealerId);
			row.addElement(clientId);
			row.addElement(comment);
			A2ATableModel model = (A2ATableModel) A2AClientPanel.clientsTable.getModel();
			if (mode == A2AClientPanel.EDIT) {
				cltMgr.updateClient(clientRow, hostName, cltMgr.getApplication(clientRow), application, dealerId, clientId,
						comment, charset);
				for (int i = 0; i < row.size(); i++) {
					model.setValueAt(row.elementAt(i), clientRow, i);
				}
			} else {
				cltMgr.addClient(hostName, application, dealerId, clientId, comment, charset);
				model.addRow(row);
			}
			A2AToolBar.enableSaveButton();
		}
		setVisible(false);
	}

	/**
	 * @param field a text field.
	 * @return its trimmed text, null when empty.
	 */
	private String getValue(JTextField field) {
		String value = field.getText();
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return value.trim();
	}
}
