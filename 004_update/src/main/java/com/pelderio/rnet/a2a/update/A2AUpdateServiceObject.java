package com.pelderio.rnet.a2a.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * A2AUpdateServiceObject reflects the services of A2A, on the model of A2AUpdateApplicationObject.
 * The services property file names them (service0=ECHO, service1=... with no gap) and each service
 * keeps its properties in its own file <config directory>/<service>.properties.
 */
public class A2AUpdateServiceObject {
	// The file where the service list is stored
	String servicePropertyFileName = null;
	// The directory holding one property file per service
	String configDirectory = null;
	// every service in the property file has a key prefixed by: service (also the key of its name in an entry)
	protected static final String serviceIdentifier 								= "service";
	// the properties of a service given by an update
	protected static final String validitySaveTimeIdentifier 						= "duree_stockage_envois";
	protected static final String validitySaveTimeAckIdentifier 					= "duree_stockage_recus";
	protected static final String delayedRecipientListTryIdentifier 				= "delai_retour";
	protected static final String typeIdentifier 									= "type";
	protected static final String sendHeaderIdentifier 								= "sendHeader";
	// The service list: one map per service, its name and all the properties of its file
	private ArrayList<TreeMap> serviceList = null;
	// The services deleted from the list, whose property files are deleted when the list is stored
	private ArrayList<String> deletedServiceList = new ArrayList<String>();
	
	/**
	 * The services property file and the directory of the service property files are expected.
	 * Every service named is loaded with its property file, which must exist.
	 */
	public A2AUpdateServiceObject(String _propertyFileName, String _configDirectory) throws FileNotFoundException, IOException {
		// Get all the properties from the file
		A2AUpdatePropertyFileObject propertyFile = new A2AUpdatePropertyFileObject(_propertyFileName);
		servicePropertyFileName = _propertyFileName;
		configDirectory = _configDirectory;
		serviceList = new ArrayList<TreeMap>();
		// loading stops at the first missing service<n>, as A2A does
		int i = 0;
		String service = propertyFile.getProperty(serviceIdentifier + i);
		while (service != null) {
			service = service.trim();
			// read the property file of the service
			Properties serviceProperties = new Properties();
			FileInputStream in = new FileInputStream(new File(configDirectory, service + ".properties"));
			serviceProperties.load(in);
			in.close();
			// the entry keeps every property of the file, and the name
			TreeMap serviceEntry = new TreeMap(serviceProperties);
			serviceEntry.put(serviceIdentifier, service);
			serviceList.add(serviceEntry);
			i++;
			service = propertyFile.getProperty(serviceIdentifier + i);
		}
	}
	
	/**
	 * Set the given properties of a service entry; a null value leaves that property as it is.
	 */
	private void setServiceProperties(TreeMap _serviceEntry, String _validitySaveTime, String _validitySaveTimeAck, String _delayedRecipientListTry, String _type, String _sendHeader) {
		String[] keys = {validitySaveTimeIdentifier, validitySaveTimeAckIdentifier, delayedRecipientListTryIdentifier, typeIdentifier, sendHeaderIdentifier};
		String[] values = {_validitySaveTime, _validitySaveTimeAck, _delayedRecipientListTry, _type, _sendHeader};
		for (int i = 0; i < keys.length; i++) {
			if (values[i] != null) {
				_serviceEntry.put(keys[i], values[i]);
			}
		}
	}
	
	/**
	 * Add a service at the end of the list with its properties.
	 */
	public TreeMap addServiceEntry(String _service, String _validitySaveTime, String _validitySaveTimeAck, String _delayedRecipientListTry, String _type, String _sendHeader) {
		TreeMap serviceEntry = new TreeMap();
		serviceEntry.put(serviceIdentifier, _service);
		setServiceProperties(serviceEntry, _validitySaveTime, _validitySaveTimeAck, _delayedRecipientListTry, _type, _sendHeader);
		serviceList.add(serviceEntry);
		return serviceEntry;
	}
	
	/**
	 * Find a service in the list by its name, or null.
	 */
	public TreeMap findService(String _service) {
		for (TreeMap map : serviceList) {
			if (map.get(serviceIdentifier).equals(_service)) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * Change the given properties of a service (null values are left as they are).
	 */
	public TreeMap changeService(String _service, String _validitySaveTime, String _validitySaveTimeAck, String _delayedRecipientListTry, String _type, String _sendHeader) {
		TreeMap map = findService(_service);
		if (map != null) {
			setServiceProperties(map, _validitySaveTime, _validitySaveTimeAck, _delayedRecipientListTry, _type, _sendHeader);
		}
		return map;
	}
	
	/**
	 * Delete a service from the list by its name; its property file goes when the list is stored.
	 */
	public TreeMap deleteService(String _service) {
		TreeMap map = findService(_service);
		if (map != null) {
			serviceList.remove(map);
			deletedServiceList.add(_service);
		}
		return map;
	}
	
	/**
	 * Write the services property file (renumbered from 0 in list order) and one property file per
	 * service, after deleting the property files of the deleted services.
	 */
	public void storeServiceList() throws IOException {
		for (String service : deletedServiceList) {
			new File(configDirectory, service + ".properties").delete();
		}
		String list = "";
		int entryNumber = 0;
		for (TreeMap map : serviceList) {
			String service = (String)map.get(serviceIdentifier);
			list += serviceIdentifier + entryNumber + "=" + service + "\n";
			entryNumber++;
			// the service's own file: every property but the name
			String str = "";
			for (Object key : map.keySet()) {
				if (!serviceIdentifier.equals(key)) {
					str += key + "=" + map.get(key) + "\n";
				}
			}
			A2AUpdateUtils.writeStringInFile(new File(configDirectory, service + ".properties").getPath(), str);
		}
		A2AUpdateUtils.writeStringInFile(servicePropertyFileName, list);
	}
}
