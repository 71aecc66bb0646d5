/*
 * Shows the declared clients as a table with New, Edit and Remove buttons, and keeps that table in
 * step with the shared A2AClientManager. Rows are copied from the manager in its own order, so a
 * table row index is also the manager's clientRow. Removal is handled here: after confirmation,
 * the row is deleted from the table model and from the manager at the same index, and the
 * toolbar's save button is enabled. New and Edit go through A2ANewEditClientListener, and Edit and
 * Remove stay disabled until a row is selected.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class A2AClientPanel extends A2APanel implements ActionListener, ListSelectionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Static rows of the table. Each inner vector holds host, application, dealerId, clientId and
	 * comment, in the column order of buildColumnNames; the charset is not shown.
	 */
	public static Vector <Vector> clientsData = null ;

	public static Vector <String> columnNames = null ;

	public static JTable clientsTable = null ;

	private JScrollPane listScroller = null ;

	/**
	 * Read from A2AInstall.cltMgr when the panel is created, so that manager must exist before
	 * this panel.
	 */
	private A2AClientManager cltMgr = A2AInstall.cltMgr ;

	public static JButton newButton = null ;
	public static JButton editButton = null ;
	public static JButton removeButton = null ;
	public static final int NEW = 0 ;
	public static final int EDIT = 1 ;
	public static final int DEL = 2 ;

	/**
	 * Parent component for the dialogs opened in actionPerformed.
	 */
	private A2AClientPanel thisObject = this ;

	public static A2AClientDialog clientDialog = null ;
	
	private Dimension buttonSpace = new Dimension (70, 0) ;

	public A2AClientPanel (String panelName) {
		super(panelName) ;
		// Runs before the model is built, because the model below takes clientsData.
		setTableData () ;

		buildColumnNames () ;
		A2ATableModel ttm = new A2ATableModel (clientsData, columnNames) ;
		clientsTable = new JTable(ttm) ;

		clientsTable.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION) ;
		clientsTable.getSelectionModel().addListSelectionListener(this);
		// Columns 0 to 2 (host, application, dealerId) get fixed pixel widths.
		setFixedColumnWidth (clientsTable, 0, 130) ;
		setFixedColumnWidth (clientsTable, 1, 120) ;
		setFixedColumnWidth (clientsTable, 2, 100) ;
		
		listScroller = new JScrollPane(clientsTable) ;
		listScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
		setComponentSize (listScroller, listDim) ;

		/*
		 * Buttons panel
		 */
		JPanel buttonsPanel = new JPanel () ;
		buttonsPanel.setLayout(new BoxLayout (buttonsPanel, BoxLayout.LINE_AXIS)) ;

		newButton = new JButton (dico.translate("client.new")) ;
		newButton.addActionListener(new A2ANewEditClientListener (this)) ;

		editButton = new JButton (dico.translate("client.edit")) ;
		editButton.addActionListener(new A2ANewEditClientListener (this)) ;
		// Edit and Remove start disabled; valueChanged enables them on the first selection event.
		editButton.setEnabled(false) ;
		
		removeButton = new JButton (dico.translate ("client.remove")) ;
		removeButton.addActionListener(this) ;
		removeButton.setEnabled(false) ;

		/* Building buttons panel */
		buttonsPanel.add(newButton) ;
		buttonsPanel.add(Box.createRigidArea(buttonSpace)) ;
		buttonsPanel.add(editButton) ;
		buttonsPanel.add(Box.createRigidArea(buttonSpace)) ;
		buttonsPanel.add(removeButton) ;
		buttonsPanel.add(Box.createRigidArea(buttonSpace)) ;

		buttonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT) ;
		
		/* Building the panel */
		addComponent (listScroller) ;
		addComponent (buttonsPanel) ;
		
		/*
		 * Adding glue
		 */
		add(Box.createVerticalGlue()) ;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int clientRow ;
		// Only the remove button is wired to this listener, so every action here is a removal
		// request. Row -1 means nothing is selected.
		clientRow = clientsTable.getSelectedRow() ;
		if (clientRow == -1) {
			JOptionPane.showMessageDialog(thisObject, dico.translate("err.selectClient"), 
					dico.translate("err.warning"), JOptionPane.WARNING_MESSAGE);
		}
		else {
			Object[] options = {
					dico.translate("client.dialog.remove.warn.yes"), 
					dico.translate("client.dialog.remove.warn.no")
			};
			// The default button is options[1], the "no" text. YES_OPTION (0) corresponds to
			// options[0], the "yes" text.
			int n = JOptionPane.showOptionDialog(thisObject,
					dico.translate("client.dialog.remove.warn.message"),
					dico.translate("client.dialog.remove.warn.title"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[1]);
			// The table row and the manager row are removed at the same index, which keeps the two
			// lists aligned.
			if (n == JOptionPane.YES_OPTION) {
				/* Removing in the table */
				((A2ATableModel) clientsTable.getModel()).removeRow(clientRow) ;
				/* Removing in the Client Manager */
				cltMgr.removeClient(clientRow) ;
				A2AToolBar.enableSaveButton () ;
			}
		}
	}

	private void buildColumnNames () {
		columnNames = new Vector <String> () ;
		columnNames.addElement(dico.translate ("client.name")) ;
		columnNames.addElement(dico.translate ("client.appli")) ;
		columnNames.addElement(dico.translate ("client.dealerId")) ;
		columnNames.addElement(dico.translate ("client.clientId")) ;
		columnNames.addElement(dico.translate ("client.comment")) ;		
	}

	private void setTableData () {
		clientsData = new Vector <Vector> () ;
		for (int i1 = 0; i1 < cltMgr.getClientsNumber() ; i1 ++) {
			Vector <String> v = new Vector <String> () ;
			v.addElement(cltMgr.getHostName(i1)) ;
			v.addElement(cltMgr.getApplication(i1)) ;
			v.addElement(cltMgr.getDealerId(i1)) ;
			v.addElement(cltMgr.getClientId(i1)) ;
			v.addElement(cltMgr.getComment(i1)) ;
			clientsData.addElement (v) ;
		}
	}

	/* 
	 * Client selection
	 */
	public void valueChanged (ListSelectionEvent e) {
		// Both buttons are enabled on any selection event, including one that clears the
		// selection, which is why actionPerformed still checks for row -1.
		editButton.setEnabled(true) ;
		removeButton.setEnabled(true) ;
	}

}
