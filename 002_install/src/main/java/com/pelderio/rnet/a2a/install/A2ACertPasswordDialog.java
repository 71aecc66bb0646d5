/*
 * Builds a small dialog that asks for a certificate password, with a label, a password field and
 * an OK button stacked vertically. The panel passed in listens to the OK button. When notified, it
 * compares the event source with the static okButton and reads the static passwordField. It
 * therefore relies on both fields holding the widgets of the most recently constructed dialog.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog box used to enter certificate password 
 *
 */
public class A2ACertPasswordDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private JLabel textLabel          = null;
  /**
   * Static so the listener can recognise the click by comparing the event source with this field;
   * every new dialog overwrites it.
   */
  public static JButton okButton         = null;
  /**
   * Static so the listener can read the typed password without a reference to the dialog; every
   * new dialog overwrites it.
   */
  public static JPasswordField passwordField = null;
  
  public A2ACertPasswordDialog(File file, A2ADico dico, A2ACertPanel listener) throws HeadlessException {
		// The owner is the installer's main window, which the panel also uses to centre this
		// dialog.
		super(A2AInstall.ui);
		
		// Set title
		setTitle(dico.translate("cert.password.title"));
		
		// Create content pane
		getContentPane().setLayout( new BoxLayout(getContentPane(), BoxLayout.Y_AXIS) );
		
    JPanel textPanel = new JPanel();
    textPanel.setLayout( new BoxLayout(textPanel, BoxLayout.X_AXIS) );
    textLabel = new JLabel(dico.translate("cert.password.enter"));
    textLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Add label to panel
    textPanel.add(Box.createRigidArea(new Dimension(0,10)));
    textPanel.add(textLabel);
    textPanel.add(Box.createRigidArea(new Dimension(0,10)));
    
    JPanel passwordPanel = new JPanel();
    // Twelve columns sets only the field's preferred width, not a limit on password length.
    passwordField = new JPasswordField(12);
    passwordField.setAlignmentX(Component.CENTER_ALIGNMENT);
    // Add text field to panel
    passwordPanel.add(Box.createRigidArea(new Dimension(0,10)));
    passwordPanel.add(passwordField);
    passwordPanel.add(Box.createRigidArea(new Dimension(0,10)));

    // Create panel for button
    JPanel buttonPanel = new JPanel();
    // Create buttons
    okButton      = new JButton(dico.translate("cert.password.ok"));

    // Add listeners
    okButton.addActionListener(listener);

    // Center buttons
    okButton.setAlignmentX(Component.CENTER_ALIGNMENT);

    // Set meaning to buttons
    getRootPane().setDefaultButton(okButton);

    // Add button to panel
    buttonPanel.add(Box.createRigidArea(new Dimension(0,10)));
    // Because okButton is also the root pane's default button, pressing Enter in the password
    // field fires the same listener as clicking it.
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(0,10)));

    // Rigid areas ten pixels high put vertical space around each of the three rows.
    getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
    getContentPane().add(textPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
		getContentPane().add(passwordPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
		getContentPane().add(buttonPanel);
		getContentPane().add(Box.createRigidArea(new Dimension(0,10)));
  }
}
