package com.pelderio.rnet.a2a.install;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * AgencyServer connection configuration panel.
 *
 */
public class A2AConnectionPanel extends JPanel implements ActionListener,ChangeListener {
    private static final long serialVersionUID = 1L;
    Properties props=null;
    A2ADico dico=null;
    Properties mainProps=null;
    /** Constant */
    static final int MARGIN=20;
    static final int YSPACE=15;
    static final Dimension paramDim=new Dimension(400,25);
    static final Dimension titleDim=new Dimension(200,25);
    static final Dimension valueDim=new Dimension(60,25);

    /**
     * Lowest number of connections offered in the lists.
     * @see "pool.minConns"
     */
    static int minValue;
    /**
     * Highest number of connections offered in the lists.
     * @see "pool.maxConns"
     */
    static int maxValue;
    /**
     * Configured minimum number of connections.
     * @see "pool.minConns"
     */
    static int minConnsValue;
    /**
     * Configured maximum number of connections.
     * @see "pool.maxConns"
     */
    static int maxConnsValue;
    /** Lower bound of the time AgencyServer will wait for a getConnection. */
    static int minGetConn;
    /** Upper bound of the time AgencyServer will wait for a getConnection. */
    static int maxGetConn;
    /**
     * Lower bound of the idle timeout for the connections created
     * at startup.
     */
    static int minIdleStartup;
    /**
     * Upper bound of the idle timeout for the connections created
     * at startup.
     */
    static int maxIdleStartup;
    /**
     * Lower bound of the idle timeout for the connections created
     * dynamically when the pool has no free connection.
     */
    static int minIdleAdded;
    /**
     * Upper bound of the idle timeout for the connections created
     * dynamically when the pool has no free connection.
     */
    static int maxIdleAdded;
    /**
     * Lower bound of the timeout for the connections checked out
     * of the pool.
     */
    static int minCo;
    /**
     * Upper bound of the timeout for the connections checked out
     * of the pool.
     */
    static int maxCo;
    /** List of values of connections numbers between min and max. */
    static Vector list=null;

    /**
     * The combos and spinners are static and shared by all instances. Each new panel replaces
     * them, and setFields and the listeners act on the panel built last.
     */
    private static JComboBox minCB=null;
    static JComboBox maxCB=null;

