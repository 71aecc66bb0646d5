package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Base64;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * Panel used for get the servers parameter (The A2A Conduit's parameters) .<br>
 *
 * @see A2APanel
 */
public class A2AServerPanel extends A2APanel implements ItemListener, ActionListener,
    DocumentListener 
{
    private static final long serialVersionUID = 1L;
    
    // structure des panels
    
    // &gt; général
    // &gt; proxy

    // proxy
    public static JTextField proxyHostTextField         = null;
    /**
     * These fields are static, so every instance shares them. itemStateChanged acts on whichever
     * panel was built last.
     */
    public static JFormattedTextField proxyPortTextField         = null;
    public static JTextField proxyUserNameTextField     = null;
    public static JPasswordField proxyPasswordTextField     = null;
    public static JCheckBox activeCheckBox              = null;
    public A2AConnectionPoolDialog poolDialog           = null;

    
    /**
     * Used when neither "HTTPProxyPort" nor "_HTTPProxyPort" holds a non-blank value, so the port
     * field then starts empty.
     */
    final public static String DEFAULT_PROXY_PORT = "";
    
    
    public static JButton poolButton = null;
    /**
     * Constructor of class A2AServerPanel.<br>
     * Invokes <code>getParameterGroup()</code> for group creation and <code>getParameterPanel()</code>
     * for parameters creation. It invokes <code>setGroupDimension()</code> to set the group dimension and
     * <code>addComponent()</code> to add the group to the panel.<br>
     * Adds <code>itemListener</code> to check or uncheck the <code>JCheckBox</code>.<br>
     * 
     * @param label    Name of group of parameters
     */
    public A2AServerPanel(String label) 
    {
        super(label);
        //  get panel fetching parameter
        paramDim = new Dimension(200, STANDARD_HEIGHT);
        //  Group for  Interface Server parameters
        JPanel            serverGrp = getParameterGroup(dico.translate("server.server.group"));
        
        JPanel hostPanel = getParameterPanel(
                dico.translate("server.host")
            , A2AInstall.iptProps.getProperty(
                        A2AInstall.iptProps.getRouteSectionUniqueName()
                    , "Destination"
                )
        );
        JPanel portPanel = getParameterPanel(
                dico.translate("server.port")
            , A2AInstall.iptProps.getProperty(
                        A2AInstall.iptProps.getRouteSectionUniqueName()
                    , "DestinationPort"
                )
        );
        
        addParamToGroup(hostPanel, serverGrp);
        addParamToGroup(portPanel, serverGrp);
      
        // The height is 36 + 37 × 2 = 110 pixels, for the host and port rows.
        setGroupDimension(serverGrp, 2);
          
        //  Group for proxy parameters
          
        String proxyHost     = null;
        String proxyPort     = null;
        String proxyUserName = null;
        String proxyPassword = null;
          
        
        JPanel  proxyGrp     = getParameterGroup(dico.translate("server.proxy.group"));
        
        // The listener is attached before setSelected below, so a stored proxy host fires
        // itemStateChanged during construction. That call reaches the toolbar's static save
        // button, which must already exist.
        activeCheckBox = new JCheckBox();
        activeCheckBox.addItemListener(this);
          
        JPanel activePanel = getParameterPanel(dico.translate("server.proxy.active"), activeCheckBox);
        
        // These fields are created before the checkbox state is set, because itemStateChanged
        // reads the port field and toggles all four.
        proxyHostTextField = new JTextField();
        proxyPortTextField = new JFormattedTextField();
        proxyUserNameTextField = new JTextField();
        proxyPasswordTextField = new JPasswordField();
        
        proxyHost = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "HTTPProxy");
        
        boolean haveProxy = false;
        // A non-blank "HTTPProxy" turns the proxy on and makes its fields editable. Otherwise the
        // host shown comes from "_HTTPProxy" and the checkbox stays unchecked.
        if (     proxyHost != null
            && !proxyHost.trim().equals(""))
        {
            activeCheckBox.setSelected(true);
            haveProxy = true;
        }
        else {
            proxyHost = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "_HTTPProxy");
            activeCheckBox.setSelected(false); 
        }
        proxyHostTextField.setText(proxyHost);
        // Each document listener is added only after its field is filled, so loading stored values
        // does not enable the save button.
        proxyHostTextField.getDocument().addDocumentListener(this);
        JPanel hostProxyPanel = getParameterPanel(dico.translate("server.proxy.host"), proxyHostTextField, haveProxy);
        
        MaskFormatter formatter = null;
        try {
            // Five positions of any character, narrowed below to digits and spaces, so a port
            // holds at most five digits.
            formatter = new MaskFormatter("*****");}
        catch (ParseException exc) 
        { exc.printStackTrace(); };
        formatter.setValidCharacters(" 0123456789");
        // This replaces the plain field created above with one that uses the mask. The document
        // listener is added to this one.
        proxyPortTextField = new JFormattedTextField(formatter);
        proxyPort = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "HTTPProxyPort");
        // The port falls back from "HTTPProxyPort" to "_HTTPProxyPort", then to
        // DEFAULT_PROXY_PORT.
        if (    proxyPort == null 
             || proxyPort.trim().equals(""))
        {
            proxyPort = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "_HTTPProxyPort");
        }
        if (    proxyPort == null 
             || proxyPort.trim().equals(""))
        {
            proxyPort = DEFAULT_PROXY_PORT;
        }
        
        proxyPortTextField.setValue(proxyPort);
        proxyPortTextField.getDocument().addDocumentListener(this);
        JPanel portProxyPanel = getParameterPanel(dico.translate("server.proxy.port"), proxyPortTextField, haveProxy);
        
        proxyUserName = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "ProxyUsername");
        proxyUserNameTextField.setText(proxyUserName);
        proxyUserNameTextField.getDocument().addDocumentListener(this);
        JPanel userNameProxyPanel = getParameterPanel(
            dico.translate("server.proxy.username")
          , proxyUserNameTextField
          , haveProxy);
        
        byte[]      passwordBytes = null;
        //   Decodage du password
        String      encodedPassword = A2AInstall.iptProps.getProperty(A2AInstall.iptProps.getRouteSectionUniqueName(), "ProxyPassword");
        
        Base64.Decoder decoder = Base64.getMimeDecoder(); 

        // Any exception while decoding the stored Base64 password leaves proxyPassword null.
        try {
            passwordBytes = decoder.decode(encodedPassword);
        
            // The decoded bytes become text in the platform default charset.
            proxyPassword = new String(passwordBytes);
        } catch (Exception exc) {
            proxyPassword = null;}
        proxyPasswordTextField.setText(proxyPassword);
        proxyPasswordTextField.getDocument().addDocumentListener(this);
        
        JPanel passwordPanel = getParameterPanel(
            dico.translate("server.proxy.password")
          , proxyPasswordTextField
          , haveProxy);
        
          addParamToGroup(activePanel, proxyGrp);
          addParamToGroup(hostProxyPanel, proxyGrp);
          addParamToGroup(portProxyPanel, proxyGrp);
          addParamToGroup(userNameProxyPanel, proxyGrp);
          addParamToGroup(passwordPanel, proxyGrp);
      
          // The row count must match the five panels added above, giving a height of 36 + 37 × 5 =
          // 221 pixels.
          setGroupDimension(proxyGrp, 5);
          
          poolButton = new JButton(dico.translate("server.pool.button"));
          poolButton.addActionListener(this);
          
          //  Add groups to tab
          addComponent(serverGrp);
          addComponent(proxyGrp);
          addComponent(poolButton);

          add(Box.createVerticalGlue());
    }

    /**
     * This method generates an action to activate or deactivate the panel.<br>
     * Generates an action to set the editable attribute of the proxy area.
     * 
     * @param ie    ItemEvent which tells whether the CheckBox is selected or not
     */
    public void itemStateChanged(ItemEvent ie) 
    {
        // Any checkbox change marks the settings as changed, including the one set in the
        // constructor.
        A2AToolBar.enableSaveButton();
        // supprimer les espaces de fin du port fourni par le formatter
        //
        String cleanPort = (String)proxyPortTextField.getValue();
        // The cast above requires the field's value to be a String, as set in the constructor. For
        // example, "8080 " becomes "8080".
        if (cleanPort != null) {
            cleanPort = cleanPort.trim();
            proxyPortTextField.setValue(cleanPort);
        }
        
        // Only editability changes here. The field contents are kept when the proxy is switched
        // off.
        if (ie.getStateChange() == ItemEvent.SELECTED ) 
        {
            proxyHostTextField.setEditable(true);
            proxyPortTextField.setEditable(true);
            proxyUserNameTextField.setEditable(true);
            proxyPasswordTextField.setEditable(true);
            
        } else if (ie.getStateChange() == ItemEvent.DESELECTED ) 
        {
            proxyHostTextField.setEditable(false);
            proxyPortTextField.setEditable(false);
            proxyUserNameTextField.setEditable(false);
            proxyPasswordTextField.setEditable(false);
        }
    }
    
    /**
     * Sets the group non resizable.
     * 
     * @param group Group of parameters
     * @param nbParam Number of parameters in the group
     */
    protected void setGroupDimension(JPanel group, int nbParam) 
    {
        // A fixed 36 pixels plus 37 per parameter row. The width adds 44 pixels to paramDim.width
        // (200, set in the constructor) and valueDim.width.
        int heightGroup = 36 + 1 * 37 * nbParam;
        int widthGroup = paramDim.width + valueDim.width + 20 + 24;
        setComponentSize(group, new Dimension(widthGroup,heightGroup));
    }

    /**
     * This method implements the <code>DocumentListener</code>.<br>
     * Its purpose is to activate the save button when a txt fields is changed by the user.
     * 
     * @param de		Document event
     */
    public void insertUpdate(DocumentEvent de) 
    {
        A2AToolBar.enableSaveButton();        
    }
    
    /**
     * This method implements the <code>DocumentListener</code>.<br>
     * Its purpose is to activate the save button when a txt fields is changed by the user.
     * 
     * @param de		Document event
     */
    public void removeUpdate(DocumentEvent de) 
    {
        A2AToolBar.enableSaveButton();
    }    

    /**
     * This method implements the <code>DocumentListener</code>. For the moment does nothing.
     * 
     * @param de		Document event
     */
    public void changedUpdate(DocumentEvent de) {
    }

    /**
     * Only the pool button is registered here. Each click builds a new dialog and replaces the
     * reference in poolDialog.
     */
    public void actionPerformed(ActionEvent ae) {
        
        if (ae.getSource() == poolButton) {
            this.poolDialog = new A2AConnectionPoolDialog(
                A2AInstall.ui
              , dico.translate("server.pool.dialogTitle")
              , dico.translate("server.pool.panelTitle")
            );
        }
    }
}
