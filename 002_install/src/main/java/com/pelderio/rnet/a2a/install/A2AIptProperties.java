package com.pelderio.rnet.a2a.install;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A2A ipt load and store
 * 
 * delete existing all information in comments to keep the original ipt file
 * 
 * 
 * 
 */
public class A2AIptProperties {
	/** the sections and properties that creates from the a2a ipt file */
	private Hashtable<String, Properties> sectionPropertiesHt = null;

	/**
	 * the list of the unique names of all routes in the a2a ipt file
	 */
	private Vector<String> listRouteNames = null;

	/**
	 * create a new A2AIptProperties
	 */
	public A2AIptProperties() {
		// Starts empty, for building sections from scratch rather than from a file.
		sectionPropertiesHt = new Hashtable<String, Properties>();
		listRouteNames = new Vector<String>();
	}

	/**
	 * create the A2AIptProperties from the default a2a routes file
	 * 
	 * @param iptFile
	 *            the default a2a ipt file
	 * @throws A2AInstallException
	 */
	public A2AIptProperties(String iptFile) throws A2AInstallException {
		sectionPropertiesHt = new Hashtable<String, Properties>();
		listRouteNames = new Vector<String>();
		load(iptFile);
	}

	/**
	 * create the A2AIptProperties from the default a2a routes file
	 * 
	 * @param sectionName
	 *            , section name whitch need to create
	 * @param sectionProps
	 *            , properties ha been set section name
	 * @throws A2AInstallException
	 */
	public String creatUniqueSectionName(String sectionName, Properties sectionProps) throws A2AInstallException {

		/** check if section name is duplicates or not **/
		String routeName = sectionProps.getProperty("Name");
		// The route name is recorded before the duplicate check, so it stays in the list even when
		// the exception follows.
		listRouteNames.add(listRouteNames.size(), routeName);

		// A [route] section with Name=Paris is keyed "routeParis". Without a Name the key is
		// "routenull".
		sectionName = sectionName + routeName;

		if (!sectionPropertiesHt.containsKey(sectionName)) {
			return sectionName;
		} else {
			throw new A2AInstallException("A2A: route section name, " + routeName + ", is duplicates !");
		}
	}

