/*
 * Runs an external command when a button is pressed, showing a small indeterminate progress dialog
 * while it runs and a translated result message when it ends. actionPerformed disables the button,
 * builds the dialog, centres it over A2AInstall.ui and starts a new thread on this same object.
 * run then starts the process, waits for it, hides the dialog, reports success or an error chosen
 * by exit code, and re-enables the button. The batch name is the prefix of the dictionary keys
 * used: .label, .success and .errCodeN.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * launches the selected batch
 * displays a dialog box during the batch execution
 */
public class A2ALaunchBatchListener implements ActionListener, Runnable {
	
	/**
	 * Whole command line; run splits it on runs of whitespace, so no single argument can contain a
	 * space.
	 */
	String cmd = null;
	String[] cmds = { new String() };
	String successMsg = null;
	String errMsg = null;
	String batchName = null;
	JDialog progressDialog = null;
	JButton button = null;
	
	public A2ALaunchBatchListener(String cmd, String batchName, JButton button) {
		this.cmd = cmd;
		this.batchName = batchName;
		this.button = button;
	}

	public void actionPerformed(ActionEvent e) {
		button.setEnabled(false);
		progressDialog = new JDialog(A2AInstall.ui);
		progressDialog.getContentPane().setLayout(new BoxLayout(progressDialog.getContentPane(), BoxLayout.Y_AXIS));
		progressDialog.setTitle(A2AInstall.dico.translate("progressBar.title"));
		JLabel label = new JLabel(A2AInstall.dico.translate(batchName + ".label"));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
		progressDialog.getContentPane().add(label);
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
		progressDialog.getContentPane().add(progressBar);
		progressDialog.getContentPane().add(Box.createRigidArea(new Dimension(0, 10)));
		progressDialog.pack();
		// Centres the dialog on the main window: with the window at x=100 and 800 wide and a
		// dialog 200 wide, x = 100 + (800 - 200) / 2 = 400.
		progressDialog.setLocation(A2AInstall.ui.getLocation().x + ((A2AInstall.ui.getWidth() - progressDialog.getSize().width) / 2),
                                   A2AInstall.ui.getLocation().y + ((A2AInstall.ui.getHeight() - progressDialog.getSize().height) / 2));
        // The dialog is built without modality, so setVisible returns at once and the worker
        // thread below can start.
        progressDialog.setVisible(true);		
        (new Thread(this)).start();
	}

	public void run() {
		Process p = null;
		int exitValue = 0;
		boolean ok = true;
		String msg = null;
		button.setEnabled(false);
		try{
			// the batch's output is discarded (unread, a full pipe would block the batch and waitFor
			// with it) and its input closed
			p = new ProcessBuilder(cmd.split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			p.getOutputStream().close();

			try {
				p.waitFor();
				exitValue = p.exitValue();
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			if (exitValue != 0) {
				ok = false;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// a command that cannot run gets the button's error text
			ok = false;
			exitValue = 2;
		}
		progressDialog.setVisible(false);
		if (ok) {
			msg = A2AInstall.dico.translate(batchName + ".success");
			JOptionPane.showMessageDialog(A2AInstall.ui, msg, A2AInstall.dico.translate("success"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			// Both a non-zero exit and a launch failure land here, and the exit code picks the
			// message: exit 3 looks up batchName + ".errCode3", and a launch failure uses
			// ".errCode2".
			msg = A2AInstall.dico.translate(batchName + ".errCode" + exitValue);
			JOptionPane.showMessageDialog(A2AInstall.ui, msg, A2AInstall.dico.translate("err.error"), JOptionPane.ERROR_MESSAGE);
		}
		button.setEnabled(true);
	}
}
