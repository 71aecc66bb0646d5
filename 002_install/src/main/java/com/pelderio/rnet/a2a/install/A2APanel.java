package com.pelderio.rnet.a2a.install;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Abstract parent class for panels displaying different tabs in the tabbed pane
 *
 */
public abstract class A2APanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * data file
	 */
	protected static Properties props = null;
	/**
	 * configuration file
	 */
	protected static Properties mainProps = null;
	/**
	 * <code>A2ADico</code> for translations
	 */
	protected static A2ADico dico = null;
	/**
	 * constant for labels
	 */
	protected static final Font titleFont = new Font("Arial", Font.BOLD, 16);
	/**
	 * constant for labels
	 */
	protected static final Color titleColor = new Color(51, 102, 153);
	/**
	 * constant for labels
	 */
	protected static final Dimension titleDimension = new Dimension(500, 25);
	protected static final int MARGIN = 20;
	protected static final int YSPACE = 6;
	protected static final int PARAM_SEPARATOR = 6;	
	protected static final int STANDARD_HEIGHT = 25;
	protected Dimension paramDim = new Dimension(80, STANDARD_HEIGHT);
	protected Dimension valueDim = new Dimension(300, STANDARD_HEIGHT);
	protected Dimension numberValueDim = new Dimension(60, STANDARD_HEIGHT);
	protected Dimension buttonDim = new Dimension(100, STANDARD_HEIGHT);	
	protected Dimension listDim = new Dimension(650, 340);
	protected static final Font groupTitleFont = new Font("Serif", Font.ITALIC, 16);
	protected static final Color groupTitleColor = new Color(51, 153, 204);
	protected static final Dimension groupDim = new Dimension(500, 200);
	protected static final int BORDER_MARGIN = 6;
	protected static final EmptyBorder emptyBorder = (EmptyBorder) BorderFactory.createEmptyBorder(BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN, BORDER_MARGIN);

	
	/**
	 * Sets the <code>JTable</code> column width. Both minimum and maximum widths are set to the same value
	 * @param table
	 * @param column
	 * @param width
	 */
	protected static void setFixedColumnWidth (JTable table, int column, int width) {
		table.getColumnModel().getColumn(column).setMinWidth(width);
		table.getColumnModel().getColumn(column).setMaxWidth(width);
	}

	/**
	 * apply the right properties to the panel title
	 * @param s
	 */
	public A2APanel(String s) {
		super();
		dico = A2AInstall.dico;
		props = A2AInstall.props;
		mainProps = A2AInstall.mainProps;
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		JLabel panelTitle = new JLabel(s);
		this.setComponentSize(panelTitle, titleDimension);
		panelTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
		panelTitle.setFont(titleFont);
		panelTitle.setForeground(titleColor);
		JPanel aPanel = new JPanel();
		aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.X_AXIS));
		aPanel.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		aPanel.add(panelTitle);
		aPanel.add(Box.createHorizontalGlue());
		this.add(Box.createRigidArea(new Dimension(0, YSPACE)));
		this.add(aPanel);
	}
	
	/**
	 * adds a component to the panel
	 * @param comp
	 */
	protected void addComponent(JComponent comp) {
		JPanel aPanel = new JPanel();
		aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.X_AXIS));
		aPanel.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		aPanel.add(comp);
		aPanel.add(Box.createHorizontalGlue());
		this.add(Box.createRigidArea(new Dimension(0, YSPACE)));
		this.add(aPanel);
		this.add(Box.createRigidArea(new Dimension(0, YSPACE)));
	}

	/**
	 * adds a parameter to a group
	 * @param aPanel
	 * @param group
	 */
	protected void addParamToGroup(JPanel aPanel, JPanel group) {
		group.add(Box.createRigidArea(new Dimension(0, PARAM_SEPARATOR)));
		group.add(aPanel);
		group.add(Box.createRigidArea(new Dimension(0, PARAM_SEPARATOR)));
	}
	
	/**
	 * creates a parameters group
	 * @param title
	 * @return
	 */
	protected JPanel getParameterGroup(String title) {
		JPanel group = new JPanel();
		TitledBorder border = BorderFactory.createTitledBorder(title);
		border.setTitleFont(groupTitleFont);
		border.setTitleColor(groupTitleColor);
		group.setBorder(BorderFactory.createCompoundBorder(border, emptyBorder));
		group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));
		group.setAlignmentX(Component.LEFT_ALIGNMENT);
		return group;
	}
	
	protected void setGroupDimension(JPanel group, int size) {
	}
	
	/**
	 * manages a parameter with a <code>JCheckBox</code> component
	 * @param param
	 * @param comp
	 * @return
	 */
	protected JPanel getParameterPanel(String param, JCheckBox comp) {
		JPanel aPanel = getParameterPanel(param, (JComponent) comp, (Dimension) null);
		aPanel.add(Box.createHorizontalGlue());
		return aPanel;
	}

	/**
	 * manages a parameter with a <code>JComboBox</code> component
	 * @param param
	 * @param comp
	 * @return
	 */
	protected JPanel getParameterPanel(String param, JComboBox comp) {
		setComponentSize(comp, numberValueDim);
		JPanel aPanel = getParameterPanel(param, comp, (Dimension) null);
		aPanel.add(Box.createHorizontalGlue());
		return aPanel;
	}

	/**
	 * generic function to manage a parameter 
	 * @param param
	 * @param comp
	 * @param valueDim
	 * @return
	 */
	private JPanel getParameterPanel(String param, JComponent comp, Dimension valueDim) {
		JPanel aPanel = new JPanel();
		aPanel.setLayout(new BoxLayout(aPanel, BoxLayout.X_AXIS));
		JLabel label = new JLabel(param);
		setComponentSize(label, paramDim);
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		if (valueDim != null) {
			setComponentSize(comp, valueDim);
		}
		aPanel.add(label);
		aPanel.add(comp);
		return aPanel;
	}

	/**
	 * manages a parameter with a <code>JTextField</code> component
	 * @param param
	 * @param comp
	 * @param editable
	 * @return
	 */
	protected JPanel getParameterPanel(String param, JTextField comp, boolean editable) {
		comp.setEditable(editable);
		JPanel aPanel = getParameterPanel(param, comp, valueDim);
		aPanel.add(Box.createHorizontalGlue());
		return aPanel;
	}
	
	/**
	 * manages a parameter with a <code>JTextField</code> and a <code>JButton</code> components
	 * @param param
	 * @param comp
	 * @param button
	 * @return
	 */
	protected JPanel getParameterPanel(String param, JTextField comp, JButton button) {
		comp.setEditable(false);
		JPanel aPanel = getParameterPanel(param, comp, valueDim);
		aPanel.add(Box.createRigidArea(new Dimension(MARGIN, 0)));
		aPanel.add(button);
		aPanel.add(Box.createHorizontalGlue());
		return aPanel;
	}
	
	/**
	 * manages a parameter from String
	 * @param param
	 * @param val
	 * @return
	 */
	protected JPanel getParameterPanel(String param, String val) {
		JTextField valueField = new JTextField(val);
		valueField.setEditable(false);
		JPanel aPanel = getParameterPanel(param, valueField, valueDim);
		aPanel.add(Box.createHorizontalGlue());
		return aPanel;
	}

	/**
	 * sets a component size (preferred, maximum and minimum).
	 * @param comp
	 * @param dim
	 */
	protected void setComponentSize(JComponent comp, Dimension dim) {
		comp.setPreferredSize(dim);
		comp.setMaximumSize(dim);
		comp.setMinimumSize(dim);
	}
}
