/*
 * Applies an XML-described update to an installation directory given on the command line: main
 * picks the single file in update\in, and startUpdate runs the steps in a fixed order. It reads
 * the installed version from the Windows registry with reg query and requires it to match the
 * update's CurrentVersion. It then copies ten subdirectories into a snapshot under A2AVersions and
 * edits property files, plain files, the application and service lists and the updater jar. Last,
 * it writes the new current and history versions back to the registry. The steps share state
 * through instance fields: the XML reader, both versions, the timestamp and the snapshot path.
 * When the update throws after a snapshot was taken, main copies the snapshot back over the home
 * directory, then writes the accumulated XML status response to update\out.
 */
package com.pelderio.rnet.a2a.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import com.pelderio.rnet.a2a.client.A2AStreamReader;

public class A2AUpdateController
{
	/**
	 * Platform path separator, put in front of each dir* constant so those can be appended
	 * straight to the home path, e.g. C:\A2A plus dirBin gives C:\A2A\bin.
	 */
	static final String FS = System.getProperty("file.separator");
	/**
	 * Set to null by the constructor when log4j cannot be configured; log() then drops messages
	 * instead of failing.
	 */
	private static Logger log = Logger.getLogger(A2AUpdateController.class.getName());
	
	String CurrentVersionInBDR = null;
	/**
	 * Registry history read at construction; updateVersion appends "|" and the version being
	 * replaced, so history "1.0" with current "1.1" becomes "1.0|1.1".
	 */
	String HistoryVersionInBDR = null;
	/**
	 * Set once at the start of startUpdate; it names both the snapshot folder and the response
	 * file, so a run's snapshot and response share the same stamp.
	 */
	String timeStamp = null;
	
	String xmlFileName = null;
	/**
	 * Created in startUpdate from xmlFileName; every update step reads its elements, so none of
	 * those steps can run before startUpdate sets it.
	 */
	A2AUpdateXMLReader xmlReader = null;
	
	/**
	 * Both filled by getVersions from the update XML: currentVersion is the version the update
	 * expects to replace and names the snapshot folder, updateVersion is written to the registry
	 * at the end.
	 */
	String currentVersion = null;
	String updateVersion = null;
	String pathA2AHome = null;
	/**
	 * Null until saveCurrentVersion runs; main treats null as nothing to restore. It is set before
	 * copying starts, so a partly written snapshot is still restored.
	 */
	String savePath = null;
	/**
	 * Collects one <A2AUpdate> block per generateA2AResponse call; main writes the whole buffer to
	 * the response file.
	 */
	StringBuffer A2AResponse = null;
	
	/**
	 * Root and child element names of the response message; the child is Update for the update
	 * result and Restore for the rollback result.
	 */
	static final String rootMessageID = "A2AUpdate";
	static final String updateMessageID = "Update";
	static final String restoreMessageID = "Restore";
	
	/**
	 * Folder under home holding snapshots, one level per replaced version and one per timestamp
	 * below it.
	 */
	static final String historyPath = "A2AVersions";
	/**
	 * The ten folders saveCurrentVersion copies; dirMaj is also where the new updater jar and the
	 * in and out folders live.
	 */
	static final String dirBin 		= FS + "bin";
	static final String dirCerts 	= FS + "certs";
	static final String dirConfig 	= FS + "config";
	static final String dirInstall 	= FS + "install";
	static final String dirJar	 	= FS + "jar";
	static final String dirLibs 	= FS + "libs";
	static final String dirMaj 		= FS + "update";
	static final String dirMQipt 	= FS + "mqipt";
	static final String dirPurge 	= FS + "purge";
	static final String dirTools 	= FS + "tools";
	static final String nameA2AUpdateJar = "A2AUpdate.jar";
	static final String nameA2AJar = "A2A.jar";

	/**
	 * Paths relative to home, joined with FS; update.properties gets key updatefile set to the
	 * processed XML path after a successful update.
	 */
	static final String applicationPropertyFileName = "config"+FS+"applications.properties";
	static final String servicePropertyFileName = "config"+FS+"services.properties";
	static final String updatePropertyFileName = "config"+FS+"update.properties";
	static final String updatePropertyKey = "updatefile";
			