	/**
	 * Removes the comment lines and the escapes that Properties.store writes from the written file
	 */
	public void finishWriting(String iptFile) throws IOException {
		/* read from file and store to tmpfile */
		try {
			// The temporary file is the name plus "2", e.g. "a2a.ipt2". Dropping "#" lines removes
			// the date comments that Properties.store writes.
			BufferedWriter output = new BufferedWriter(new FileWriter(iptFile + 2));
			String strLine = null;
			BufferedReader input = new BufferedReader(new FileReader(iptFile));
			while ((strLine = input.readLine()) != null) {
				/** do not write the line, which begins with "#"(comment) **/
				if (!strLine.startsWith("#")) {
					if (strLine.indexOf("\\") != -1) {
						// only the lines that Properties.store writes hold escapes: reading one back undoes them
						Properties line = new Properties();
						line.load(new StringReader(strLine));
						String key = line.stringPropertyNames().iterator().next();
						strLine = key + "=" + line.getProperty(key);
					}
					output.write(strLine);
					output.newLine();
				}
			}
			input.close();
			output.close();
			/* delete the container file & change new temp file name */
			File origFile = new File(iptFile);
			// The results of delete and renameTo are not checked.
			origFile.delete();
			File tmpFile = new File(iptFile + 2);
			tmpFile.renameTo(origFile);

		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * Returns null when either the section or the property is absent.
	 */
	public String getProperty(String section, String property) {
		String returnValue = null;
		if (sectionPropertiesHt.containsKey(section)) {
			Properties sectionProps = sectionPropertiesHt.get(section);
			if (sectionProps.containsKey(property))
				returnValue = sectionProps.getProperty(property);
		}
		return (returnValue);
	};

	/**
	 * Return the unique name of current section, which need to modify/add property
	 * 
	 * @return the unique name of the current section
	 */
	public String getRouteSectionUniqueName() {
		// Returns the first route read. It throws if no route section was loaded.
		return "route" + listRouteNames.get(0);
	}

	/**
	 * load the a2a routes from default ipt file
	 * 
	 * @param iptFile
	 *            the default ipt file
	 * @throws A2AInstallException
	 */
	public void load(String iptFile) throws A2AInstallException {
		String sCurrentLine;
		String sPropName;
		String sPropValue;
		String sTemp;
		BufferedReader br = null;
		// Properties that appear before the first header go into "defaultSection".
		String currentSection = "defaultSection";

		Properties sectionProps = new Properties();
		try {
			br = new BufferedReader(new FileReader(iptFile));
			while ((sCurrentLine = br.readLine()) != null) {

				/** check each line is section or property of the current section **/
				if (sCurrentLine.indexOf("[") == -1) {
					// it is property of the section should like "property=value"
					if (sCurrentLine.trim().length() > 0) {
						sTemp = sCurrentLine.trim();
						if (sTemp.indexOf("=") > -1) {
							sPropName = sTemp.substring(0, sTemp.indexOf("=")).trim();
							sPropValue = sTemp.substring(sTemp.indexOf("=") + 1, sTemp.length()).trim();
						} else {
							// A line without "=" is stored as a property with an empty value.
							sPropName = sTemp.trim();
							sPropValue = "";
						}
						if (!sPropName.contentEquals(""))
							sectionProps.put(sPropName, sPropValue);

					}
				} else {
					if (sCurrentLine.indexOf("]") == -1)
						continue;
					/** current line is a section **/
					/** the current section ends, load and set sectionProps to section **/
					if (sectionProps != null && !sectionProps.isEmpty()) {

						String tempFinalSection = null;
						/** create unique section name for route section **/
						if (currentSection.equals("route")) {
							try {
								/** returns the unique section name of route **/
								tempFinalSection = creatUniqueSectionName(currentSection, sectionProps);
							} catch (A2AInstallException e) {
								throw e;
							}
						} else {
							tempFinalSection = currentSection;
						}

						sectionPropertiesHt.put(tempFinalSection, sectionProps);
						sectionProps = new Properties();
					}
					currentSection = sCurrentLine.trim();
					// "[route]" gives "route". The name is the text after the first character, up
					// to the first "]".
					currentSection = currentSection.substring(1, currentSection.indexOf("]"));
				}
			}

			// The last section has no following header to flush it, so it is stored here.
			if (!sectionProps.isEmpty()) {

				/** returns the unique section name **/
				String tempFinalSection = null;
				try {
					tempFinalSection = currentSection.equals("route") ? creatUniqueSectionName(currentSection, sectionProps) : currentSection;
				} catch (A2AInstallException e) {
					throw e;
				}
				sectionPropertiesHt.put(tempFinalSection, sectionProps);
			}

		} catch (IOException e) {
			// Every failure, including a duplicate route, is printed here and thrown to the caller.
			System.out.println("Error opening or reading the buffer of the file: " + iptFile);
			e.printStackTrace();
			throw new A2AInstallException(e);
		} catch (NullPointerException e) {
			e.printStackTrace();
			throw new A2AInstallException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new A2AInstallException(e);
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				System.out.println("Error closing the buffer of the file: " + iptFile);
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param section
	 *            , section name whitch need to loop
	 * @param property
	 *            , property whitch need to loop
	 */
	public void removeProperty(String section, String property) {
		if (sectionPropertiesHt.containsKey(section)) {
			Properties sectionProps = sectionPropertiesHt.get(section);
			if (sectionProps.containsKey(property)) {
				sectionProps.remove(property);
				sectionPropertiesHt.put(section, sectionProps);
			}
		}
	}

	/**
	 * Creates the section if it does not exist yet.
	 */
	public void setProperty(String section, String property, String value) {
		Properties sectionProps = new Properties();
		if (sectionPropertiesHt.containsKey(section)) {
			sectionProps = sectionPropertiesHt.get(section);
		}
		sectionProps.put(property, value);
		sectionPropertiesHt.put(section, sectionProps);
	}

	/**
	 * store the sections to the given ipt file
	 */
	public void store(String iptFile) {

		FileOutputStream outprops = null;

		BufferedWriter header = null;

		try {

			// writes header
			try {
				// Opened without append, so this empties any previous file. Everything after it is
				// appended.
				header = new BufferedWriter(new FileWriter(iptFile));
				header.write("[global]");
				header.newLine();
				header.flush();
				header.close();
			} catch (IOException e) {
				// the header could not be written, the properties are still stored
			} finally {
				try {
					header.close();
				} catch (Exception e) {
				}
			}

			// gets the propertiesHt for global and stores the properties
			try {
				Properties props = sectionPropertiesHt.get("global");
				outprops = new FileOutputStream(new File(iptFile), true);
				if (props != null)
					props.store(outprops, null);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					outprops.close();
				} catch (Exception e) {
				}
			}

			// writes properties that are not global
			for (String section : sectionPropertiesHt.keySet()) {
				if (!section.equals("global")) {
					try {
						// writes section name
						header = new BufferedWriter(new FileWriter(iptFile, true));
						header.newLine();
						// The unique suffix of a route is cut off, so "routeParis" is written back as
						// "[route]"; any other section keeps its name, and what came before the first
						// header is written without one.
						if (!section.equals("defaultSection"))
							header.write("[" + (section.startsWith("route") ? "route" : section) + "]");
						header.newLine();
						header.flush();
						header.close();

					} catch (IOException e) {
						// the section name could not be written, its properties are still stored
					} finally {

						try {
							header.close();
						} catch (Exception e) {
						}
					}

					try {
						// gets the propertiesHt for the section and stores
						// the properties
						Properties props = sectionPropertiesHt.get(section);
						outprops = new FileOutputStream(new File(iptFile), true);
						props.store(outprops, null);
						outprops.close();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							outprops.close();
						} catch (Exception e) {
						}
					}
				}
			}

			// Runs last because it rewrites the whole file, removing every comment line written by
			// the store calls above.
			finishWriting(iptFile);
		} catch (IOException ee) {
			ee.printStackTrace();
		}

	}
}
