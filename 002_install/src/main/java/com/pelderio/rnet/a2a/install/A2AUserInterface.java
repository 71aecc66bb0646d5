/*
 * Builds the installer's main window from the settings and translations held statically by
 * A2AInstall, so A2AInstall.props and A2AInstall.dico must be set before construction. It lays out
 * a toolbar, banner, tabbed panel and versioned footer, and on close offers to save pending
 * changes before ending the JVM.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class A2AUserInterface extends JFrame implements WindowListener {
	
	private static final long serialVersionUID = 1L;
	
	A2AToolBar toolBar = null;
	/**
	 * Static so other classes can reach the tabbed panel without a window reference; each new
	 * window replaces it.
	 */
	static A2ATabbedPanel tabbedPanel = null;
	A2ABanner banner = null;
	JLabel footerLabel = null;
	
	/**
	 * Holds the most recently constructed window.
	 */
	public static Component thisObject = null;
	
	private static final int DEFAULT_WIDTH = 200;
	private static final int DEFAULT_HEIGHT = 100;
	
	public static int x, y;
	Properties props = null;
	A2ADico dico = null;

	public A2AUserInterface() {
		
		thisObject = this;
		props = A2AInstall.props;
		dico = A2AInstall.dico;
	
		addWindowListener(this);
		setTitle(dico.translate("window.title"));
		getContentPane().setLayout(new BorderLayout());
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setIconImage(A2AInstall.getImageIcon(props.getProperty("window.icon")).getImage());
		
		int width, height;
		// A missing property yields null, which parseInt also rejects with NumberFormatException,
		// so a missing or non-numeric width or height makes both fall back to 200 by 100.
		try {
			width = Integer.parseInt(props.getProperty("window.width"));
			height = Integer.parseInt(props.getProperty("window.height"));
		}
		catch(NumberFormatException nfe) {
			width = DEFAULT_WIDTH;
			height = DEFAULT_HEIGHT;
		}
		setSize(width, height);
		
		Dimension screenSize = getToolkit().getScreenSize();
		// Centers the window, e.g. an 800x600 window on a 1920x1080 screen is placed at (560,
		// 240).
		setLocation((screenSize.width - getSize().width) / 2, (screenSize.height - getSize().height) / 2);
		
		setResizable(false);
		this.toolBar = new A2AToolBar();
		this.banner = new A2ABanner();
		tabbedPanel = new A2ATabbedPanel();
		this.footerLabel = new JLabel(dico.translate("footer.text") + " " + A2AInstall.version);
		this.footerLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		getContentPane().add(this.toolBar, BorderLayout.PAGE_START);
		getContentPane().add(this.banner, BorderLayout.LINE_START);
		getContentPane().add(tabbedPanel, BorderLayout.CENTER);
		getContentPane().add(this.footerLabel, BorderLayout.PAGE_END);
	}
	
	public void windowActivated(WindowEvent event) {
		
	}
	
	public void windowClosed(WindowEvent event) {
		
	}
	
	public void windowClosing(WindowEvent event) {
		
		// -1 matches no dialog answer, so when nothing is unsaved the save step below is skipped.
		int result = -1;
		
		if(A2AToolBar.isSaveButtonEnabled()) {
			
			Object[] options = {A2AInstall.dico.translate("exit.save.warn.yes"), A2AInstall.dico.translate("exit.save.warn.no")};
			
			result = JOptionPane.showOptionDialog(A2AInstall.ui,
					A2AInstall.dico.translate("exit.save.warn.message"),
				    A2AInstall.dico.translate("exit.title"),
				    JOptionPane.YES_NO_OPTION,
				    JOptionPane.QUESTION_MESSAGE,
				    null,
				    options,
				    options[1]
			);
		}
		
		// Choosing the second option or dismissing the dialog yields NO_OPTION or CLOSED_OPTION,
		// so neither saves.
		if(result == JOptionPane.YES_OPTION) {
			new A2ASaveListener().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "windowClosing"));
		}

		// Runs for every answer; the dialog offers no way to cancel the exit.
		System.exit(0);
	}

	public void windowDeactivated(WindowEvent event) {
		
	}
	
	public void windowDeiconified(WindowEvent event) {
		
	}
	
	public void windowIconified(WindowEvent event) {
		
	}
	
	public void windowOpened(WindowEvent event) {
		
	}
}