	/**
	 * A missing or unreadable config\main.properties, or a missing log4jupdate_path key, disables
	 * logging instead of failing construction.
	 */
	public A2AUpdateController(String path, String xmlFile) throws ParserConfigurationException, IOException, SAXException
	{
		this.pathA2AHome = path;
		this.xmlFileName = xmlFile;
		try
		{
			Properties props = new Properties();
			// Resolved against the process working directory, not the home path passed in, so
			// logging works only when the program starts from a folder holding
			// config\main.properties.
			File fic = new File("config","main.properties").getAbsoluteFile();
			FileInputStream in = new FileInputStream(fic);
			props.load(in);
			in.close();
			fic = new File(props.getProperty("log4jupdate_path")).getAbsoluteFile();
			// Configures log4j for the whole process from the XML file the key names.
			DOMConfigurator.configure(fic.getAbsolutePath());
		}catch (FileNotFoundException e)
		{
			log = null;
		}catch (IOException | NullPointerException e)
		{
			// no log4jupdate_path: the update runs without its log
			log = null;
		}
		
		/* récupère les versions */
		this.CurrentVersionInBDR = getA2ACurrentVersion();
		// Both registry reads happen here, before startUpdate; either may be null when the query
		// fails or the value is absent.
		this.HistoryVersionInBDR = getA2AHistoryVersion();
		this.A2AResponse = new StringBuffer();
	}
	
	/**
	 * Single logging entry point; main also calls it on the controller, so failure and restore
	 * messages go to the same log.
	 */
	public void log(String msg)
	{
		if(log!=null)
		{
			log.info(msg);
		}
	}
			
	/* Starting the UPDATE of a new A2A Version*/
	public boolean startUpdate() throws A2AUpdateException, IOException, ParserConfigurationException, SAXException
	{
	
		// The stamp must exist before saveCurrentVersion builds savePath and before saveA2AMessage
		// names the response file.
		timeStamp = A2AUpdateUtils.createTimeStamp();
		log("Begining at "+timeStamp);
		this.xmlReader = new A2AUpdateXMLReader(this.xmlFileName);
		
		log("Get the VERSIONS");
		// Must precede checkExpectedVersion and saveCurrentVersion, which both rely on
		// currentVersion.
		this.getVersions();
		
		/* Check the actual version of A2A*/
		this.checkExpectedVersion();
		
		log("Store the old version of A2A");
		// Taken after the version check and before any change, so a version mismatch leaves
		// savePath null and nothing is copied; any later exception from this method can be rolled
		// back from this copy.
		this.saveCurrentVersion();

		/* Property Files */
		log("Update the PROPERTY FILES");
		updatePropertyFiles();
		
		/* Files */
		log("Update the FILES");
		this.updateFiles();
		
		/* Applications */
		log("Update the APPLICATIONS");
		this.updateApplications();
		
		/* Services */
		log("Update the SERVICES");
		this.updateServices();
		
		/* A2A Update */
		log("Update the A2AUpdate JAR");
		this.updateA2AUpdate();
		
		// The registry changes only after all file, application and service steps succeeded; an
		// exception in any earlier step leaves both registry values untouched.
		this.updateVersion();
		
		log("A2A UPDATED TO VERSION "+this.updateVersion);
		/* Change the update property file */
		this.changeUpdateProperty();
		
		/* Generate the A2A Response message */
		generateA2AResponse(A2AUpdateController.updateMessageID, true, null);
		
		
		// Failures surface as exceptions; the method never returns false.
		return true;
	}

