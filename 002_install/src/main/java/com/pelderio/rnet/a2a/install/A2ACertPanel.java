package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
* Certificate panel section 
*/
public class A2ACertPanel extends A2APanel implements ActionListener, WindowListener {
  /**
   * The panel shows the current client certificate and imports a replacement .p12 or .pfx file.
   * The fields and button are static so the chooser and password dialog can reach them.
   */
  private static final long serialVersionUID = 1L;

	/**
	 * Store certificate path
	 */
	private static String certPath = null;

	/**
	 * Store UID field
	 */
  public static JTextField uidTextField 			= new JTextField();
	/**
	 * Store common name field
	 */
  public static JTextField cnTextField 				= new JTextField();
	/**
	 * Store dealer field
	 */
  public static JTextField dealerTextField 		= new JTextField();
	/**
	 * Store country field
	 */
  public static JTextField countryTextField   = new JTextField();

	/**
	 * Store certiufucate issuer field
	 */
  public static JTextField issuerTextField    = new JTextField();
	/**
	 * Store certiufucate starting date
	 */
  public static JTextField beginDateTextField = new JTextField();
	/**
	 * Store certiufucate ending date
	 */
  public static JTextField endDateTextField   = new JTextField();

	/**
	 * Path of the selected certificate file, used once the password is entered
	 */
  private String tmpP12File = null;
  

  /**
   * Password dialog box 
   */
  private A2ACertPasswordDialog passwordDialog = null;
  
  /**
   * Store certificate keystore password file
   */
  private String pwdFile = null;
  
  /**
   * Button used to change certificate
   */
  public static JButton certButton = null;

  
  /**
  * Default constructor
  * @param name Name to be display as title
  */
  public A2ACertPanel(String name) {
    super(name);
    
    // Labels are narrowed to 200x25 before any parameter panel is built. setGroupDimension reads
    // this width.
    paramDim = new Dimension(200,STANDARD_HEIGHT);
    
    // Create panel for security info
    JPanel certGroup = getParameterGroup(dico.translate("cert.user"));

    JPanel uidPanel				= getParameterPanel(dico.translate("cert.uid"), uidTextField, false);
    JPanel cnPanel 				= getParameterPanel(dico.translate("cert.name"), cnTextField, false);
    JPanel dealerPanel 		= getParameterPanel(dico.translate("cert.dealer"), dealerTextField, false);
    JPanel contryPanel 		= getParameterPanel(dico.translate("cert.country"), countryTextField, false);

    // group params
    addParamToGroup(uidPanel, certGroup);
    addParamToGroup(cnPanel, certGroup);
    addParamToGroup(dealerPanel, certGroup);
    addParamToGroup(contryPanel, certGroup);
    // Set group dimensions
    setGroupDimension(certGroup, 4);

    // Create panel for security info
    JPanel validGroup = getParameterGroup(dico.translate("cert.validity"));

    JPanel issuedPanel		= getParameterPanel(dico.translate("cert.issuer"), issuerTextField, false);
    JPanel begDatePanel 	= getParameterPanel(dico.translate("cert.beginDate"), beginDateTextField, false);
    JPanel endDatePanel 	= getParameterPanel(dico.translate("cert.endDate"), endDateTextField, false);

    // group params
    addParamToGroup(issuedPanel, validGroup);
    addParamToGroup(begDatePanel, validGroup);
    addParamToGroup(endDatePanel, validGroup);
    // Set group dimensions
    setGroupDimension(validGroup, 3);
    
    // Add change certificate button
    certButton = new JButton(dico.translate("cert.import"));
    certButton.addActionListener(this);
    
    // Create main panel
    addComponent(certGroup);
    addComponent(validGroup);
    addComponent(certButton);

    // The certificate path and password file are read after layout but before
    // displayCertProperties, which needs both.
    add(Box.createVerticalGlue());

    // Get certificate path
    certPath = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(),"SSLClientKeyRing");
    
