package com.pelderio.rnet.a2a.install;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * Generation of the tabbed panel containing the different tabed pane.
 *
 * @see JTabbedPane
 */
public class A2ATabbedPanel extends JTabbedPane 
{
    private static final long serialVersionUID = 1L;

    /**
     * General panel of the application.
     */
    private A2AGeneralPanel		generalPanel		= null;
    /**
     * Client panel of the application. (Client of A2A conduit)
     */
    private A2AClientPanel     	clientPanel     	= null;
    /**
     * Certificate panel of the application.
     */
    private A2ACertPanel        certPanel       	= null;
    /**
     * Server panel of the application. (Server of A2A conduit)
     */
    private A2AServerPanel      serverPanel     	= null;
    /**
     * Java Services panel of the application.
     */
    private A2AServicePanel     servicePanel    	= null; 
    /**
     * External Applications panel of the application.
     */
    private A2AApplicationPanel applicationPanel 	= null;
    
    
    /**
     * Title font.
     */
    final static Font 			titleFont 	= new Font("Arial", Font.BOLD, 20);
    /**
     * Title color.
     */
    final static Color 		titleColor  = new Color(0x336699);
    /**
     * Title dimension.
     */
    final static Dimension 	titleDimension 	= new Dimension(500, 25);
    
    /**
     * Constructor of the class A2ATabbedPanel.<br>
     * Creates the content of each tab and invokes <code>getImageIcon()</code> to obtain the icon.<br>
     * Add components.
     */
    public A2ATabbedPanel() 
    {
        // These assignments are kept: the null initializers of props and dico below run before the
        // constructor body, wherever they sit in the file.
        props = A2AInstall.props;
        dico = A2AInstall.dico;
        
        //Creating content for each panel
        generalPanel 		= 	new A2AGeneralPanel (dico.translate("general.title"));
        // Construction order differs from tab order. Tabs appear in the order of the addTab calls
        // below, with certificates before client.
        clientPanel  		= 	new A2AClientPanel  (dico.translate("client.title"));
        certPanel    		= 	new A2ACertPanel	(dico.translate("cert.title"));
        // Building the server panel can call the toolbar's static save button when a proxy host is
        // stored, so the toolbar must be built first.
        serverPanel  		= 	new A2AServerPanel  (dico.translate("server.title"));
        servicePanel 		= 	new A2AServicePanel (dico.translate("service.title"));
        applicationPanel 	= 	new A2AApplicationPanel(dico.translate("application.title"));
        
        ImageIcon icon = null;
        // Adding each panel with a title and an icon.
        icon = A2AInstall.getImageIcon(props.getProperty("panel.general.icon"));
        addTab(dico.translate("panel.general.label"), icon, generalPanel);
        
        icon = A2AInstall.getImageIcon(props.getProperty("panel.cert.icon"));
        addTab(dico.translate("panel.cert.label"), icon, certPanel);
        
        icon = A2AInstall.getImageIcon(props.getProperty("panel.client.icon"));
        addTab(dico.translate("panel.client.label"), icon, clientPanel);
        
        icon = A2AInstall.getImageIcon(props.getProperty("panel.server.icon"));
        addTab(dico.translate("panel.server.label"), icon, serverPanel);
        
        icon = A2AInstall.getImageIcon(props.getProperty("panel.service.icon"));
        addTab(dico.translate("panel.service.label"), icon, servicePanel);
        
        icon = A2AInstall.getImageIcon(props.getProperty("panel.application.icon"));
        addTab(dico.translate("panel.application.label"), icon, applicationPanel);
    }
    
    /**
     * Application properties (icon paths).
     */
    private Properties props = null;
    
    /**
     * Define the application message.
     */
    private A2ADico dico = null;
    
    /**
     * This method creates a jlabel for the jpanel. It sets all it's characteristics.
     * @param title The text of the label.
     * @return A stylish JLabel.
     */
    public static JLabel getTitleLabel(String title){
    	// Preferred, minimum and maximum sizes are all 500 × 25, so layouts can neither stretch
    	// nor shrink the title.
    	JLabel label = new JLabel(title);
    	label.setPreferredSize(titleDimension);
    	label.setMaximumSize(titleDimension);
    	label.setMinimumSize(titleDimension);
    	label.setAlignmentX(LEFT_ALIGNMENT);
    	label.setFont(titleFont);
    	label.setForeground(titleColor);
    	return label;
    }
}
