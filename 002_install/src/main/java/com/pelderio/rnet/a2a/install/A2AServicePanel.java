package com.pelderio.rnet.a2a.install;

import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Panel used for get the services (Java services) installed.<br>
 *
 * @see A2ATabbedPanel
 */
public class A2AServicePanel extends A2APanel  {
    private static final long serialVersionUID = 1L;
    
    private JScrollPane listScroller = null;
    private Vector<Vector<String>> servicesData = null;
    private Vector<String> columnNames = null;
    private JTable servicesTable = null;
    
    /**
     * Constructor of the class A2AServicePanel.<br>
     * Creates a Scrollable list and adds it to the JPanel.<br>
     * Invokes <code>setServicesData()</code> and <code>setColumnNames()</code> methods.<br>
     * Creates a Scrollable <code>JTable</code>  containing the columns names and the services data.
     * 
     * @param title			Title of the panel
     */
    public A2AServicePanel(String title) 
    {
        super(title);
        // Both vectors must exist before the table model is built from them.
        setServicesData();
        setColumnNames();
        A2ATableModel tm = new A2ATableModel(servicesData, columnNames);
        servicesTable = new JTable(tm);
        servicesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The code column is held at 50 pixels.
        setFixedColumnWidth(servicesTable,0, 50);
        servicesTable.getColumnModel().getColumn(0).setMaxWidth(50);
        listScroller = new JScrollPane(servicesTable);
        listScroller.setAlignmentX(LEFT_ALIGNMENT);
        setComponentSize(listScroller, listDim);
        
        addComponent(listScroller);
        add(Box.createVerticalGlue());
    }
    
    /**
     * Sets the column names to display.
     */
    private void setColumnNames() {
        
        columnNames = new Vector<String>(3);
        columnNames.addElement(dico.translate("service.code"));
        columnNames.addElement(dico.translate("service.label"));
        columnNames.addElement(dico.translate("service.type"));
    }
    
    /**
     * Stores the services data to display.
     */
    private void setServicesData() {
        servicesData = new Vector<Vector<String>>();
        String key;
        boolean trouve = true;
        int i = 0;
        // Keys are read as service0, service1, and so on. The loop stops at the first missing
        // index, so with service0, service1 and service3 only two rows appear.
        while(trouve){
            key = A2AInstall.servicesList.getProperty("service"+i);
            if (key == null){
                trouve = false;
            } else {
                key            = key.trim();
                Vector<String> row     = new Vector<String>();
                
                String service = dico.translate("service."+key+".label");
                
                // Every listed key must have a Properties entry in servicesProps with a "type"
                // value, because both results are dereferenced directly.
                Properties serviceProps = A2AInstall.servicesProps.get(key);
                String type  = serviceProps.getProperty("type").trim();
                type         = dico.translate("service.type."+type);
                
                // The cell order must match the column order set in setColumnNames: code, label,
                // type.
                row.addElement(key);
                row.addElement(service);
                row.addElement(type);
                servicesData.addElement(row);
                i++;
            } 
        }
    }
}
