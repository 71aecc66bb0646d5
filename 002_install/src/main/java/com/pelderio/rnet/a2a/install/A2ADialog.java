package com.pelderio.rnet.a2a.install;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Dialog window interface.
 *
 */
public abstract class A2ADialog extends JDialog implements ActionListener{
    private static final long serialVersionUID = 1L;
    /**
     * These are static and shared by every dialog, and each constructor reloads them from
     * A2AInstall.
     */
    protected static   Properties props=null,mainProps=null;
	protected static A2ADico dico=null;
	protected static Properties poolProps=null;
    /** Constant */
    protected static final int MARGIN=20;
    protected static final int PARAM_SEPARATOR=6;
    protected static final int STANDARD_HEIGHT=25;
    protected Dimension paramDim=null,
	valueDim=null,
    buttonDim=new Dimension(100,STANDARD_HEIGHT),
    spinnerDim=new Dimension(55,STANDARD_HEIGHT);
    protected Dimension titleDimension=null;
    protected static final Font titleFont=new Font("Arial",Font.BOLD,16);
    protected static final Color titleColor=new Color(0x336699);

    /**
    * Apply button.
    * @see "client.dialog.apply"
    */
	protected JButton saveButton=null;
    /**
     * Cancel button.
     * @see "client.dialog.cancel"
     */
	protected JButton cancelButton=null;
    /**
     * Constructor of the dialog window using the common elements.
     * @param owner parent frame.
     * @param titleKey title key.
     * @param titleMessageKey title message key.
     * @param paramWidth width of parameters.
     * @param valueWidth width of values.
     * @throws HeadlessException if headless.
     */
    public A2ADialog(Frame owner, String titleKey,String titleMessageKey,int paramWidth,int valueWidth)  throws HeadlessException {
        // The dialog is modal, so setVisible(true) in display blocks the caller until the dialog
        // is hidden. titleKey is used as the window title exactly as given.
        super(owner, titleKey,true);
        paramDim=new Dimension(paramWidth,STANDARD_HEIGHT);
        valueDim=new Dimension(valueWidth,STANDARD_HEIGHT);
        // The title label shares the same paramDim instance.
        titleDimension=paramDim;

        dico=A2AInstall.dico;
        props=A2AInstall.props;
        mainProps=A2AInstall.mainProps;
        poolProps=A2AInstall.poolProps;
        // Components added with add() go to this content pane and stack top to bottom in call
        // order. Subclasses therefore add fields first, then buttons, then call display.
        getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.Y_AXIS));
        // titleMessageKey is shown as given and is not translated here.
        JLabel l=new JLabel(titleMessageKey);setComponentSize(l,titleDimension);l.setAlignmentX(LEFT_ALIGNMENT);
        l.setFont(titleFont);l.setForeground(titleColor);
        JPanel p=new JPanel();p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));
        p.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        p.add(l);
        p.add(Box.createHorizontalGlue());
        add(Box.createRigidArea(new Dimension(0,12)));
        add(p);
   }
/**
 * Management of apply button.
 * @see  #saveButton
 * @see  #cancelButton
 */
protected void addButtons(){
    // Subclasses receive both buttons' events in actionPerformed and tell them apart by source.
    JPanel buttonPanel=new JPanel();buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.LINE_AXIS));
    saveButton=new JButton(dico.translate("client.dialog.apply"));
    saveButton.addActionListener(this);
    // Pressing Enter fires the apply button.
    getRootPane().setDefaultButton(saveButton);
    cancelButton=new JButton(dico.translate("client.dialog.cancel"));
    cancelButton.addActionListener(this);
    buttonPanel.add(saveButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
    buttonPanel.add(cancelButton);

    add(Box.createRigidArea(new Dimension(0,12)));
    add(buttonPanel);
    add(Box.createRigidArea(new Dimension(0,12)));
    }
/**
 * Component display.
 * @param component component.
 */
