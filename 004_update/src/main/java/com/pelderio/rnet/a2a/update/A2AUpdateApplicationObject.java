package com.pelderio.rnet.a2a.update;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * A2AUpdateApplicationObject reflects all the properties associated with an application.
 * An application must have essentially a name.
 * A list of applications is initialized on this object and is associated with a properties file 
 * where the definition of the applications are stored.
 * Business methods are implemented in this object in order to manage those applications.
 */
public class A2AUpdateApplicationObject {
	// The file where application properties are stored is not inited by default
	String applicationPropertyFileName = null;
	// Below are described all identifiers associated with a given application entry in the property file
	// the mutualized property of an application is identified by the key: mutualized
	protected static final String mutualizedIdentifier 								= "mutualized";
	// the down property of an application is identified by the key: down
	protected static final String downIdentifier 										= "down";
	// the multiple property of an application is identified by the key: multiple
	protected static final String multipleIdentifier 									= "multiple";
	// every applications in the property file has a key prefixed by the key: appli
	protected static final String appliIdentifier 									= "appli";
	// the name of an application is identified by a key suffixed by: name
	protected static final String appliNameIdentifier 								= "name";
	// The application list is list to big maps storing all the properties values associated with the application
	private ArrayList<TreeMap> applicationList = null;
	
	/**
	 * A property filename is expected as a parameter.
	 * The file is loaded in order to retrieve all the applications.
	 */
	public A2AUpdateApplicationObject(String _propertyFileName) throws FileNotFoundException, IOException {
		// Get all the properties from the file
		A2AUpdatePropertyFileObject propertyFile = new A2AUpdatePropertyFileObject(_propertyFileName);
		// Remember on which file the list is store
		applicationPropertyFileName = _propertyFileName;
		// Create the list
		applicationList = new ArrayList<TreeMap>();
		// Build an array list from the property file
		int i = 0;
		// The first lookup is appli0.name. If that key is absent, the list stays empty and the
		// constructor still succeeds.
		String appli = null;
		// get the name of an application
		appli = propertyFile.getProperty(appliIdentifier + i + "." + appliNameIdentifier);
		// while an application is fetch from the properties file
		while (appli != null) {
			// set that application to the list
			applicationList.add(createApplicationEntryFromPropertyFile(appli, propertyFile));
			// Indices must run from 0 with no gaps: loading stops at the first missing
			// appli<n>.name, so with appli0 and appli2 defined, only appli0 is loaded and appli2
			// is ignored.
			i++;
			// get the name of the next application from the property file
			appli = propertyFile.getProperty(appliIdentifier + i + "." + appliNameIdentifier);
		} 
	}
	
	/**
	 * Build an application entry from a propery file knowing the name.
	 */
	private TreeMap createApplicationEntryFromPropertyFile(String _appli, A2AUpdatePropertyFileObject propertyFile) {
		// get the property associated with the mutualized propertt
		String mutual = propertyFile.getProperty(_appli + "." + mutualizedIdentifier);
		// get the property associated with the down property
		String down = propertyFile.getProperty(_appli + "." + downIdentifier);
		// get the property associated with the multiple property
		String multiple = propertyFile.getProperty(_appli + "." + multipleIdentifier);
		// create and return the map associated with that entry by using its name and propties
		return createApplicationEntry(_appli, mutual, down, multiple);
	}
	
	/**
	 * Create an application entry given the name and all its properties.
	 */
	public TreeMap createApplicationEntry(String _appli, String _mutual, String _down, String _multiple) {
		// create a new map
		TreeMap appliEntry = new TreeMap();
		// add the name of the application to the entry
		appliEntry.put(appliIdentifier, _appli);
		// add the mutualized property to the entry
		appliEntry.put(mutualizedIdentifier, _mutual);
		// add the down property to the entry
		appliEntry.put(downIdentifier, _down);
		// add the multiple property to the entry
		appliEntry.put(multipleIdentifier, _multiple);
		// return the application entry
		return appliEntry;
	}
	
	/**
	 * Add an appilcation entry by giving its name and all its properties.
	 */
	public TreeMap addApplication(String _appli, String _mutual, String _down, String _multiple) {		
		// Create a map by the managing and its propertie to the method that actually do the add
		return (addApplication(createApplicationEntry(_appli, _mutual, _down, _multiple)));
	}
	
	/**
	 * Add an application to the list by giving its map
	 */
	private TreeMap addApplication(TreeMap _appliEntry) {
		// get the name of the application
		String _appli = (String)_appliEntry.get(appliIdentifier);
		// search for that entry 
		TreeMap old = findApplication(_appli);
		// if that application entry already exists
		if (old != null) {
			// delete that entry from the list
			deleteApplication(_appli);
		}
		// add the map to the list
		applicationList.add(_appliEntry);
		// return the associated entry to the given name and properties
		return _appliEntry;
	}
	
	/**
	 * Find an application in the list by its name
	 */
	public TreeMap findApplication(String _appli) {
		// Init the return value
		TreeMap appli = null;
		// iterate on the application list
		for (TreeMap map : applicationList) {
			// get the name of the current entry
			String iterCurrentAppliName = (String)map.get(appliIdentifier) ;
			// check if that name equals the given name
			if (iterCurrentAppliName.equals(_appli)) {
				// get that map into return value
				appli = map; break;
			}
		} 
		// return the map associated with the given name in the list
		return (appli);
	}
	
