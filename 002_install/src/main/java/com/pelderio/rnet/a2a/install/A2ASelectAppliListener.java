package com.pelderio.rnet.a2a.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * manages the selection of an application
 * if the application is mutualized => client identifier & Dealer Id are set to null and not editable values
 * if the application is down or not multiple => client identifier is set to null and not editable
 *
 */
public class A2ASelectAppliListener implements ActionListener {
	private JTextField dealerIdTextField = null;
	private JTextField cltIdTextField = null;
	
	public A2ASelectAppliListener(JTextField dealerIdTextField, JTextField cltIdTextField) {
		this.dealerIdTextField = dealerIdTextField;
		this.cltIdTextField = cltIdTextField;
	}
	
	/**
	 * sets mutualization and multiplicity informations
	 */
	public void actionPerformed(ActionEvent e) {
		String appliSelected = (String)((JComboBox)(e.getSource())).getSelectedItem();
		
		if (appliSelected == null) {
			return;
		}
		String mutualized = A2AInstall.applicationsProps.getProperty(appliSelected + ".mutualized");
		String multiple   = A2AInstall.applicationsProps.getProperty(appliSelected + ".multiple");
		String down		  = A2AInstall.applicationsProps.getProperty(appliSelected + ".down");
		
		if (mutualized.compareTo("1") == 0) {
			dealerIdTextField.setEditable(false);
			dealerIdTextField.setText(null);
			
			cltIdTextField.setEditable(false);
			cltIdTextField.setText(null);
		} else {
			dealerIdTextField.setEditable(true);
			
			cltIdTextField.setEditable(true);
		}
		
		if((down.compareTo("0") == 0 )||(multiple.compareTo("0") == 0)) {
			cltIdTextField.setEditable(false);
			cltIdTextField.setText(null);
		}
	}
		
}
