package com.pelderio.rnet.a2a.install;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File filter of the certificate chooser: folders and the files of one extension
 */
public class A2ACertFileFilter extends FileFilter {

	/** The description shown in the chooser */
	private String description = null;

	/** The extension accepted, without the dot */
	private String extension = null;

	/**
	 * @param description
	 *            the file type, translated by the dictionary
	 * @param extension
	 *            the extension accepted, without the dot
	 * @param dico
	 *            the dictionary
	 */
	public A2ACertFileFilter(String description, String extension, A2ADico dico) {
		this.description = dico.translate(description) + " (*." + extension + ")";
		this.extension = extension;
	}

	/**
	 * Gets the extension of a file
	 * 
	 * @param f
	 *            the file
	 * @return its extension in lower case, without the dot; empty when it has none
	 */
	public static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		if (i == -1) {
			return "";
		}
		return name.substring(i + 1).toLowerCase();
	}

	@Override
	public boolean accept(File f) {
		return f.isDirectory() || getExtension(f).equals(extension);
	}

	@Override
	public String getDescription() {
		return description;
	}
}
