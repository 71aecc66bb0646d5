package com.pelderio.rnet.a2a.update;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A2AUpdatePropertyFileObject holds the properties of one property file of the A2A home,
 * so that they can be read, changed and written back to that file.
 */
public class A2AUpdatePropertyFileObject {
	// the file the properties are read from and stored to
	String propertyFileName = null;
	// the properties of the file
	private Properties properties = new Properties();
	
	/**
	 * The file is loaded; a missing file throws FileNotFoundException.
	 */
	public A2AUpdatePropertyFileObject(String _propertyFileName) throws FileNotFoundException, IOException {
		// Remember on which file the properties are stored
		propertyFileName = _propertyFileName;
		// load the properties from the file
		FileInputStream in = new FileInputStream(propertyFileName);
		properties.load(in);
		in.close();
	}
	
	/**
	 * Get the value of a property, or null if the file does not hold it.
	 */
	public String getProperty(String _key) {
		return properties.getProperty(_key);
	}
	
	/**
	 * Add or change a property.
	 */
	public void setProperty(String _key, String _value) {
		properties.setProperty(_key, _value);
	}
	
	/**
	 * Remove a property.
	 */
	public void removeProperty(String _key) {
		properties.remove(_key);
	}
	
	/**
	 * Write all the properties back to the file, replacing its content.
	 */
	public void storePropertyFile() throws IOException {
		FileOutputStream out = new FileOutputStream(propertyFileName);
		properties.store(out, null);
		out.close();
	}
}