	/**
	 * Queries the registry again rather than using CurrentVersionInBDR, and compares the
	 * lowercased registry text with the XML's CurrentVersion exactly; a null query result and any
	 * mismatch both throw.
	 */
	public boolean checkExpectedVersion()throws A2AUpdateException
	{
		String versionActuelle=this.getA2ACurrentVersion();
		if (versionActuelle==null)
		{
			throw new A2AUpdateException("Can't get version of A2A from registry");
		}
		if (!versionActuelle.equals(this.currentVersion))
		{
			throw new A2AUpdateException("Version of A2A is expected to be "+this.currentVersion);
		}
		return true;
	}

    
    /**
     * Runs reg add once per value, HistoryVersion first, then CurrentVersion, waiting for each
     * process and its output reader before starting the next.
     */
    private void updateVersion() throws A2AUpdateException
    {
        String historyVersion= this.HistoryVersionInBDR+"|"+this.currentVersion;
        // the version left goes into the history, the update's version becomes the current one
        String[][] versions = { { "HistoryVersion", historyVersion }, { "CurrentVersion", this.updateVersion } };
        // Kept outside the loop so the catch can name the value whose write failed.
        String name = null;
        
        try
        {
            for (String[] version : versions)
            {
                name = version[0];
                // /f makes reg overwrite an existing value without asking for confirmation.
                String commande = "reg add HKLM\\Software\\Renault\\A2A /v "+name+" /t REG_SZ /d "+version[1]+" /f";
                Process p = Runtime.getRuntime().exec(commande);
                            
                // Output is drained on a separate thread while waitFor blocks; join waits for that
                // thread before the result is read.
                A2AStreamReader sortie = new A2AStreamReader(p.getInputStream());
                sortie.start();
                p.waitFor();
                sortie.join();
                
                String res = sortie.getResult();
                log("update of "+name+" in registry");
                log("result :"+res);
            }
        }
        catch (Exception e)
        {
        	log("update of "+name+" in registry failed");
        	log("error sent :"+e.toString());
        	
            // Any failure, including an interrupted wait, becomes an A2AUpdateException, which
            // main turns into a rollback.
            throw new A2AUpdateException("Eror updating "+name+" in registry :"+e.toString());
        }
    }

	
    /**
     * Runs bin\reg relative to the working directory, unlike updateVersion's plain reg, and
     * returns null when the output lacks REG_SZ or the process cannot be run.
     */
    private String getA2ACurrentVersion()
    {
    	String ver = null;
    	try
    	{
    		String commande = "bin\\reg query HKLM\\Software\\Renault\\A2A /v CurrentVersion";
			Process p = Runtime.getRuntime().exec(commande);
                        
            A2AStreamReader sortie = new A2AStreamReader(p.getInputStream());
            sortie.start();
            p.waitFor();
            sortie.join();
            
            String res = sortie.getResult();
            
            // reg query prints a line such as "CurrentVersion    REG_SZ    2.1"; the value follows
            // the type name.
            int pos = res.indexOf("REG_SZ");
            if(pos == -1)
            {
            	log("could not find A2A Current Version in registry");
            } else
            {
            	// The offset is 9 minus 2, i.e. 7: the six letters of REG_SZ plus one following
            	// character; trim removes the remaining padding and line end, so the line above
            	// yields "2.1", then lowercased.
            	ver= res.substring(pos + "REG_DWORD".length()-2).trim().toLowerCase().trim();
            }
    	} catch (Exception e)
    	{
    		log("could not find A2A Current Version in registry"+e);
    	}
    	
    	log("Version of installed A2A is "+ver);
    	
    	return ver;
    }
    
    /**
     * Same query and parsing as getA2ACurrentVersion, for the HistoryVersion value.
     */
    private String getA2AHistoryVersion()
    {
    	String ver = null;
    	try
    	{
    		String commande = "bin\\reg query HKLM\\Software\\Renault\\A2A /v HistoryVersion";
			Process p = Runtime.getRuntime().exec(commande);
                        
            A2AStreamReader sortie = new A2AStreamReader(p.getInputStream());
            sortie.start();
            p.waitFor();
            sortie.join();
            
            String res = sortie.getResult();
            
            int pos = res.indexOf("REG_SZ");
            if(pos == -1)
            {
            	log("could not find A2A History Version in registry");
            } else
            {
            	ver= res.substring(pos + "REG_DWORD".length()-2).trim().toLowerCase().trim();
            }
    	} catch (Exception e)
    	{
    		log("could not find A2A Current Version in registry"+e);
    	}
    	
    	log("History Version of installed A2A is "+ver);
    	
    	return ver;
    }
    

	
	/**
	 * Makes sure the file exists before the property object opens it, then records the processed
	 * XML path under updatefile and writes the file back.
	 */
	public void changeUpdateProperty() throws FileNotFoundException, IOException
	{
		String fileNamePath = this.pathA2AHome+FS+A2AUpdateController.updatePropertyFileName;

		File updatePropFile = new File(fileNamePath);
		if(!updatePropFile.exists())
		{
			updatePropFile.createNewFile();
		}
		
		A2AUpdatePropertyFileObject updatePropObj = new A2AUpdatePropertyFileObject(fileNamePath);
		updatePropObj.setProperty(A2AUpdateController.updatePropertyKey, xmlFileName);
		
		updatePropObj.storePropertyFile();
	}
	
	
	/**
	 * Example: home C:\A2A, currentVersion 1.1 and stamp S give C:\A2A\A2AVersions\1.1\S\bin,
	 * \certs and so on; each folder keeps its name below the snapshot root so restore can copy
	 * that root straight back onto home.
	 */
	public void saveCurrentVersion() throws IOException
	{
		/* SAVE DIRECTORY PATH */
		savePath = this.pathA2AHome+FS+A2AUpdateController.historyPath+FS+currentVersion+FS+timeStamp;

		ArrayList dirList = new ArrayList();
		dirList.add(dirBin);
		dirList.add(dirCerts);
		dirList.add(dirConfig);
		dirList.add(dirInstall);
		dirList.add(dirJar);
		dirList.add(dirLibs);
		dirList.add(dirMaj);
		dirList.add(dirMQipt);
		dirList.add(dirPurge);
		dirList.add(dirTools);	
		
		/* Copy Directories */
		String srcPath = null;
		for(Iterator it = dirList.iterator(); it.hasNext();)
		{
			srcPath = (String)it.next();
			// A listed folder absent from home is opened as a file, which throws
			// FileNotFoundException and stops the update before any change is made.
			this.copyDirectory(new File(this.pathA2AHome+srcPath), new File(savePath+srcPath));
		}
	}
	
	
	/**
	 * Copies the snapshot tree back over home, overwriting files of the same name; files the
	 * update created that the snapshot lacks stay in place, and the registry is not touched.
	 */
	public void restoreCurrentVersion() throws IOException
	{
		// RESTORE OLD VERSION

		log("RESTORE old version of A2A from "+savePath);

		
		/* Copy Directories */
		this.copyDirectory(new File(savePath), new File(this.pathA2AHome));
	}
	
	
	/**
	 * Recursive copy: a directory is recreated with mkdirs and each child copied into the matching
	 * child of the target; a plain file replaces any existing target file.
	 */
	public void copyDirectory(File sourceLocation , File targetLocation)
	throws IOException
	{

		if (sourceLocation.isDirectory()) {
		if (!targetLocation.exists()) {
		targetLocation.mkdirs();
		}
		
		String[] children = sourceLocation.list();
		for (int i=0; i<children.length; i++) {
		copyDirectory(new File(sourceLocation, children[i]),
		new File(targetLocation, children[i]));
		}
		} else {
		
		InputStream in = new FileInputStream(sourceLocation);
		OutputStream out = new FileOutputStream(targetLocation);
		
		// Copy the bits from input stream to output stream
		byte[] buf = new byte[1024];
		int len;
		// Loops until read returns -1 at end of file; each pass writes only the len bytes actually
		// read, so the last partial buffer is copied exactly.
		while ((len = in.read(buf)) > 0) {
		out.write(buf, 0, len);
		}
		in.close();
		out.close();
		}
	}
	
