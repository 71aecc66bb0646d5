package com.pelderio.rnet.a2a.install;

import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
* Class used to display banner at the top of the main application window
*/
public class A2ABanner extends JLabel {

	private static final long serialVersionUID = 1L;
	
	/** Holds the banner top image */
  private ImageIcon icon = null;
  Properties props = null;

  /**
  * Default constructor
  */
  public A2ABanner() {

    // The image key comes from the shared main properties, so A2AInstall.props must be loaded
    // before any banner is created.
    props = A2AInstall.props;

    // Retrieve banner image
    icon = A2AInstall.getImageIcon(props.getProperty("menu.img"));
    setIcon(icon);
    
  }
}
