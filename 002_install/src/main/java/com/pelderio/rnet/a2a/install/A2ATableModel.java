package com.pelderio.rnet.a2a.install;

import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the clients, services and applications lists: rows of strings, shown read-only.
 * The clients list changes only through its buttons.
 */
public class A2ATableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param data
	 *            the rows, one <code>Vector</code> of cells each
	 * @param columnNames
	 *            the column titles
	 */
	public A2ATableModel(Vector<? extends Vector> data, Vector<String> columnNames) {
		super(data, columnNames);
	}

	/**
	 * No cell is edited in the table
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