	/**
	 * Both values are looked up under whatever node comes first in the parsed document, normally
	 * the root element.
	 */
	public void getVersions()
	{
		this.currentVersion = this.xmlReader.getElementValue(this.xmlReader.doc.getFirstChild(),"CurrentVersion");
		this.updateVersion = this.xmlReader.getElementValue(this.xmlReader.doc.getFirstChild(),"UpdateVersion");
		log("Update from version "+this.currentVersion+" to "+this.updateVersion);
	}
	
	
	/**
	 * Each PropertyFile element names one file relative to home and lists addproperty,
	 * changeproperty and deleteproperty entries; they are applied in that order, so a key added in
	 * a block can be changed or deleted in the same block.
	 */
	public void updatePropertyFiles() throws IOException, A2AUpdateException
	{
		NodeList nodeList = this.xmlReader.getRootNodeList("PropertyFile");

		String propertyFileName = null;
		String propertyFilePath = null;
		String propertyKey = null;
		String propertyValue = null;
		Node node = null;
		A2AUpdatePropertyFileObject propFileObj = null;
		NodeList nl = null;
		Node n = null;
		
		for(int i = 0 ; i < nodeList.getLength();i++)
		{
			node = nodeList.item(i);
			// Get FileName
			propertyFileName = this.xmlReader.getElementValue(node,"propertyfilename");
			log((i+1)+". Property-File ("+propertyFileName+")");
			propertyFilePath = pathA2AHome+FS+propertyFileName;
			// Checked before the file is opened, so a name such as ..\other.properties is rejected
			// before any read or write.
			checkInsideHome(propertyFilePath);
			
			//Get Property Files Object
			propFileObj = new A2AUpdatePropertyFileObject(propertyFilePath);
			
			// Get Add Property List
			nl = this.xmlReader.getElementNodeList(node,"addproperty");
			for(int j=0; j < nl.getLength(); j++)
			{
				n = nl.item(j);
				propertyKey = this.xmlReader.getElementValue(n,"key");
				propertyValue = this.xmlReader.getElementValue(n,"value");
		
				// Add requires the key to be absent, change and delete require it present; a
				// violation throws before this file is stored, while files stored in earlier
				// iterations keep their edits until main restores the snapshot.
				if(propFileObj.getProperty(propertyKey)!=null)
				{
					throw new A2AUpdateException("Property Key "+propertyKey+ " already exists in "+propertyFilePath);
				}
				// add property
				propFileObj.setProperty(propertyKey, propertyValue);
				log("Property ADDED "+propertyKey+"="+propertyValue);
			}
			
			// Get Modify Property List
			nl = this.xmlReader.getElementNodeList(node,"changeproperty");
			for(int j=0; j < nl.getLength(); j++)
			{
				n = nl.item(j);
				propertyKey = this.xmlReader.getElementValue(n,"key");
				propertyValue = this.xmlReader.getElementValue(n,"value");

				if(propFileObj.getProperty(propertyKey)==null)
				{
					throw new A2AUpdateException("Property Key "+propertyKey+ " does not in "+propertyFilePath);
				}
				
				// Change property
				propFileObj.setProperty(propertyKey, propertyValue);
				log("Property CHANGED "+propertyKey+"="+propertyValue);
			}
			
			// Get Delete Property List
			nl = this.xmlReader.getElementNodeList(node,"deleteproperty");
			for(int j=0; j < nl.getLength(); j++)
			{
				n = nl.item(j);
				propertyKey = this.xmlReader.getElementValue(n,"key");
		
				if(propFileObj.getProperty(propertyKey)==null)
				{
					throw new A2AUpdateException("Property Key "+propertyKey+ " does not exist in "+propertyFilePath);
				}
				
				// Delete property
				propFileObj.removeProperty(propertyKey);
				log("Property DELETED "+propertyKey);
			}
			
			/* Save the properties */
			propFileObj.storePropertyFile();
		}
	}
	
