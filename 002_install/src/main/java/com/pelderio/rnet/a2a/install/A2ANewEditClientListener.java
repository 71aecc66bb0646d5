/*
 * Opens the client dialog for the new and edit buttons. The new button opens it in NEW mode. Any
 * other source opens it in EDIT mode on the table's selected row, or shows a warning instead when
 * no row is selected. The dialog created is kept in the static A2AClientPanel.clientDialog.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * <code>ActionListener</code> for buttons <em>new</em> and <em>edit</em>
 * 
 */
public class A2ANewEditClientListener implements ActionListener {
	A2ADico dico = null;
	A2AClientPanel clientPanel = null;

	public A2ANewEditClientListener(A2AClientPanel clientPanel) {
		super();
		dico = A2AInstall.dico;
		this.clientPanel = clientPanel;
	}
	
	/**
	 * creates a new <code>A2AClientDialog</code> to add or modify a client
	 */
	public void actionPerformed(final ActionEvent e) {
		// In NEW mode the selected row is still passed along, and it is -1 when nothing is
		// selected.
		if (e.getSource() == A2AClientPanel.newButton) {
			// Creation mode
			A2AClientPanel.clientDialog = new A2AClientDialog(
					A2AInstall.ui,
					dico.translate("client.dialog.title"),
                    dico.translate("client.dialog.panel.title"),
                    A2AClientPanel.clientsTable.getSelectedRow(),
                    A2AClientPanel.NEW);
		} else {
			// Update mode
			if (A2AClientPanel.clientsTable.getSelectedRow() == -1) {
				JOptionPane.showMessageDialog(
						clientPanel,
						dico.translate("err.selectClient"),
                        dico.translate("err.warning"),
                        JOptionPane.WARNING_MESSAGE);
			} else {
				A2AClientPanel.clientDialog = new A2AClientDialog(
						A2AInstall.ui,
						dico.translate("client.dialog.title"),
						dico.translate("client.dialog.panel.title"),
						A2AClientPanel.clientsTable.getSelectedRow(),
						A2AClientPanel.EDIT);
			}
		}
	}
}