    static JSpinner getConnSpinner=null,startupSpinner=null,addedSpinner=null;
    static JSpinner coSpinner=null;
/**
 * Set value to all fields.
 */
public static void setFields() {

  // The index is the configured value minus the first list entry, since the list holds consecutive
  // integers starting at pool.minConns of the install properties. For a list 2..20 and a value of
  // 5, the index is 3. This call fires actionPerformed, which may move maxCB and rewrites
  // pool.minConns and pool.maxConns in poolProps. For that reason the next line uses
  // maxConnsValue, read earlier, rather than poolProps.
  minCB.setSelectedIndex(minConnsValue-(((Integer)(list.elementAt(0))).intValue()));
  maxCB.setSelectedIndex(maxConnsValue-(((Integer)(list.elementAt(0))).intValue()));
    // Each spinner value is read from poolProps when this runs. parseInt throws
    // NumberFormatException on a missing or non-numeric key. SpinnerNumberModel throws
    // IllegalArgumentException unless min <= value <= max.
    int value=Integer.parseInt(A2AInstall.poolProps.getProperty("pool.getConnTimeout"));
    SpinnerNumberModel snm = new SpinnerNumberModel(value,minGetConn,maxGetConn,1);
    getConnSpinner.setModel(snm);
    value = Integer.parseInt(A2AInstall.poolProps.getProperty("pool.startupConnIdleTimeout"));
    // One arrow click moves this spinner by 60 and the added-idle spinner by 10; the other two
    // move by 1.
    snm = new SpinnerNumberModel(value,minIdleStartup,maxIdleStartup,60);
    startupSpinner.setModel(snm);
    value = Integer.parseInt(A2AInstall.poolProps.getProperty("pool.addedConnIdleTimeout"));
    snm = new SpinnerNumberModel(value,minIdleAdded,maxIdleAdded,10);
    addedSpinner.setModel(snm);
    value = Integer.parseInt(A2AInstall.poolProps.getProperty("pool.checkedoutTimeout"));
    snm = new SpinnerNumberModel(value,minCo,maxCo,1);
    coSpinner.setModel(snm);
}
/**
	* Constructor of the panel.
	*/
	public A2AConnectionPanel() {
		super();
        props = A2AInstall.props;
        dico = A2AInstall.dico;

        this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

  JPanel p=new JPanel();p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));
  JLabel l=A2ATabbedPanel.getTitleLabel(dico.translate("pool.title"));
  p.add(Box.createRigidArea(new Dimension(MARGIN,0)));
  p.add(l);
  p.add(Box.createHorizontalGlue());

        // The range offered in the lists comes from the install properties, while the selected
        // values come from the pool properties being edited. If minValue exceeds maxValue the list
        // is empty, and setFields fails on its first element.
        minValue=Integer.parseInt(props.getProperty("pool.minConns"));
        maxValue=Integer.parseInt(props.getProperty("pool.maxConns"));

        minConnsValue=Integer.parseInt(A2AInstall.poolProps.getProperty("pool.minConns"));
        maxConnsValue=Integer.parseInt(A2AInstall.poolProps.getProperty("pool.maxConns"));

       JPanel minPanel=new JPanel(),maxPanel=new JPanel();
       minPanel.setLayout(new BoxLayout(minPanel,BoxLayout.X_AXIS));
       maxPanel.setLayout(new BoxLayout(maxPanel,BoxLayout.X_AXIS));
        // Each combo gets its own vector. The static list ends up holding the second one, which
        // has the same contents, so either one gives the same offset in setFields.
        list=buildValuesList(minValue,maxValue);
        minCB=new JComboBox(list);
        setValueSize(minCB);
        minCB.addActionListener(this);
        JLabel l1=new JLabel(dico.translate("pool.minConns"));
        setLabelSize(l1);
        minPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        minPanel.add(l1);minPanel.add(minCB);
        minPanel.add(Box.createHorizontalGlue());

        //MaxConn panel
        list=buildValuesList(minValue,maxValue);
        JLabel l2=new JLabel(dico.translate("pool.maxConns"));
        setLabelSize(l2);
        maxCB=new JComboBox(list);
        maxCB.addActionListener(this);
        setValueSize(maxCB);
        maxPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        maxPanel.add(l2);maxPanel.add(maxCB);
        maxPanel.add(Box.createHorizontalGlue());

        minGetConn = Integer.parseInt(props.getProperty("pool.getConnTimeout.min"));
        maxGetConn = Integer.parseInt(props.getProperty("pool.getConnTimeout.max"));
        JPanel getConnPanel=new JPanel();
        getConnPanel.setLayout(new BoxLayout(getConnPanel,BoxLayout.X_AXIS));
        JLabel lgc=new JLabel(dico.translate("pool.getConnTimeout"));
        setLabelSize(lgc);
        getConnSpinner=new JSpinner();
        // The listener is registered on the spinner itself, so it stays in place when setFields
        // swaps the model.
        getConnSpinner.addChangeListener(this);
        setValueSize(getConnSpinner);
        getConnPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        getConnPanel.add(lgc);
        getConnPanel.add(getConnSpinner);
        getConnPanel.add(Box.createHorizontalGlue());

        minIdleStartup = Integer.parseInt(props.getProperty("pool.idle.startup.min"));
        maxIdleStartup = Integer.parseInt(props.getProperty("pool.idle.startup.max"));
        JPanel startupPanel=new JPanel();
        startupPanel.setLayout(new BoxLayout(startupPanel,BoxLayout.X_AXIS));
        JLabel lsup=new JLabel(dico.translate("pool.startupConnIdleTimeout"));
        setLabelSize(lsup);
        startupSpinner=new JSpinner();
        startupSpinner.addChangeListener(this);
        setValueSize(startupSpinner);
        startupPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        startupPanel.add(lsup);
        startupPanel.add(startupSpinner);
        startupPanel.add(Box.createHorizontalGlue());

        minIdleAdded = Integer.parseInt(props.getProperty("pool.idle.added.min"));
        maxIdleAdded = Integer.parseInt(props.getProperty("pool.idle.added.max"));
        JPanel addedPanel=new JPanel();
        addedPanel.setLayout(new BoxLayout(addedPanel,BoxLayout.X_AXIS));
        JLabel label=new JLabel(dico.translate("pool.addedConnIdleTimeout"));
        setLabelSize(label);
        addedSpinner=new JSpinner();
        addedSpinner.addChangeListener(this);
        setValueSize(addedSpinner);
        addedPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        addedPanel.add(label);
        addedPanel.add(addedSpinner);
        addedPanel.add(Box.createHorizontalGlue());

        minCo = Integer.parseInt(props.getProperty("pool.checkedoutTimeout.min"));
        maxCo = Integer.parseInt(props.getProperty("pool.checkedoutTimeout.max"));
        JPanel coPanel=new JPanel();
        coPanel.setLayout(new BoxLayout(coPanel,BoxLayout.X_AXIS));
        JLabel lco=new JLabel(dico.translate("pool.checkedoutTimeout"));
        setLabelSize(lco);
        coSpinner=new JSpinner();
        coSpinner.addChangeListener(this);
        setValueSize(coSpinner);
        coPanel.add(Box.createRigidArea(new Dimension(MARGIN,0)));
        coPanel.add(lco);
        coPanel.add(coSpinner);
        coPanel.add(Box.createHorizontalGlue());

        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(p);
        add(Box.createRigidArea(new Dimension(0,2*YSPACE)));
        add(minPanel);
        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(maxPanel);
        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(getConnPanel);
        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(startupPanel);
        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(addedPanel);
        add(Box.createRigidArea(new Dimension(0,YSPACE)));
        add(coPanel);
        add(Box.createVerticalGlue());
        // This must run last, because it needs every combo and spinner built and the min and max
        // fields read above.
        setFields();
	}