    // Read certificate password file
    pwdFile = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(),"SSLClientKeyRingPW");

    // Display infos
    displayCertProperties();    

  }
  
  /**
   * (non-Javadoc)
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ev) {	
  	String password = null;
    // Two sources reach this method: the password dialog's OK button, and the import button for
    // anything else. The OK branch falls through to the password change, using tmpP12File saved
    // when the dialog was opened.
    if (ev.getSource() == A2ACertPasswordDialog.okButton) {
      // Get password content
      password = new String(A2ACertPasswordDialog.passwordField.getPassword());
      // close dialog box
      passwordDialog.setVisible(false);
      
    } else {
  	
    	// disable button
    	certButton.setEnabled(false);

      // Set buttons text
      UIManager.put("FileChooser.openButtonText",dico.translate("cert.chooser.approve"));
      // UIManager settings are global, so these labels apply to every file chooser created
      // afterwards.
      UIManager.put("FileChooser.cancelButtonText",dico.translate("cert.chooser.cancel"));
      // Instantiate a file chooser
      A2ACertFileChooser fileChooser = new A2ACertFileChooser(System.getProperty("user.dir"), dico);
      // Open it in case the user clicks the button
      int returnVal = fileChooser.showOpenDialog(this);
      // If the dialog has been validated
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        // Retrieve selected file
        File file = fileChooser.getSelectedFile();
        // Retrieve the file extension
        String extension = A2ACertFileFilter.getExtension(file);
        // Act according to the two handled types of extensions (see file chooser)
        if ( (extension.compareTo("p12") == 0) || (extension.compareTo("pfx") == 0) ) {

        	// Create password dialog box
          passwordDialog = new A2ACertPasswordDialog(file, dico, this);
          // Closing the dialog through its window control re-enables the import button via
          // windowClosing.
          passwordDialog.addWindowListener(this);
          
          // Display the password dialog
          passwordDialog.pack();
          passwordDialog.setResizable(false);
          // This centres the dialog over the main window. For example, a window at x=100 with
          // width 800 and a dialog 300 wide gives x = 100 + (800-300)/2 = 350.
          passwordDialog.setLocation( (int) A2AInstall.ui.getLocation().getX() + (A2AInstall.ui.getWidth()-passwordDialog.getSize().width)/2,
                                      (int) A2AInstall.ui.getLocation().getY() + (A2AInstall.ui.getHeight()-passwordDialog.getSize().height)/2);
          // The dialog has no modality, so this returns at once. The OK click arrives as a later
          // event, after tmpP12File is set below.
          passwordDialog.setVisible(true);
          // store uplodaded file name
          tmpP12File = file.getAbsolutePath();
          // The import button stays disabled here. OK processing or closing the dialog re-enables
          // it.
          return;
      	} else {
          System.out.println("Unknown extension: " + extension);
        }
      // Cancel validation of certificate import
      } else if (returnVal == JFileChooser.CANCEL_OPTION){
      	// On cancel, the button is re-enabled and nothing else changes.
      	certButton.setEnabled(true);
      	return;
      }
    }
    // Actions in case of certificate password validation
  	// Generate a random password
  	String newPassword = A2ACertificateManager.generateRandomString();
  	// get keystore path
  	String keystorePath = mainProps.getProperty("keystore.path");
  	// Replace certificate password by random string
  	try {
  		// This replaces the certificate password with a random one and stores the certificate
  		// under keystore.path. On failure the error is shown, the button is re-enabled, and the
  		// pwd file is left untouched.
  		A2ACertificateManager.changeCertificatePassword(
  				   tmpP12File, keystorePath,
  				   password, newPassword);
      } catch (Exception e) {
    	  e.printStackTrace();
        JOptionPane.showMessageDialog (A2AInstall.ui, A2AInstall.dico.translate("err.cert.import"),
                A2AInstall.dico.translate("err.error"), JOptionPane.ERROR_MESSAGE);
        certButton.setEnabled(true);
        return;
      }
  	// Store password in pwd file
  	try {
  		// The new password is saved only after the keystore has been updated.
  		A2ACertificateManager.storePassword
  		    (newPassword, props.getProperty("a2a.pwdFile"));
    } catch (Exception e) {
    	e.printStackTrace();
      JOptionPane.showMessageDialog (A2AInstall.ui, A2AInstall.dico.translate("err.cert.import"),
                                     A2AInstall.dico.translate("err.error"), JOptionPane.ERROR_MESSAGE);
      certButton.setEnabled(true);
      return;
    }
  	// Refresh panel information
    displayCertProperties();
    certButton.setEnabled(true);
  }

  /**
   * Display certificate personnal infos 
   */
  private void displayCertProperties() {
    
  	// Nothing is shown when no file exists at the configured path, and the fields keep their
  	// previous text.
  	if (!(new File(certPath).exists()))
  		return;

    // Tries to load a certificate key store
    try {
      // Load failures are only logged. The fields are still filled from whatever getCertProperty
      // returns.
      A2ACertificateManager.loadKeystore(certPath, pwdFile);
    } catch (Exception e) {
      e.printStackTrace();
    } 
    
    
    // Display attributes
    uidTextField.setText     (A2ACertificateManager.getCertProperty("userId"));
    cnTextField.setText      (A2ACertificateManager.getCertProperty("commonName"));
    dealerTextField.setText  (A2ACertificateManager.getCertProperty("dealerId"));
    countryTextField.setText (A2ACertificateManager.getCertProperty("country"));

    // Display attributes
    issuerTextField.setText     (A2ACertificateManager.getCertProperty("issuerDn"));
    beginDateTextField.setText  (A2ACertificateManager.getCertProperty("beginDate"));
    endDateTextField.setText    (A2ACertificateManager.getCertProperty("endDate"));
  }
  
  /**
   * Override to size the group from its line count
   */
  @Override
  protected void setGroupDimension(JPanel group, int lineCount) {
    // For example, 3 lines give 37*3+36 = 147 pixels of height and 4 lines give 184. Width is the
    // label width plus the value width plus 44.
    int totalHeight = 37*lineCount + 36;
    int totalWidth = paramDim.width + valueDim.width + 20 + 24;
    setComponentSize(group, new Dimension(totalWidth, totalHeight));
  }

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	public void windowActivated(WindowEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	public void windowClosed(WindowEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	public void windowClosing(WindowEvent e) {
		// Password dialog has been closed, enabled import button
		certButton.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	public void windowDeactivated(WindowEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	public void windowDeiconified(WindowEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	public void windowIconified(WindowEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	public void windowOpened(WindowEvent e) {
	}
}
