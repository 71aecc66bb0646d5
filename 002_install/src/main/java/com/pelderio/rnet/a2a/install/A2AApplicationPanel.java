package com.pelderio.rnet.a2a.install;

import java.awt.Component;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
* Displays information about applications, namely if they are mutualized, if they are mutliple, if they have a down config data
*/  
public class A2AApplicationPanel extends A2APanel {

  private static final long serialVersionUID = 1L;

	/** List view for mutualized applicattion list properties */	
	private JScrollPane listScroller = null;
	/** Holds the data to be displayed. A vector of vectors on strings */
	private Vector<Vector> applicationsData = null;
	/** Holds the column names. A vector o strings */
	private Vector<String> columnNames = null;
	/** The table where the results will be presented */
	private JTable applicationsTable = null;

	/**
	* Default constructor
	* @param title A human readable string that describes the panel content
	*/
	public A2AApplicationPanel(String title) {
		// Both vectors must be filled before the table model is built from them, so
		// setApplicationsData and setColumnNames run first.
		super(title);

    // Get data to be displayed
    setApplicationsData();
    // Get column names
    setColumnNames();
    
    A2ATableModel tableModel = new A2ATableModel(applicationsData, columnNames);
    // make a table from the data
    applicationsTable = new JTable(tableModel);
    applicationsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Column 0 holds the application name, since each row stores the name first.
    setFixedColumnWidth(applicationsTable, 0, 150);

    // Create a scroll pane for the table
    listScroller = new JScrollPane(applicationsTable);
    // make all component left aligned
    listScroller.setAlignmentX(Component.LEFT_ALIGNMENT);
    setComponentSize(listScroller, listDim);
    addComponent(listScroller);
    
    // Add an empty component at the end to glue all components together
    add(Box.createVerticalGlue());
	}
	
	/**
	 * Gather properties attached to all applications and store it in the applicationsData vector;
	 */
	private void setApplicationsData() {
		//
		// Parse entire application section 
    //
    applicationsData = new Vector<Vector>();
    int i = 0;
    String key = null;
    // Entries are read from appli0 upward, and the scan stops at the first missing index. For
    // example, with appli0, appli1 and appli3 defined, only two rows are shown.
    while ((key = A2AInstall.applicationsProps.getProperty("appli"+i+".name")) != null) {
      Vector<String> application = new Vector<String>();
      // The trimmed name is the prefix for this application's own keys. For example, the name "X"
      // reads "X.mutualized", "X.down" and "X.multiple".
      String appli = key.trim();
      
      // store first property
      application.addElement( appli );
      
      // Acces application properties
      key = A2AInstall.applicationsProps.getProperty(appli + ".mutualized");
      // Every listed application is expected to define this key and the .down and .multiple keys.
      String mut = key.trim();
      // Only the exact value "1" after trimming shows as yes; "true" or "01" show as no.
      if (mut.compareTo("1") == 0) 	{
      	// store flag value
      	application.addElement( dico.translate("yes"));
      } else {
      	// store flag value
      	application.addElement( dico.translate("no"));
      }

      // Acces application properties
      key = A2AInstall.applicationsProps.getProperty(appli + ".down");
      String down = key.trim();
      if (down.compareTo("1") == 0) 	{
      	// store flag value
      	application.addElement( dico.translate("yes"));
      } else {
      	// store flag value
      	application.addElement( dico.translate("no"));
      }

      // Acces application properties
      key = A2AInstall.applicationsProps.getProperty(appli + ".multiple");
      String multi = key.trim();
      if (multi.compareTo("1") == 0) 	{
      	// store flag value
      	application.addElement( dico.translate("yes"));
      } else {
      	// store flag value
      	application.addElement( dico.translate("no"));
      }
      
      // store applicatiion properties
      applicationsData.addElement(application);
  		i++;
    }
	}
	
	/**
	 * Initialize column names witj appropriate values
	 */
	private void setColumnNames(){
    // The column order must match the order in which each row appends its values: name,
    // mutualized, down, multiple.
    columnNames = new Vector<String>(4);
    columnNames.addElement(dico.translate("application.name"));
    columnNames.addElement(dico.translate("application.mutualized"));
    columnNames.addElement(dico.translate("application.down"));
    columnNames.addElement(dico.translate("application.multiple"));
  }
}
