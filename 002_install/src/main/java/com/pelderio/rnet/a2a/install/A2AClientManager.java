/*
 * Keeps the installer's in-memory registry of declared clients. It reads config/clients.properties
 * into A2ADeclaredClient objects, indexes them several ways, validates new and edited values
 * against those indexes, and writes the list back. The ordered clients list gives each client its
 * row, while hostAppli, clientsFromHost and seven category maps key the same objects by host,
 * application, dealerId and clientId. The category map a client lands in depends on three
 * per-application flags (mutualized, down, multiple) read from A2AInstall.applicationsProps.
 * addClient, updateClient and removeClient must keep the list and the maps in step, because
 * checkParameters finds duplicates only through the maps.
 */
package com.pelderio.rnet.a2a.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.swing.JOptionPane;

public class A2AClientManager {
	/**
	 * Category for applications whose mutualized flag is not "1" and whose down and multiple flags
	 * are both "0". It is keyed by application alone, so it holds one client per application.
	 */
	private HashMap<String, A2ADeclaredClient> notMutualizedNotDownNotMultipleApplis = null ;
	
	/**
	 * Category for not-mutualized, not-down, multiple applications, keyed by application. A second
	 * client of the same application replaces the first entry here, and neither checkParameters
	 * overload looks this map up.
	 */
	private HashMap<String, A2ADeclaredClient> notMutualizedNotDownMultipleApplis = null ;
	
	/**
	 * Keyed by application|dealerId, e.g. "X|D1", which allows one client per dealer for a down,
	 * not-multiple application.
	 */
	private HashMap<String, A2ADeclaredClient> notMutualizedDownNotMultipleApplis = null ;
	
	/**
	 * Keyed by application|dealerId|clientId, e.g. "X|D1|C2", which allows several clients per
	 * dealer as long as their clientIds differ.
	 */
	private HashMap<String, A2ADeclaredClient> notMutualizedDownMultipleApplis = null ;
	
	/**
	 * Mutualized applications whose down flag is "0", keyed by application, which allows one
	 * client per application.
	 */
	private HashMap<String, A2ADeclaredClient> mutualizedNotDownNotMultipleApplis = null ;
	
	/**
	 * Mutualized applications whose down flag is "1", keyed by application, which allows one
	 * client per application.
	 */
	private HashMap<String, A2ADeclaredClient> mutualizedDownNotMultipleApplis = null ;
	
	/**
	 * Mutualized applications whose multiple flag is "1". Because of the branch order in
	 * addClient, a client lands here only when its down flag is neither "1" nor "0".
	 */
	private HashMap<String, A2ADeclaredClient> mutualizedMultipleApplis = null ;
	
	/**
	 * Maps a host name to the clients declared on it. addClient and updateClient walk this list to
	 * give every client of a host the same charset.
	 */
	private HashMap<String, ArrayList<A2ADeclaredClient>> clientsFromHost = null;
		
	/**
	 * Keyed by hostName + "|" + application, e.g. "h1|X". It is used to refuse a second client
	 * with the same host and application.
	 */
	private HashMap<String, A2ADeclaredClient> hostAppli = null ;
	
	/**
	 * The position of a client in this list is the clientRow used by checkParameters,
	 * removeClient, updateClient and the row getters.
	 */
	private ArrayList<A2ADeclaredClient> clients = null ;
	
	/**
	 * Static, so every instance shares it. loadClientsProps fills it from the file, and
	 * saveClientsToProps refills it from the clients list before writing.
	 */
	static Properties clientsProps = null ;
	
	/**
	 * Loading must come first: buildClients reads clientsProps, which only loadClientsProps
	 * creates.
	 */
	public A2AClientManager () {
		super();
		loadClientsProps () ;
		buildClients () ;
	}
	
