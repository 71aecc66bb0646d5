/*
 * Builds a modal dialog of five spinners for the connection pool: the minimum and maximum
 * connection counts, the checked-out timeout, and the idle timeouts for startup and added
 * connections. Each spinner takes its starting value from the pool properties and its bounds and
 * step from the install properties, and a stored value outside those bounds is replaced by the
 * lower bound. stateChanged keeps the two count spinners ordered while the user edits them.
 * actionPerformed writes all five values back to the pool properties only for the Apply button,
 * then hides the dialog and re-enables the server panel's pool button.
 */
package com.pelderio.rnet.a2a.install;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog window with connection pool parameters.
 *
 */
public class A2AConnectionPoolDialog extends A2ADialog implements ChangeListener {
    private static final long serialVersionUID = 1L;
    private JSpinner minConnSpinner=null,
    maxConnSpinner=null,coConnSpinner=null,
    idleStartupConnSpinner=null,idleAddedConnSpinner=null;

    private static final int paramWidth=350;
    private static final int valueWidth=300;

/**
 * Constructor of the dialog window.
 * @param owner parent object.
 * @param titleKey key of dialog window title.
 * @param titleMessageKey key of dialog window message.
 */
	public A2AConnectionPoolDialog(Frame owner, String titleKey, String titleMessageKey) {
		super(owner, titleKey,titleMessageKey,paramWidth,valueWidth);
   int minValue=0;
    minValue=getNumberProperty(poolProps,"pool.minConns");
    int minMinValue=getNumberProperty(props,"pool.minConns");
    int maxMinValue=getNumberProperty(props,"pool.maxConns");
    // Both comparisons are always evaluated because of the non-short-circuit |; with bounds 1 to
    // 20, a stored 0 or 25 becomes 1.
    if ((minValue<minMinValue)|(minValue>maxMinValue)) minValue=minMinValue;
    minConnSpinner=new JSpinner();
    minConnSpinner.addChangeListener(this);
    JPanel minPanel=getSpinnerParameterPanel(dico.translate("server.pool.minConns"),minConnSpinner,minValue,minMinValue,maxMinValue,1);

    int maxValue=0;
    maxValue=getNumberProperty(poolProps,"pool.maxConns");
    int minMaxValue=getNumberProperty(props,"pool.maxConns.min");
    // The maximum count shares its upper bound with the minimum count (pool.maxConns of the
    // install properties), while its lower bound comes from pool.maxConns.min.
    if ((maxValue < minMaxValue)|(maxValue>maxMinValue)) maxValue=minMaxValue;
    maxConnSpinner=new JSpinner();
    maxConnSpinner.addChangeListener(this);
    JPanel maxPanel=getSpinnerParameterPanel(dico.translate("server.pool.maxConns"),maxConnSpinner,maxValue,minMaxValue,maxMinValue,1);

    int coValue=0;
    coValue=getNumberProperty(poolProps,"pool.checkedoutTimeout");
    int minCoValue=getNumberProperty(props,"pool.checkedoutTimeout.min");
    int maxCoValue=getNumberProperty(props,"pool.checkedoutTimeout.max");
    int stepCoValue=getNumberProperty(props,"pool.checkedoutTimeout.step");
    if ((coValue < minCoValue)|(coValue>maxCoValue)) coValue=minCoValue;
    // This spinner and the two idle spinners get no change listener: their values are only read
    // when Apply is pressed.
    coConnSpinner=new JSpinner();
    JPanel coPanel=getSpinnerParameterPanel(dico.translate("server.pool.checkedoutTimeout"),coConnSpinner,coValue,minCoValue,maxCoValue,stepCoValue);

    int idlestartupValue=0;
    idlestartupValue=getNumberProperty(poolProps,"pool.startupConnIdleTimeout");
    int minIdlestartupValue=getNumberProperty(props,"pool.idle.startup.min");
    int maxIdlestartupValue=getNumberProperty(props,"pool.idle.startup.max");
    int stepIdlestartupValue=getNumberProperty(props,"pool.idle.startup.step");
    if ((idlestartupValue < minIdlestartupValue)|(idlestartupValue > maxIdlestartupValue)) idlestartupValue=minIdlestartupValue;
    idleStartupConnSpinner=new JSpinner();
    JPanel idleStartupPanel=getSpinnerParameterPanel(dico.translate("server.pool.startupConnIdleTimeout"),
                               idleStartupConnSpinner,idlestartupValue,minIdlestartupValue,maxIdlestartupValue,stepIdlestartupValue);

    int idleaddedValue=0;
    idleaddedValue=getNumberProperty(poolProps,"pool.addedConnIdleTimeout");
    int minIdleaddedValue=getNumberProperty(props,"pool.idle.added.min");
    int maxIdleaddedValue=getNumberProperty(props,"pool.idle.added.max");
    int stepIdleaddedValue=getNumberProperty(props,"pool.idle.added.step");
    if ((idleaddedValue < minIdleaddedValue)|(idleaddedValue > maxIdleaddedValue)) idleaddedValue=minIdleaddedValue;
    idleAddedConnSpinner=new JSpinner();
    JPanel idleAddedPanel=getSpinnerParameterPanel(dico.translate("server.pool.addedConnIdleTimeout"),
                              idleAddedConnSpinner,idleaddedValue,minIdleaddedValue,maxIdleaddedValue,stepIdleaddedValue);
    addComponent(minPanel);addComponent(maxPanel);addComponent(coPanel);
    addComponent(idleStartupPanel);addComponent(idleAddedPanel);
        addButtons();
        add(Box.createVerticalGlue());
    // display() packs the dialog, centres it on the main window and shows it; the dialog is modal,
    // so this call returns only once the dialog is hidden, which is why every panel must be added
    // before it.
    display();
   }
/**
 * Manage the actions on the dialog.
 * @param e action event.
 */
  public void actionPerformed(ActionEvent e){
    // Any other source, such as the cancel button, skips these writes, so spinner edits are
    // dropped.
    if (e.getSource() == saveButton) {
       poolProps.setProperty("pool.minConns",((Integer)minConnSpinner.getValue()).toString());
       poolProps.setProperty("pool.maxConns",((Integer)maxConnSpinner.getValue()).toString());
       poolProps.setProperty("pool.checkedoutTimeout",((Integer)coConnSpinner.getValue()).toString());
       poolProps.setProperty("pool.startupConnIdleTimeout",((Integer)idleStartupConnSpinner.getValue()).toString());
       poolProps.setProperty("pool.addedConnIdleTimeout",((Integer)idleAddedConnSpinner.getValue()).toString());

       A2AToolBar.enableSaveButton();
    }
      // These two steps run for both buttons.
      setVisible(false);
    A2AServerPanel.poolButton.setEnabled(true);
  }
/**
 * Get integer value of property parameter.
 * @param props <code>Properties</code> container.
 * @param target parameter key.
 * @return integer value of property parameter.
 */
private int getNumberProperty(Properties props,String target){
      // A missing key gives a null string, and Integer.parseInt then throws NumberFormatException,
      // so an absent or non-numeric property yields 0 after its stack trace is printed.
      String val=props.getProperty(target);
      int value=0;
      try {
        value=Integer.parseInt(val);
        }catch (NumberFormatException e){
    	    e.printStackTrace();
        }
        return value;
}
/**
 * Verify values of the field value.
 * @param e change event.
 */
  public void stateChanged(ChangeEvent e){
    // Both values are read before branching. Moving the other spinner fires this method again, but
    // the pair is ordered by then and nothing more changes; for example, raising the minimum to 5
    // while the maximum is 3 sets the maximum to 5.
    Integer min=(Integer)(minConnSpinner.getValue());
       Integer max=(Integer)maxConnSpinner.getValue();
       if (e.getSource() ==  minConnSpinner){
         if (min.compareTo(max) > 0)
         maxConnSpinner.setValue(min);
      }else if (e.getSource() ==  maxConnSpinner){
         if (max.compareTo(min) < 0)
         minConnSpinner.setValue(max);
      }
    }
}
