package com.pelderio.rnet.a2a.install;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * JFileChooser that selects a folder
 */
public class A2AFolderChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	/**
	 * @param currentDir
	 *            the folder the chooser opens in
	 * @param dico
	 *            the dictionary
	 * @param title
	 *            the dialog title, already translated
	 */
	public A2AFolderChooser(File currentDir, A2ADico dico, String title) {
		super(currentDir);
		setDialogTitle(title);
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setAcceptAllFileFilterUsed(false);
	}
}