	/*
	 * addClient
	 * ---------
	 * 
	 * Add a client in the A2AClientManager
	 */
	public void addClient (String hostName, String application, String dealerId, String clientId, String comment, String charset) {
		// Stores the client in the list, in hostAppli, in one category map and in its host's list.
		// No validation happens here, so duplicates are caught only if checkParameters is
		// consulted.
		A2ADeclaredClient a2adc = new A2ADeclaredClient(hostName, application, dealerId, clientId, comment, charset) ;
		clients.add(a2adc) ;
		
		hostAppli.put(hostName + "|" + application, a2adc) ;
		
		// All three flags must be defined in applicationsProps for this application, because
		// compareTo is called directly on the returned values.
		String isMutualized = A2AInstall.applicationsProps.getProperty(application + ".mutualized") ;
		String isDown = A2AInstall.applicationsProps.getProperty(application + ".down") ;
		String isMultiple = A2AInstall.applicationsProps.getProperty(application + ".multiple") ;
		
		// Branches are tried in order. The last four test only down and multiple, so they apply
		// only when mutualized is not "1". Example: flags 0/1/1 with dealer D1 and client C2 store
		// the key "X|D1|C2" in notMutualizedDownMultipleApplis.
		if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
			mutualizedDownNotMultipleApplis.put(application, a2adc) ;
		}
		else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
			mutualizedNotDownNotMultipleApplis.put(application, a2adc) ;
		}
		else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
			mutualizedMultipleApplis.put(application, a2adc) ;
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedDownMultipleApplis.put(application + "|" + dealerId + "|" + clientId, a2adc) ;
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedDownNotMultipleApplis.put(application + "|" + dealerId, a2adc) ;
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedNotDownMultipleApplis.put(application, a2adc) ;
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedNotDownNotMultipleApplis.put(application, a2adc) ;
		}
		/* Mise à jour charset */
		ArrayList <A2ADeclaredClient> alc = clientsFromHost.get (hostName) ; 
		// Every client already on this host takes the new charset before the new client is
		// appended, so the host ends up with one charset. Example: host h1 holds A in UTF-8;
		// adding B in ISO-8859-1 leaves both A and B in ISO-8859-1.
		if ( alc != null) {
			for (int i1 = 0; i1 < alc.size () ; i1 ++) {
				A2ADeclaredClient ac = alc.get(i1);
				// Null slots are dropped from the host list instead of being updated.
				if (ac == null) {
					alc.remove(i1) ;
				}
				else {
					ac.setCharset (charset) ;
				}
			}
			alc.add(a2adc) ;
		}
		else {
			// This is the first client on the host, so a new list is created for it.
			ArrayList <A2ADeclaredClient>newAc = new ArrayList <A2ADeclaredClient> () ;
			newAc.add(a2adc) ;
			clientsFromHost.put(hostName, newAc);
		}
	}
	
	/*
	 * buildClients
	 * ------------
	 * 
	 * Build the Clients list 
	 */
	private void buildClients () {
		// Every collection is created here before any client is stored. The public methods assume
		// these collections are non-null.
		clients = new ArrayList<A2ADeclaredClient> () ;
		hostAppli = new HashMap<String, A2ADeclaredClient> () ;
		notMutualizedNotDownNotMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		notMutualizedNotDownMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		notMutualizedDownNotMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		notMutualizedDownMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		mutualizedNotDownNotMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		mutualizedDownNotMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		mutualizedMultipleApplis = new HashMap<String, A2ADeclaredClient> () ;
		clientsFromHost = new HashMap <String, ArrayList <A2ADeclaredClient>> () ;
		
		String hostName = null ;
		int i = 0 ;
		// Reads client0, client1, … and stops at the first index that has no .name. With only
		// client0 and client2 present, client2 is never read.
		while (true) {
			hostName = clientsProps.getProperty ("client" + i + ".name") ;
			if (hostName == null) break ;
			
			// Only a missing .name ends the loop. Other missing keys come back null and are passed
			// to the client as they are.
			String application = clientsProps.getProperty ("client" + i + ".appli") ;
			String dealerId = clientsProps.getProperty ("client" + i + ".dealerId") ;
			String clientId = clientsProps.getProperty ("client" + i + ".clientId") ;
			String comment = clientsProps.getProperty ("client" + i + ".site") ;
			String charset = clientsProps.getProperty ("client" + i + ".charset") ;
			
			A2ADeclaredClient a2adc = new A2ADeclaredClient(hostName, application, dealerId, clientId, comment, charset) ;
			clients.add(a2adc) ;
			
			hostAppli.put(hostName + "|" + application, a2adc) ;
			
			
			// This must stay identical to the classification in addClient, updateClient and
			// removeClient, so that maps built at load match the keys those methods put and
			// remove.
			String isMutualized = A2AInstall.applicationsProps.getProperty(application + ".mutualized") ;
			String isDown = A2AInstall.applicationsProps.getProperty(application + ".down") ;
			String isMultiple = A2AInstall.applicationsProps.getProperty(application + ".multiple") ;
			
			if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
				mutualizedDownNotMultipleApplis.put(application, a2adc) ;
			}
			else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
				mutualizedNotDownNotMultipleApplis.put(application, a2adc) ;
			}
			else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
				mutualizedMultipleApplis.put(application, a2adc) ;
			}
			else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
				notMutualizedDownMultipleApplis.put(application + "|" + dealerId + "|" + clientId, a2adc) ;
			}
			else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
				notMutualizedDownNotMultipleApplis.put(application + "|" + dealerId, a2adc) ;
			}
			else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
				notMutualizedNotDownMultipleApplis.put(application, a2adc) ;
			}
			else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
				notMutualizedNotDownNotMultipleApplis.put(application, a2adc) ;
			}
			
			/* Maj dico host --> ArrayList clients du Host */
			if (clientsFromHost.containsKey(hostName)) {
				clientsFromHost.get(hostName).add(a2adc) ;
			}
			else {
				ArrayList <A2ADeclaredClient> al = new ArrayList <A2ADeclaredClient> () ;
				al.add(a2adc) ;
				clientsFromHost.put (hostName, al);
			}

			i ++ ;
		 }
	}
	
	/*
	 * checkParameters
	 * ---------------
	 * 
	 * Check client parameters validity
	 */
	public String checkParameters (int clientRow, String hostName, String application, String dealerId, String clientId) {
		// Validation for an existing row: returns a translated error message, or null when the
		// values are accepted. An entry found in a map is ignored when its row equals clientRow,
		// so a client being edited may keep its own host, application and ids.
		A2ADeclaredClient existingClient = null ;
		
		
		
		/* Check existing client. We don't accept twice host + appli */
		existingClient = hostAppli.get(hostName + "|" + application) ;
		// getIndexOf returns -1 for an object absent from the list, and -1 never equals a valid
		// row, so such a match also counts as a conflict.
		if (existingClient != null && getIndexOf (existingClient) != clientRow) {
			return A2AInstall.dico.translate("err.client.doubleHostAppli") ;
		}
		
		/* 
		 * Check client validity depending on appli parameters
		 */
		
		String isMutualized = A2AInstall.applicationsProps.getProperty (application + ".mutualized") ;
		String isDown = A2AInstall.applicationsProps.getProperty (application + ".down") ;
		String isMultiple = A2AInstall.applicationsProps.getProperty (application + ".multiple") ;
		
		/* 
		 *  - Mutualized
		 *  -> Deny 2 clients for the same mutualized and down application
		 */
		if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
			// A mutualized application accepts a single client in total, whatever the dealer or
			// client ids are.
			existingClient = mutualizedDownNotMultipleApplis.get(application) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleMut") ;
			}
		}
		
		/* 
		 *  - Mutualized
		 *  -> Deny 2 clients for the same mutualized and not down application
		 */
		else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
			existingClient = mutualizedNotDownNotMultipleApplis.get(application) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleMut") ;
			}
		}
		
		/* 
		 * - Mutualized
		 * -> Deny mutualized and multiple pairs
		 */
		else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
			existingClient = mutualizedMultipleApplis.get(application) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleMut") ;
			}
		}
		
		
		/* 
		 * - Not mutualized
		 * - Down
		 * - Multiple
		 * -> One dealer, N Clients
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
			// Both ids are required because together they form the key
			// "application|dealerId|clientId" looked up below.
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			if (clientId == null) {
				return A2AInstall.dico.translate("err.client.clientId") ;
			}
			existingClient = notMutualizedDownMultipleApplis.get(application + "|" + dealerId + "|" + clientId) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleAppdIdCid") ;
			}
		}
		
		
		/* 
		 * - Not mutualized
		 * - Down
		 * -> One dealer, 1 client
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
			// Only dealerId matters here: the key is "application|dealerId", so a second client
			// for the same dealer is refused whatever its clientId.
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			existingClient = notMutualizedDownNotMultipleApplis.get(application + "|" + dealerId) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleAppDid") ;
			}
		}
		
		/* 
		 * - Not mutualized
		 * - Not down
		 * - Multiple
		 * -> N dealers
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
			// No duplicate lookup here: several dealers may share this application, so only the
			// presence of a dealerId is checked.
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
		}
		
		/* 
		 * - Not mutualized
		 * - Not down
		 * - Not multiple
		 * -> 1 dealer
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			// One client per application, looked up by the application name alone.
			existingClient = notMutualizedNotDownNotMultipleApplis.get(application) ;
			if (existingClient != null && getIndexOf (existingClient) != clientRow) {
				return A2AInstall.dico.translate("err.client.doubleAppNotMulti") ;
			}
		}
		
		// Also reached when the flags match no branch, for example when mutualized is neither "0"
		// nor "1".
		return (null) ;
	}

	
	/*
	 * checkParameters
	 * ---------------
	 * 
	 * Check client parameters validity
	 */
	public String checkParameters (String hostName, String application, String dealerId, String clientId) {
		
		/* Check existing client. We don't accept twice host + appli */
		if (hostAppli.containsKey(hostName + "|" + application)) {
			// Any existing host|application pair is a conflict here, because a new client has no
			// row of its own to exclude.
			return A2AInstall.dico.translate("err.client.doubleHostAppli") ;
		}
		
		/* 
		 * Check client validity depending on appli parameters
		 */
		
		String isMutualized = A2AInstall.applicationsProps.getProperty (application + ".mutualized") ;
		// Flags are looked up the same way as in the row-based overload, so an application missing
		// any of the three flags cannot be checked.
		String isDown = A2AInstall.applicationsProps.getProperty (application + ".down") ;
		String isMultiple = A2AInstall.applicationsProps.getProperty (application + ".multiple") ;
		
		/* 
		 *  - Mutualized
		 *  -> Deny 2 clients for the same mutualized and down application
		 */
		if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
			if (mutualizedDownNotMultipleApplis.containsKey(application)) {
				return A2AInstall.dico.translate("err.client.doubleMut") ;
			}
		}
		
		/* 
		 *  - Mutualized
		 *  -> Deny 2 clients for the same mutualized and not down application
		 */
		else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
			if (mutualizedNotDownNotMultipleApplis.containsKey(application)) {
				return A2AInstall.dico.translate("err.client.doubleMut") ;
			}
		}
		
		/* 
		 * - Mutualized
		 * -> Deny mutualized and multiple pairs
		 */
		else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
			if (mutualizedMultipleApplis.containsKey(application)) {
				// This overload reports err.client.mutMulti for this case, where the row-based
				// overload reports err.client.doubleMut.
				return A2AInstall.dico.translate("err.client.mutMulti") ;
			}
		}
		
		
		/* 
		 * - Not mutualized
		 * - Down
		 * - Multiple
		 * -> One dealer, N Clients
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			if (clientId == null) {
				return A2AInstall.dico.translate("err.client.clientId") ;
			}
			if (notMutualizedDownMultipleApplis.containsKey(application + "|" + dealerId + "|" + clientId)) {
				return A2AInstall.dico.translate("err.client.doubleAppdIdCid") ;
			}
		}
		
		
		/* 
		 * - Not mutualized
		 * - Down
		 * -> One dealer, 1 client
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			// The mutualized test repeats the branch condition, so it is always true at this
			// point.
			if (isMutualized.compareTo ("0") == 0 && 
					notMutualizedDownNotMultipleApplis.containsKey(application + "|" + dealerId)) {
				return A2AInstall.dico.translate("err.client.doubleAppDid") ;
			}
		}
		
		/* 
		 * - Not mutualized
		 * - Not down
		 * - Multiple
		 * -> N dealers
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
		}
		
		/* 
		 * - Not mutualized
		 * - Not down
		 * - Not multiple
		 * -> 1 dealer
		 */
		else if (isMutualized.compareTo ("0") == 0 && isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
			if (dealerId == null) {
				return A2AInstall.dico.translate("err.client.dealerId") ;
			}
			if (notMutualizedNotDownNotMultipleApplis.containsKey(application)) {
				return A2AInstall.dico.translate("err.client.doubleAppNotMulti") ;
			}
		}
		
		return (null) ;
	}
	
	/*
	 * getApplication
	 * --------------
	 * 
	 * get client application property
	 */
	public String getApplication (int i) {
		// ArrayList.get throws IndexOutOfBoundsException for a row outside
		// 0..getClientsNumber()-1. The same holds for the other row getters.
		return clients.get(i).getApplication() ;
	}
	
	
	/*
	 * getCharset
	 * ----------
	 * 
	 * get the charset property
	 */
	public String getCharset (int i) {
		return clients.get(i).getCharset() ;
	}
	
	
	/*
	 * getClientId
	 * -----------
	 * 
	 * get client clientId property
	 */
	public String getClientId (int i) {
		return clients.get(i).getClientId() ;
	}
	
	/*
	 * getClientsNumber
	 * ----------------
	 * 
	 * Returns the number of clients
	 */
	public int getClientsNumber () {
		return (clients.size()) ;
	}
	
	/*
	 * getComment
	 * ----------
	 * 
	 * get the comment property
	 */
	public String getComment (int i) {
		return clients.get(i).getComment() ;
	}
	
	/*
	 * getDealerId
	 * -----------
	 * 
	 * get client dealerId property
	 */
	public String getDealerId (int i) {
		return clients.get(i).getDealerId() ;
	}
	
	/*
	 * getHostName
	 * -----------
	 * 
	 * get client DNS host name property
	 */
	public String getHostName (int i) {
		return clients.get(i).getHostName() ;
	}
	
	/*
	 * getIndexOf
	 * ----------
	 * 
	 * Return client Row
	 * 
	 */
	public int getIndexOf (A2ADeclaredClient a2adc) {
		// Returns -1 when the object is not in the list. The search uses the list's equals-based
		// lookup.
		return clients.indexOf(a2adc) ;
	}
	
	/*
	 * loadClientsProps
	 * ----------------
	 * 
	 * Loads the clients properties file.
	 * If clients properties file does not exist, the properties stay empty.
	 */
	private void loadClientsProps () {
		
		try {
			// A fresh Properties is created before the existence test, so a missing file leaves it
			// empty and buildClients stops at once on client0.
			clientsProps = new Properties () ;
			// The path is resolved against the process working directory.
			File propertiesFile = new File ("config", "clients.properties").getAbsoluteFile() ;
			
			if (! propertiesFile.exists()) {
				return ;
			}
			
			InputStream is = new FileInputStream (propertiesFile) ;
			clientsProps.load(is);
			is.close(); 
		} catch (IOException e) {
			e.printStackTrace();
			
			// A read failure is fatal: the message is shown over A2AInstall.ui and the JVM exits
			// with status 1.
			JOptionPane.showMessageDialog(A2AInstall.ui, A2AInstall.dico.translate("err.loadClientsPropsFile"), 
					A2AInstall.dico.translate("err.fatal"), JOptionPane.ERROR_MESSAGE);
			
			System.exit(1) ;
		}
	}
	
	
	/*
	 * removeClient
	 * ------------
	 * 
	 * remove a client from the ClientManager collections
	 */
	public void removeClient (int clientRow) {
		// The client is read before anything is removed, because its host, application and ids
		// rebuild the map keys. clients.remove comes last and shifts later rows down by one:
		// removing row 1 of 3 makes old row 2 the new row 1.
		A2ADeclaredClient a2aClient = clients.get(clientRow) ;
		String application = a2aClient.getApplication() ;
		
		// The flags are read for the client's current application, so they must still be the
		// values it was classified under.
		String isMutualized = A2AInstall.applicationsProps.getProperty (application + ".mutualized") ;
		String isDown = A2AInstall.applicationsProps.getProperty (application + ".down") ;
		String isMultiple = A2AInstall.applicationsProps.getProperty (application + ".multiple") ;
		
		String dealerId = a2aClient.getDealerId() ;
		String clientId = a2aClient.getClientId() ;
		
		String hostName = a2aClient.getHostName() ;
		
		hostAppli.remove(hostName + "|" + application) ;
		
		// This uses the same branch order as addClient, so the entry removed is the one that
		// addClient or buildClients stored.
		if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
			mutualizedDownNotMultipleApplis.remove(application) ;
		}
		else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
			mutualizedNotDownNotMultipleApplis.remove(application) ;
		}
		else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
			mutualizedMultipleApplis.remove(application) ;
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedDownMultipleApplis.remove(application + "|" + dealerId + "|" + clientId) ;
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedDownNotMultipleApplis.remove(application + "|" + dealerId) ;
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedNotDownMultipleApplis.remove(application) ;
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedNotDownNotMultipleApplis.remove(application) ;
		}
		
		clients.remove(clientRow) ;
	}
	
	/*
	 * saveClientsToProps
	 * ------------------
	 * 
	 * Save client ArrayList to config/clients.properties file
	 */
	public void saveClientsToProps () {
		// The store is cleared first so that no entry from its earlier contents survives.
		// saveToProps is then given each client's current list index, from 0 to n-1.
		clientsProps.clear() ;
		for (int i = 0; i < clients.size () ; i ++ ) {
			 A2ADeclaredClient a2adc = clients.get(i) ;
			 a2adc.saveToProps (i) ;
		}
		/*
		 * Saving client properties file
		 */
		try {
			OutputStream os;
			// Unlike loading, a write failure is shown and the program carries on.
			os = new FileOutputStream (new File ("config", "clients.properties"));
			// Writes the same config/clients.properties path, relative to the working directory,
			// that loadClientsProps reads.
			clientsProps.store(os, "Clients configuration file"); 
			os.close () ;
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(A2AInstall.ui, A2AInstall.dico.translate("err.saveFile", e.getMessage()), 
					A2AInstall.dico.translate("err.error"), JOptionPane.ERROR_MESSAGE);
		}                         	
	}
	
	/*
	 * updateClient
	 * ------------
	 * 
	 * Update a client in the Client Manager
	 */
	public void updateClient (int clientRow, String hostName, String oldApplication, String application, 
			String dealerId, String clientId, String comment, String charset) {
		// The old ids are captured before the setters overwrite them, since the old category key
		// is built from them. The old application is passed in as a parameter for the same reason.
		A2ADeclaredClient a2adc = clients.get(clientRow) ;
		String oldDealerId = a2adc.getDealerId() ;
		String oldClientId = a2adc.getClientId() ;
		
		hostAppli.remove(a2adc.getHostName() + "|" + oldApplication) ;
		// Takes the client off its old host list; it is appended to the new host's list at the
		// end. The old host must already have a list, which every loaded or added client has.
		clientsFromHost.get(a2adc.getHostName()).remove(a2adc) ;
		hostAppli.put(hostName + "|" + application, a2adc) ;
		
		a2adc.setHostName (hostName) ;
		a2adc.setApplication (application) ;
		a2adc.setDealerId (dealerId) ;
		a2adc.setClientId (clientId) ;
		a2adc.setComment (comment) ;
		a2adc.setCharset (charset) ;
		
		// Category maps are re-keyed, their keys holding the application, dealerId and clientId.
		String oldIsMutualized = A2AInstall.applicationsProps.getProperty(oldApplication + ".mutualized") ;
		String oldIsDown = A2AInstall.applicationsProps.getProperty(oldApplication + ".down") ;
		String oldIsMultiple = A2AInstall.applicationsProps.getProperty(oldApplication + ".multiple") ;
		
		if (oldIsMutualized.compareTo ("1") == 0 && oldIsDown.compareTo("1") == 0) {
			mutualizedDownNotMultipleApplis.remove(oldApplication) ;
		}
		else if (oldIsMutualized.compareTo ("1") == 0 && oldIsDown.compareTo("0") == 0) {
			mutualizedNotDownNotMultipleApplis.remove(oldApplication) ;
		}
		else if (oldIsMutualized.compareTo ("1") == 0 && oldIsMultiple.compareTo("1") == 0) {
			mutualizedMultipleApplis.remove(oldApplication) ;
		}
		else if (oldIsDown.compareTo("1") == 0 && oldIsMultiple.compareTo("1") == 0) {
			notMutualizedDownMultipleApplis.remove(oldApplication + "|" + oldDealerId + "|" + oldClientId) ;
		}
		else if (oldIsDown.compareTo("1") == 0 && oldIsMultiple.compareTo("0") == 0) {
			notMutualizedDownNotMultipleApplis.remove(oldApplication + "|" + oldDealerId) ;
		}
		else if (oldIsDown.compareTo("0") == 0 && oldIsMultiple.compareTo("1") == 0) {
			notMutualizedNotDownMultipleApplis.remove(oldApplication) ;
		}
		else if (oldIsDown.compareTo("0") == 0 && oldIsMultiple.compareTo("0") == 0) {
			notMutualizedNotDownNotMultipleApplis.remove(oldApplication) ;
		}

		// The new flags choose the new category, so a client can move between category maps when
		// its application changes.
		String isMutualized = A2AInstall.applicationsProps.getProperty (application + ".mutualized") ;
		String isDown = A2AInstall.applicationsProps.getProperty (application + ".down") ;
		String isMultiple = A2AInstall.applicationsProps.getProperty (application + ".multiple") ;

		if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("1") == 0) {
			mutualizedDownNotMultipleApplis.put(application, a2adc) ;
		}
		else if (isMutualized.compareTo ("1") == 0 && isDown.compareTo("0") == 0) {
			mutualizedNotDownNotMultipleApplis.put(application, a2adc);
		}
		else if (isMutualized.compareTo ("1") == 0 && isMultiple.compareTo("1") == 0) {
			mutualizedMultipleApplis.put(application, a2adc) ;
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedDownMultipleApplis.put(application + "|" + dealerId + "|" + clientId, a2adc);
		}
		else if (isDown.compareTo("1") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedDownNotMultipleApplis.put(application + "|" + dealerId, a2adc);
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("1") == 0) {
			notMutualizedNotDownMultipleApplis.put(application, a2adc);
		}
		else if (isDown.compareTo("0") == 0 && isMultiple.compareTo("0") == 0) {
			notMutualizedNotDownNotMultipleApplis.put(application, a2adc);
		}
		/* On rattache au DIC l'objet A2ADeclaredClient qui gere un Host */
		ArrayList<A2ADeclaredClient> alc = clientsFromHost.get(hostName) ;
		// As in addClient, the clients already on the target host take the new charset before this
		// client is appended. Because it left its old host list above, staying on the same host
		// does not list it twice.
		if (alc == null) {
			alc = new ArrayList <A2ADeclaredClient> () ;
			alc.add(a2adc) ;
			clientsFromHost.put(hostName, alc) ;
		}
		else {
			/* Mise à jour charset */
			for (int i = 0; i < alc.size () ; i ++) {
				A2ADeclaredClient ac = alc.get(i);
				if (ac == null) {
					alc.remove(i) ;
				}
				else {
					ac.setCharset(charset) ;
				}
			}
			alc.add(a2adc) ;
		}
	}

}