	/**
	 * Each File element names a file by filelocation and filename under home; the addfile,
	 * changefile and deletefile markers are tested independently and in that order, so one element
	 * carrying several would, for example, create and then delete the same file.
	 */
	public void updateFiles() throws IOException, A2AUpdateException
	{
		NodeList nodeList = this.xmlReader.getRootNodeList("File");

		String fileName = null;
		String fileLocation = null;
		String filePath = null;
		String fileData = null;
		String fileType = null;
		boolean textFile = false;
		
		Node node = null;
		
		for(int i = 0 ; i < nodeList.getLength();i++)
		{
			node = nodeList.item(i);
			// Get FileName
			fileName = this.xmlReader.getElementValue(node,"filename");
			fileLocation = this.xmlReader.getElementValue(node,"filelocation");
			filePath = pathA2AHome+FS+fileLocation+FS+fileName;
			log((i+1)+". File ("+fileName+")");
			checkInsideHome(filePath);
			
			
			// Add new file
			if(this.xmlReader.getElementNodeList(node,"addfile").getLength()>0)
			{
				fileType= this.xmlReader.getElementValue(node,"filetype");
				// Only txt and bin are accepted, in any letter case; the resulting flag is passed
				// to A2AUpdateFileObject together with the CDATA content.
				if (fileType.equalsIgnoreCase("txt"))
					textFile=true;
				else if (fileType.equalsIgnoreCase("bin"))
					textFile=false;
				else throw new A2AUpdateException("Please define a correct Filetype for Object "+filePath);

				fileData= this.xmlReader.getElementCDATAValue(node,"filedata");
				
				A2AUpdateFileObject fileObj = new A2AUpdateFileObject(textFile,fileName,fileLocation,filePath);
				// Add refuses an existing file and change refuses a missing one; both then write
				// through the same createFile call.
				if(fileObj.exists())
				{
					throw new A2AUpdateException("File "+filePath+ " already exists");
				}
				
				fileObj.createFile(fileData);
				log("File exists? "+fileObj.exists());
				log("File ADDED "+filePath);
			}
						

			// Change existing file
			if(this.xmlReader.getElementNodeList(node,"changefile").getLength()>0)
			{
				fileType= this.xmlReader.getElementValue(node,"filetype");
				if (fileType.equalsIgnoreCase("txt"))
					textFile=true;
				else if (fileType.equalsIgnoreCase("bin"))
					textFile=false;
				else throw new A2AUpdateException("Please define a correct Filetype for Object "+filePath);

				fileData= this.xmlReader.getElementCDATAValue(node,"filedata");
				
				A2AUpdateFileObject fileObj = new A2AUpdateFileObject(textFile,fileName,fileLocation,filePath);
				if(!fileObj.exists())
				{
					throw new A2AUpdateException("File "+filePath+ " does not exists");
				}
				
				fileObj.createFile(fileData);
				log("File exists? "+fileObj.exists());
				log("File CHANGED "+filePath);
			}
			
			// Delete file
			if(this.xmlReader.getElementNodeList(node,"deletefile").getLength()>0)
			{
				// Delete uses the constructor without a type flag since no data is written; a
				// false from deleteFile aborts the update.
				A2AUpdateFileObject fileObj = new A2AUpdateFileObject(fileName,fileLocation,filePath);
				if(!fileObj.exists())
				{
					throw new A2AUpdateException("File "+filePath+ " does not exists");
				}
				
				if(!fileObj.deleteFile())
				{
					throw new A2AUpdateException("File "+filePath+ " can not be deleted");
				}
				
				log("File exists? "+fileObj.exists());
				log("File DELETED "+filePath);
			}
			
			
		}
	}