	/**
	 * Delete an application from the list by giving ite name
	 */
	public TreeMap deleteApplication(String _appli) {
		// Removing through the iterator keeps the loop going without a
		// ConcurrentModificationException, which removing straight from the list would cause.
		// Every entry must hold a non-null name, or the equals call below throws a
		// NullPointerException.
		Iterator<TreeMap> iter = applicationList.iterator();
		TreeMap map;
		// Stays null when no entry has the given name, which is what callers receive in that case.
		TreeMap deletedMap = null;
		// iterate on the application list
		while (iter.hasNext()) {
			// get the current application entry
			map = iter.next();
			// check if the name of that entry is the given name of the application to remove
			if (map.get(appliIdentifier).equals(_appli)) {
				// delete that entry from the list
				iter.remove();
				// get the value into return value
				deletedMap = map;
				// Only the first match is removed. addApplication deletes any entry with the same
				// name before adding, so the list holds at most one entry per name.
				break;
			}
		}
		// return the deleted map (or null if not found)
		return (deletedMap);
	}
	
	/**
	 * Change an application propertie by giving its name, the name and the value of that property
	 */
	public TreeMap changeApplication(String _appliName, String _property, String _value) {
		// init the return value
		TreeMap map = null;
		// Search for the given application name
		map = findApplication(_appliName);
		// If the application is found
		if (map != null) {
			// take the entry out under its current name, which the change may replace
			deleteApplication(_appliName);
			// change that applcation property
			map.put(_property, _value);
			// add the modified entry: an entry already under its (new) name is deleted
			addApplication(map);
		}
		// return the modified map (or null if the application is not foudn int he list)
		return (map);
	}
	
	/**
	 * return all the property of an entry with an ordinal position in the list in a string.
	 * the string is returned in the following format
	 * Example:
	 * appli0.name=AIU
	 * AIU.mutualized=false
	 * AIU.down=
	 * AIU.multiple=false
	 * ...
	 */
	public String applicationEntryToString( TreeMap _appliEntry, int _entryNumber) {
		// A property that is missing from the map is written as the text "null", for example
		// "AIU.down=null", and is read back later as that string, not as an absent value.
		String str = "";
		// add the application to the string at the nth positio
		str += appliIdentifier + _entryNumber + "." + appliNameIdentifier + "=" + _appliEntry.get(appliIdentifier) + "\n";
		// add the mutulaized property to the string
		str += _appliEntry.get(appliIdentifier) + "." + mutualizedIdentifier + "=" + _appliEntry.get(mutualizedIdentifier) + "\n";
		// add the down property to the string
		str += _appliEntry.get(appliIdentifier) + "." + downIdentifier + "=" + _appliEntry.get(downIdentifier) + "\n";
		// add the multiple property to the string
		str += _appliEntry.get(appliIdentifier) + "." + multipleIdentifier + "=" + _appliEntry.get(multipleIdentifier) + "\n";
		// return the string
		return(str);
	}
	
	/**
	 * return all the property of an entry in a string.
	 * the string is returned in the following format
	 * Example:
	 * appli.name=AIU
	 * AIU.mutualized=false
	 * AIU.down=
	 * AIU.multiple=false
	 * ...
	 */
	public String applicationEntryToString( TreeMap _appliEntry) {
		// This form writes "appli.name" with no index, which the constructor never reads, since it
		// only looks up appli<n>.name keys. Its output cannot be used to rebuild the list.
		String str = "";
		// add the application name to the string
		str += appliIdentifier + "." + appliNameIdentifier + "=" + _appliEntry.get(appliIdentifier) + "\n";
		// add the mutulaized property to the string
		str += _appliEntry.get(appliIdentifier) + "." + mutualizedIdentifier + "=" + _appliEntry.get(mutualizedIdentifier) + "\n";
		// add the down property to the string
		str += _appliEntry.get(appliIdentifier) + "." + downIdentifier + "=" + _appliEntry.get(downIdentifier) + "\n";
		// add the multiple property to the string
		str += _appliEntry.get(appliIdentifier) + "." + multipleIdentifier + "=" + _appliEntry.get(multipleIdentifier) + "\n";
		// return the string
		return(str);
	}
	
	/**
	 * return all the property of the object in a string.
	 * the string is returned in the following format
	 * appli0.name=AIU
	 * AIU.mutualized=false
	 * AIU.down=
	 * AIU.multiple=false
	 * appli1.name=AUXIL
	 * AUXIL.mutualized=false
	 * AUXIL.down=
	 * AUXIL.multiple=true
	 * ...     
	 */
	public String applicationListToString() {
		// The whole list is rebuilt into one string, so storing replaces every entry in the file
		// and not only the ones that changed.
		String str = "";
		// intiitalize iteration variable
		Iterator<TreeMap> iter = applicationList.iterator();
		TreeMap map;
		// Entries are renumbered from 0 in list order, so the written keys always form the
		// unbroken sequence the constructor reads back. A changed entry is moved to the end of the
		// list by changeApplication, so after two entries A and B where A is changed, B is written
		// as appli0 and A as appli1.
		int entryNumber = 0;
		// iterate on the application list
		while (iter.hasNext()) {
			// get the current map
			map = iter.next();
			// get that object properties into the string
			str += applicationEntryToString(map, entryNumber);
			// get the entry number associated with that entry
			entryNumber++;
		}
		// return the string
		return(str);
	}
	
	/**
	 * update the property file associated with that object with the new list and its properties.
	 */
	public void storeApplicationList() throws IOException {
		// write into the property file
		A2AUpdateUtils.writeStringInFile(applicationPropertyFileName, applicationListToString());
	}
}
