package com.pelderio.rnet.a2a.install;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFileChooser;

/**
 * JFileChooser with simple validate and cancel actions and file selection capabilities
 */
public class A2ACertFileChooser extends JFileChooser implements WindowListener {
  
	private static final long serialVersionUID = 1L;

	
	/**
	 * The chooser opens in the given directory. Its dialog title comes from the dictionary.
	 */
	public A2ACertFileChooser(String path, A2ADico dico) {
    super(path);
    
    // Set dialog title
    setDialogTitle(dico.translate("cert.chooser.dialogTitle"));
    
    // Set file filters
    A2ACertFileFilter p12Filter = new A2ACertFileFilter("PKCS#12", "p12", dico);
    // Both filters carry the same PKCS#12 label and differ only by extension.
    A2ACertFileFilter pfxFilter = new A2ACertFileFilter("PKCS#12", "pfx", dico);
    
    // With the all-files filter removed, only .pfx and .p12 files can be picked; A2ACertPanel
    // checks for the same two extensions.
    setAcceptAllFileFilterUsed(false);
    addChoosableFileFilter(pfxFilter);
    addChoosableFileFilter(p12Filter);
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
   */
  public void windowActivated(WindowEvent event) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
   */
  public void windowClosed(WindowEvent event) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
   */
  public void windowClosing(WindowEvent event) {
    // Window has been closed, enable import button
    A2ACertPanel.certButton.setEnabled(true);
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
   */
  public void windowDeactivated(WindowEvent event) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
   */
  public void windowDeiconified(WindowEvent event) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
   */
  public void windowIconified(WindowEvent event) {
  }

  /* (non-Javadoc)
   * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
   */
  public void windowOpened(WindowEvent event) {
  }
}