/**
 * Manage actions on panel.
 */
public void actionPerformed(ActionEvent e) {
  // maxCB exists only after minCB's listener is registered, so any event fired before that point
  // is ignored.
  if ((minCB!=null)&&(maxCB!=null)){
    // Both combos hold the same values, so comparing indices compares values. Raising min past max
    // drags max up to it, and lowering max below min drags min down to it. The setSelectedIndex
    // call fires this method again for the other combo, which then finds min <= max and stops.
    if (e.getSource()==minCB)
    if (minCB.getSelectedIndex()>maxCB.getSelectedIndex()) {
        maxCB.setSelectedIndex(minCB.getSelectedIndex());
        }
    if (e.getSource()==maxCB)
    if (minCB.getSelectedIndex()>maxCB.getSelectedIndex()) {
      minCB.setSelectedIndex(maxCB.getSelectedIndex());
        }

   // Both keys are rewritten on every action. The items are always Integers from buildValuesList,
   // so the cast holds.
   A2AInstall.poolProps.setProperty("pool.minConns",((Integer)minCB.getSelectedItem()).toString());
   A2AInstall.poolProps.setProperty("pool.maxConns",((Integer)maxCB.getSelectedItem()).toString());
   A2AToolBar.enableSaveButton();
   }
}
/**
 * Create values.
 * @param first first value.
 * @param last last value.
 * @return a <code>Vector</code> of values.
 */
private Vector buildValuesList(int first,int last){
  // The range is inclusive at both ends, so 2 and 5 give [2, 3, 4, 5]. When first > last the
  // vector is empty.
  Vector vec=new Vector();
  for (int i=first;i<=last;i++){
    vec.addElement(new Integer(i));
    }
  return vec;
  }
/**
 * Set fixed label size.
 * @param lab label.
 */
private void setLabelSize(JLabel lab){
  // Equal preferred, maximum and minimum sizes keep BoxLayout from stretching or shrinking the
  // label.
  lab.setPreferredSize(paramDim);
  lab.setMaximumSize(paramDim);
  lab.setMinimumSize(paramDim);
  }
/**
 * Set fixed value size.
 * @param obj JComponent.
 */
private void setValueSize(JComponent obj){
  // The value component is fixed in size the same way, so all fields line up at the same width.
  obj.setPreferredSize(valueDim);
  obj.setMaximumSize(valueDim);
  obj.setMinimumSize(valueDim);
  }
/**
 * Management of value modifications.
 * @param e change event.
 */
public void stateChanged(ChangeEvent e) {
    // The spinners are null until the constructor creates them. Any single change writes all four
    // values, and the casts hold because setFields builds every model from int values.
    if (getConnSpinner !=  null && addedSpinner != null  && startupSpinner != null && coSpinner != null) {
        A2AInstall.poolProps.setProperty("pool.getConnTimeout",((Integer)getConnSpinner.getModel().getValue()).toString());
        A2AInstall.poolProps.setProperty("pool.addedConnIdleTimeout",((Integer)addedSpinner.getModel().getValue()).toString());
        A2AInstall.poolProps.setProperty("pool.startupConnIdleTimeout",((Integer)startupSpinner.getModel().getValue()).toString());
        A2AInstall.poolProps.setProperty("pool.checkedoutTimeout",((Integer)coSpinner.getModel().getValue()).toString());
        A2AToolBar.enableSaveButton();
    }
}
}