	/**
	 * Canonical paths resolve . and .. segments, so home C:\A2A with ..\Windows\x gives
	 * C:\Windows\x, which fails the prefix test. The trailing separator keeps a sibling such as
	 * C:\A2A2 from matching, and home itself is rejected because its canonical path lacks that
	 * separator.
	 */
	private void checkInsideHome(String path) throws IOException, A2AUpdateException
	{
		String base = new File(this.pathA2AHome).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!target.startsWith(prefix))
		{
			throw new A2AUpdateException("Path "+path+" is outside of "+this.pathA2AHome);
		}
	}

	/**
	 * Loads applications.properties once, applies every Application element in memory and stores
	 * it once at the end, so any exception leaves the file as it was; addapplication,
	 * changeapplication and deleteapplication markers are tested in that order.
	 */
	public void updateApplications() throws IOException, A2AUpdateException
	{
		NodeList nodeList = this.xmlReader.getRootNodeList("Application");
		
		String applicationName = null;
		String mutualized = null;
		String down = null;
		String Multiple = null;
		Node node = null;
		
		
		String propertyFile = pathA2AHome+FS+applicationPropertyFileName;
		
		// Read Application File
		A2AUpdateApplicationObject propApp = new A2AUpdateApplicationObject(propertyFile);
		
		
		
		for(int i = 0 ; i < nodeList.getLength();i++)
		{
			node = nodeList.item(i);
			// Get applicationName
			applicationName = this.xmlReader.getElementValue(node,"applicationname");
			log((i+1)+". Application ("+applicationName+")");
			
			
			// Add new Application
			if(this.xmlReader.getElementNodeList(node,"addapplication").getLength()>0)
			{
				mutualized= this.xmlReader.getElementValue(node,"mutualized");
				down =this.xmlReader.getElementValue(node,"down");
				Multiple =this.xmlReader.getElementValue(node,"multiple");
				
				if(propApp.findApplication(applicationName)!= null)
				{
					throw new A2AUpdateException("Application " +applicationName+ " already exists in "+propertyFile);
				}
				
				propApp.addApplication(applicationName, mutualized, down, Multiple);
				log("Application ADDED "+applicationName);
			}
			
			// Change Application attributes (Mutualized, Down or Multiple)
			if(this.xmlReader.getElementNodeList(node,"changeapplication").getLength()>0)
			{
				if(propApp.findApplication(applicationName)== null)
				{
					throw new A2AUpdateException("Application " +applicationName+ " does not exist in "+propertyFile);
				}
				
				// Only attributes that are present (non-null) are changed; missing ones keep their
				// stored values.
				mutualized= this.xmlReader.getElementValue(node,"mutualized");
				if(mutualized!=null)
				{
					propApp.changeApplication(applicationName,"mutualized",mutualized);
				}
				
				down= this.xmlReader.getElementValue(node,"down");
				if(down!=null)
				{
					propApp.changeApplication(applicationName,"down",down);
				}
				Multiple= this.xmlReader.getElementValue(node,"multiple");
				if(Multiple!=null)
				{
					propApp.changeApplication(applicationName,"multiple",Multiple);
				}

				log("Application CHANGED "+applicationName);
			}
			
			
			// Delete Application
			if(this.xmlReader.getElementNodeList(node,"deleteapplication").getLength()>0)
			{
				if(propApp.findApplication(applicationName)== null)
				{
					throw new A2AUpdateException("Application " +applicationName+ " does not exist in "+propertyFile);
				}
				
				propApp.deleteApplication(applicationName);
				log("Application DELETED "+applicationName);
			}

		}
		
		/* Save application list */
		propApp.storeApplicationList();
	}
	
	/**
	 * Same load-once, store-once pattern as updateApplications, with services.properties and the
	 * config folder handed to A2AUpdateServiceObject.
	 */
	public void updateServices() throws IOException, A2AUpdateException
	{
		NodeList nodeList = this.xmlReader.getRootNodeList("Service");
		
		String serviceName = null;
		String serviceValiditySaveTime = null;
		String serviceValiditySaveTimeAck = null;
		String serviceDelayedRecipientListTry = null;
		String serviceType = null;
		String serviceSendHeader = null;
		Node node = null;
		
		
		
		String propertyFile = pathA2AHome+FS+servicePropertyFileName;
		String configPath = pathA2AHome+FS+dirConfig;
		
		// Read Service File
		A2AUpdateServiceObject propService = new A2AUpdateServiceObject(propertyFile,configPath);
		
		
		
		for(int i = 0 ; i < nodeList.getLength();i++)
		{
			node = nodeList.item(i);
			// Get serviceName
			serviceName = this.xmlReader.getElementValue(node,"servicename");
			log((i+1)+". Service ("+serviceName+")");
			
			
			// Add new service
			if(this.xmlReader.getElementNodeList(node,"addservice").getLength()>0)
			{
				serviceValiditySaveTime= this.xmlReader.getElementValue(node,"duree_stockage_envois");
				serviceValiditySaveTimeAck= this.xmlReader.getElementValue(node,"duree_stockage_recus");
				serviceDelayedRecipientListTry= this.xmlReader.getElementValue(node,"delai_retour");
				serviceType= this.xmlReader.getElementValue(node,"type");
				serviceSendHeader= this.xmlReader.getElementValue(node,"sendHeader");
				
				if(propService.findService(serviceName)!= null)
				{
					throw new A2AUpdateException("Service " +serviceName+ " already exists in "+propertyFile);
				}
				
				propService.addServiceEntry(serviceName, serviceValiditySaveTime, serviceValiditySaveTimeAck,serviceDelayedRecipientListTry,serviceType,serviceSendHeader);

				log("Service ADDED "+serviceName);
				
			}
			
			// Change Service attributes
			if(this.xmlReader.getElementNodeList(node,"changeservice").getLength()>0)
			{
				
				// Unlike changeapplication, all five values are passed on without a null check, so
				// how an absent element is treated is left to changeService.
				serviceValiditySaveTime= this.xmlReader.getElementValue(node,"duree_stockage_envois");
				serviceValiditySaveTimeAck= this.xmlReader.getElementValue(node,"duree_stockage_recus");
				serviceDelayedRecipientListTry= this.xmlReader.getElementValue(node,"delai_retour");
				serviceType= this.xmlReader.getElementValue(node,"type");
				serviceSendHeader= this.xmlReader.getElementValue(node,"sendHeader");

				if(propService.findService(serviceName)== null)
				{
					throw new A2AUpdateException("Service " +serviceName+ " does not exist in "+propertyFile);
				}
				
				propService.changeService(serviceName, serviceValiditySaveTime, serviceValiditySaveTimeAck,serviceDelayedRecipientListTry,serviceType,serviceSendHeader);
				
				log("Service CHANGED "+serviceName);
			}
			
			
			// Delete Service
			if(this.xmlReader.getElementNodeList(node,"deleteservice").getLength()>0)
			{
				if(propService.findService(serviceName)== null)
				{
					throw new A2AUpdateException("Service " +serviceName+ " does not exist in "+propertyFile);
				}
				
				propService.deleteService(serviceName);
				log("Service DELETED "+serviceName);
			}

		}
		
		/* Save Service list */
		propService.storeServiceList();
	}

	/**
	 * Only the first Update element is used; its updatedata becomes update\A2AUpdate.jar under
	 * home. The A2AUpdateUtils.saveFile call on the A2A jar runs whether or not an Update element
	 * exists.
	 */
	public void updateA2AUpdate() throws IOException, A2AUpdateException
	{
		NodeList nodeList = this.xmlReader.getRootNodeList("Update");
		String updateData = null;
		String fileLocation = pathA2AHome+dirMaj;
		String fileName = nameA2AUpdateJar;
		String filePath = pathA2AHome+dirMaj+FS+nameA2AUpdateJar;
		boolean textFile = false;
		Node node = null;
		A2AUpdateFileObject fileObj=null;
		
		/* save NEW A2AUpdate.jar */
		if(nodeList.getLength()>0)
		{
			node = nodeList.item(0);

			// Add A2AUpdate file
			log("Update A2A JAR");
			updateData= this.xmlReader.getElementCDATAValue(node,"updatedata");
			fileObj = new A2AUpdateFileObject(textFile, fileLocation, fileName, filePath);
			fileObj.createFile(updateData);
			
			log("File exists? "+fileObj.exists());
			log("Update SAVED "+filePath);
		}
		
		/* save version in A2A JAR*/
		A2AUpdateUtils.saveFile(pathA2AHome+FS+dirJar+FS+nameA2AJar);
	}

	
	/**
	 * Appends one complete <A2AUpdate> block per call, so after a failed update and a successful
	 * restore the buffer holds
	 * <A2AUpdate><Update><status>K0</status><comment>…</comment></Update></A2AUpdate> followed by
	 * <A2AUpdate><Restore><status>OK</status></Restore></A2AUpdate>; success writes no comment
	 * element.
	 */
	private void generateA2AResponse(String msg, boolean success, String comment)
	{
		A2AResponse.append("<"+A2AUpdateController.rootMessageID+">");
		
		A2AResponse.append("<"+msg+">");

		if(success)
		{
			A2AResponse.append("<status>");
			A2AResponse.append("OK");
			A2AResponse.append("</status>");
		} else
		{
			A2AResponse.append("<status>");
			A2AResponse.append("K0");
			A2AResponse.append("</status>");
			A2AResponse.append("<comment>");
			A2AResponse.append(comment);
			A2AResponse.append("</comment>");
		}
		
		A2AResponse.append("</"+msg+">");
		A2AResponse.append("</"+A2AUpdateController.rootMessageID+">");
		
	}
	
	/* A2A Response message is stored as string buffer into a response file.
	 * In case of exception, the complete A2A Update Process is rolled-back.
	 */
	private void saveA2AMessage() throws IOException
	{
		A2AUpdateUtils.writeStringInFile(this.pathA2AHome+FS+dirMaj+FS+"out"+FS+"update."+timeStamp, A2AResponse.toString());
	}
	
	

	/**
	 * Exits with code 1 for a missing argument, a missing home or in folder, or an empty in
	 * folder; more than one file throws instead, and in all these cases nothing is changed.
	 */
	public static void main(String[] args) throws A2AUpdateException, IOException
	{
		/* Check the A2A Home path argument */
		if(args.length==0 || args[0]==null || args[0].trim().length()==0)
		{
			System.out.println("Number of argument incorrect : 1 argument required :A2A Home path");
			System.exit(1);
		}
		
		/* Check that the A2A Home path exists */
		if(! new File(args[0]).getAbsoluteFile().exists())
		{
			System.out.println("Could not find A2AHome path : "+args[0]);
			System.exit(1);
		}
		
		/* check the number of update-file in the 'update\in' directory */
		String inDirectoryPath = args[0]+dirMaj+FS+"in";
		File inDir = new File(inDirectoryPath);
		if(inDir.listFiles()==null)
		{
			System.out.println("Could not find update directory : "+inDirectoryPath);
			System.exit(1);
		}
		// Exactly one file must be present, and whatever it is named is taken as the update XML.
		if(inDir.listFiles().length>1)
		{
			throw new A2AUpdateException("There is more than one update-File in "+inDirectoryPath+" please contact your A2A-administrator");
		}
		else if(inDir.listFiles().length==0)
		{
			System.out.println("There is no update-File to compute");
			System.exit(1);
		}
		
		String updateFilePath = inDir.listFiles()[0].getAbsolutePath();
		A2AUpdateController conUpdate=null;
		
		/* launch the update function */
		try
		{			
			conUpdate = new A2AUpdateController(args[0],updateFilePath);
			conUpdate.startUpdate();
			// The input file is deleted only after a successful update, so after a failure it
			// stays in the in folder.
			File file = new File(updateFilePath);
			file.delete();
		}catch (Exception e)
		{
			// Restore the oldversion of A2A
			conUpdate.log("Error in main : "+e);
			e.printStackTrace();
			conUpdate.generateA2AResponse(A2AUpdateController.updateMessageID, false, e.toString());
			// nothing to restore when the update failed before the old version was saved
			if (conUpdate.savePath != null)
			try
			{
				// A Restore block is added only when a snapshot existed; otherwise the buffer
				// holds just the failed Update block.
				conUpdate.restoreCurrentVersion();
				conUpdate.generateA2AResponse(A2AUpdateController.restoreMessageID, true, null);
			}catch (Exception e1)
			{
				conUpdate.log("Error in restoring the old version of A2A : "+e1);
				conUpdate.generateA2AResponse(A2AUpdateController.restoreMessageID, false, e1.toString());
				e1.printStackTrace();
			}
		}
		// Reached after success and after a handled failure, writing everything
		// generateA2AResponse appended.
		conUpdate.saveA2AMessage();
	}
}