protected void addComponent(JComponent component){
    // The component gets a margin on both sides and 6 pixels above and below, so consecutive
    // components end up 12 pixels apart.
    JPanel panel=new JPanel();panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
    panel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
    panel.add(component);
    panel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
    add(Box.createRigidArea(new Dimension(0,PARAM_SEPARATOR)));
    add(panel);
    add(Box.createRigidArea(new Dimension(0,PARAM_SEPARATOR)));
    }
/**
 * Component display.
 */
protected void display(){
    // Packing first means the centering uses the final size. With the owner at x = 100 and width
    // 800, a dialog 400 wide is placed at x = 300.
    pack();
        setResizable(false);
  setLocation(A2AInstall.ui.getLocation().x +(A2AInstall.ui.getWidth()-getSize().width)/2,
			A2AInstall.ui.getLocation().y+(A2AInstall.ui.getHeight()-getSize().height)/2);

        setVisible(true);
}
/**
 * Get parameter panel using JComboBox value.
 * @param titleKey title key.
 * @param component JComboBox object.
 * @return the <code>JPanel</code> created and filled.
 * @see #getParameterPanel
 * @see #valueDim
 */
protected JPanel getComboBoxParameterModel(String titleKey,JComboBox component){
    return getParameterPanel(titleKey,component,valueDim);
}
/**
 * Get parameter panel using JComponent.
 * @param titleKey title key.
 * @param component component containing the value.
 * @param componentDim size of the component, or <code>null</code> to keep it.
 * @return the <code>JPanel</code> created and filled.
 */
private JPanel getParameterPanel(String titleKey,JComponent component, Dimension componentDim){
	JPanel pan=new JPanel();pan.setLayout(new BoxLayout(pan,BoxLayout.X_AXIS));
       	// titleKey is used as the label text as given, so callers pass text that is already
       	// translated. The label is fixed to paramDim so that the values line up in a column.
       	JLabel label=new JLabel(titleKey);setComponentSize(label,paramDim);label.setAlignmentX(LEFT_ALIGNMENT);
        if (componentDim != null)
            setComponentSize(component,componentDim);
       	pan.add(label);
    	pan.add(component);
    return pan;
}
/**
 * Get parameter panel using JTextField.
 * @param titleKey title key.
 * @param valueComponent <code>JTextField</code> containing a value.
 * @param editable editable component.
 * @return the <code>JPanel</code> created and filled.
 */
	protected JPanel getParameterPanel(String titleKey, JTextField valueComponent,boolean editable) {
       	valueComponent.setEditable(editable);
        JPanel pan = getParameterPanel(titleKey,(JComponent)valueComponent,valueDim);
       	pan.add(Box.createHorizontalGlue());
        return pan;
	}

/**
 * Return the panel with spinner.
 * @param titleKey title.
 * @param field <code>JSpinner</code> to display.
 * @param value default value of spinner.
 * @param minValue minimum value of spinner.
 * @param maxValue maximum value of spinner.
 * @param stepValue step of spinner.
 * @return the <code>JPanel</code> containing the spinner.
 * @see #getParameterPanel
 * @see #spinnerDim
 */
protected JPanel getSpinnerParameterPanel(String titleKey, JSpinner field,int value,int minValue,int maxValue,int stepValue){
    // SpinnerNumberModel throws IllegalArgumentException unless minValue <= value <= maxValue, so
    // callers clamp value first. Replacing the model keeps the change listeners registered on the
    // spinner.
    SpinnerNumberModel snm = new SpinnerNumberModel(value,minValue,maxValue,stepValue);
    field.setModel(snm);
    JPanel pan = getParameterPanel(titleKey,field,spinnerDim);
    pan.add(Box.createHorizontalGlue());
    return pan;
}
    /**
     * Fix dimensions of component.
     * @param comp component.
     * @param dim <code>Dimension</code> parameter.
     * @see #paramDim
     * @see #valueDim
     * @see #buttonDim
     * @see #spinnerDim
     */
protected void setComponentSize(JComponent comp, Dimension dim) {
	// Equal preferred, maximum and minimum sizes fix the component's size under BoxLayout.
	comp.setPreferredSize(dim);
    comp.setMaximumSize(dim);
    comp.setMinimumSize(dim);
}

}
