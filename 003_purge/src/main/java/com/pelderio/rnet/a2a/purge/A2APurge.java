/*
 * Deletes files older than a retention period, given in days, from several directories: the A2A
 * log directory, each service's in and out message cache, purge/log, mqipt/logs and mqipt/errors.
 * main loads config/main.properties and config/log4j.properties, stopping the program if either
 * cannot be read, then sets up logging and records the run's start time in currentDateLong. It
 * then calls purge once per directory. purge lists the directory and asks getFileDate for each
 * file's date; a file is deleted when that date is older than the retention period. getFileDate
 * returns 0 for names that do not match the type's pattern, and such files are kept.
 */
package com.pelderio.rnet.a2a.purge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * 
 * 
 *	Classe de nettoyage des logs et des fichiers stock&eacute;s dans le cache A2A.
 * 
 *	Les param&egrave;tres de cette classe sont :<br>
 *	- main.properties : D'entr&eacute;es du programme, les directives pour le paramétrage log et les répertoires utilisés pour stocker les messages échangés (dont le log)<br>
 *	- services.properties : La liste des services effectuant des emprunts et des envois en MQ. Le fichier sera présent dans le répertoire precisé dans main.properties<br>
 *	- log4j.propeties : pour retrouver le répertoire des logs A2A (log4j.appender.A1.File)<br>
 *	- sous répertoire config : Ce répertoire est cherché dans le répertoire courant
 *	
 *	Le répertoire config doit contenir :<br>
 *		- main.properties		<br>
 *		- log4j.properties		<br>
 *		- XXXX.properties : Un fichier de paramétrage par service (XXXX) tel que spécifié dans services.properties<br>	
 *		- ne pas supprimer le répertoire purge dans lequel ce fichier de trace est enregistré
 *
 */

public class A2APurge {
    
    
    /**
     * Type codes select the file-name pattern and date-extraction rule in getFileDate's switch;
     * purge passes them through unchanged.
     */
    public static final int A2A_LOGS = 0;

    /**
     * The dots in "A2A.log." are unescaped, so they match any character.
     */
    private static final String	A2A_LOG_PATTERN	= "A2A.log.\\d\\d\\d\\d-\\d\\d-\\d\\d";
    /**
     * 8 is the length of "A2A.log.", so substring(8) leaves exactly the "yyyy-MM-dd" part for
     * A2A_LOG_DATE_FORMAT.
     */
    private static final int A2A_LOG_DATE_IDX=8;
    private static final SimpleDateFormat A2A_LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
  
	/**
	 * Retention defaults are kept as strings because purge parses them with Long.parseLong, the
	 * same way as the values read from properties.
	 */
	public static final String DFT_DUREE_STOCKAGE_LOG="10";
	
	public static final int A2A_CACHE_IN = 1;
	public static final int A2A_CACHE_OUT = 2;
	
	/**
	 * Matches any prefix, then 8 digits, an underscore, 9 digits, any single character and "in".
	 * This is the yyyyMMdd_HHmmssSSS stamp followed by the extension.
	 */
	private static final String A2A_CACHE_IN_PATTERN = ".*\\d\\d\\d\\d\\d\\d\\d\\d_\\d\\d\\d\\d\\d\\d\\d\\d\\d.in";
	private static final String A2A_CACHE_OUT_PATTERN = ".*\\d\\d\\d\\d\\d\\d\\d\\d_\\d\\d\\d\\d\\d\\d\\d\\d\\d.out";
    private static final SimpleDateFormat A2A_CACHE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
	
	public static final String DFT_DUREE_STOCKAGE_CACHE_IN="15";
	public static final String DFT_DUREE_STOCKAGE_CACHE_OUT="15";

	
	public static final int A2A_PURGE = 3;
	
	/**
	 * Names such as purge.log.yyyy-MM-dd; 10 is the length of "purge.log.".
	 */
	private static final String A2A_PURGE_PATTERN	= "purge.log.\\d\\d\\d\\d-\\d\\d-\\d\\d";
    private static final int A2A_PURGE_DATE_IDX=10;
    private static final SimpleDateFormat A2A_PURGE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	
  
	public static final String DFT_DUREE_STOCKAGE_LOG_PURGE= "5";	
		
		
	public static final int MQIPT_LOGS = 4;

	/**
	 * mqipt followed by a 14-digit yyyyMMddHHmmss stamp. substring(5) still ends in ".log", but
	 * SimpleDateFormat.parse(String) stops after the pattern and ignores the trailing text.
	 */
	private static final String	MQIPT_LOG_PATTERN	= "mqipt\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d\\d.log";
    private static final int MQIPT_LOG_DATE_IDX=5;
    private static final SimpleDateFormat MQIPT_LOG_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
		
	public static final int MQIPT_ERRORS = 5;

	/**
	 * FFST error files carry no parsable date in this pattern, so getFileDate uses their
	 * last-modified time.
	 */
	private static final String	MQIPT_ERR_PATTERN	= "IPT.*.FFST";
	
	
	
	/**
	 * Resolved against the process working directory, so the program must be started from the
	 * directory that contains config.
	 */
	private static final String CONFIG_DIR = "config";
	
    /**
     * Shared static state; service and specProps are overwritten on each iteration of the service
     * loop in main.
     */
    public static String service = null;
    public static Properties mainProps = null;
    public static Properties logProps = null;
    public static Properties servicesProps = null;
    public static Properties specProps = null;
    
    /**
     * Reference time for every age computation in purge. It must be set before purge runs: while
     * it is 0, the age of every dated file is negative and nothing is deleted.
     */
    protected static long currentDateLong = 0L;
    
    private static A2APurge purger = null;
    
    public static Logger log = Logger.getLogger(A2APurge.class.getName());
    


    
    
    /**
     * Returns the file's date in epoch milliseconds, or 0 when the name does not match the type's
     * pattern, the date cannot be parsed, or the type is unknown. Because purge deletes only files
     * with a date above 0, any failure here keeps the file. Dates come from the name and are
     * parsed in the default time zone, except for MQIPT_ERRORS, which use the last-modified time.
     */
    public static long getFileDate(int type,File file) {
    	long date=0;
    	
    	switch(type) {
    	case  A2A_LOGS :
    		if (Pattern.matches(A2A_LOG_PATTERN, file.getName())) {
    			try {
    				date = A2A_LOG_DATE_FORMAT.parse(file.getName().substring(A2A_LOG_DATE_IDX)).getTime();
    			}
    			catch (Exception e) {
    				date=0;
    			}    			
    		}
    		break;
    	case A2A_CACHE_IN :
    		if (Pattern.matches(A2A_CACHE_IN_PATTERN, file.getName())) {
    			try {
    				// The stamp is taken between the first and last dot, as in
    				// X.yyyyMMdd_HHmmssSSS.in. If the prefix has no dot, both indexes point at the
    				// final dot, substring throws, and the file gets date 0.
    				int fromIdx = file.getName().indexOf('.');
    				fromIdx++;
    				int toIdx = file.getName().lastIndexOf('.');
    				date = A2A_CACHE_DATE_FORMAT.parse(file.getName().substring(fromIdx, toIdx)).getTime();
    			}
    			catch (Exception e) {
    				date=0;
    			}
    			
    		}    		
    		break;
    	case A2A_CACHE_OUT :
    		if (Pattern.matches(A2A_CACHE_OUT_PATTERN, file.getName())) {
    			try {
    				int fromIdx = file.getName().indexOf('.');
    				fromIdx++;
    				int toIdx = file.getName().lastIndexOf('.');
    				date = A2A_CACHE_DATE_FORMAT.parse(file.getName().substring(fromIdx, toIdx)).getTime();

    			}
    			catch (Exception e) {
    				date=0;
    			}
    		}
    		break;
    	case A2A_PURGE	:
    		if (Pattern.matches(A2A_PURGE_PATTERN, file.getName())) {
    			try {
    				date = A2A_PURGE_DATE_FORMAT.parse(file.getName().substring(A2A_PURGE_DATE_IDX)).getTime();
    			}
    			catch (Exception e) {
    				date=0;
    			}    			
    		}
    		break;    		
    	case MQIPT_LOGS	:
    		if (Pattern.matches(MQIPT_LOG_PATTERN, file.getName())) {
    			try {
    				date = MQIPT_LOG_DATE_FORMAT.parse(file.getName().substring(MQIPT_LOG_DATE_IDX)).getTime();
    			}
    			catch (Exception e) {
    				date=0;
    			}    			
    		}
    		break;    		
    	case MQIPT_ERRORS	:
    		if (Pattern.matches(MQIPT_ERR_PATTERN, file.getName())) {
    			try {
					// lastModified returns 0 for a missing file or an I/O error, which likewise
					// leaves the file in place.
					date = file.lastModified();	
    			}
    			catch (Exception e) {
    				log.warn("Cannot determine date of file "+file.toString());
    				date=0;
    			}    			
    		}
    		break;    		
    	default :
    		date=0;
    	}
    	return date;
    }  
   
    
	

    
   /**
    * Runs each purge step in turn. Failures before logging is configured print to stdout and exit
    * with status 1. Later failures are logged and skip only the affected step or service.
    */
   public static void main (String[] args) {
	 
		try {
			mainProps = new Properties ();
			File main = new File(CONFIG_DIR,"main.properties").getAbsoluteFile();
			FileInputStream mainFile = new FileInputStream(main);
			mainProps.load(mainFile);
			mainFile.close();
		}
		catch (FileNotFoundException fnfe) {
      System.out.println("File main.properties not found "+fnfe);
			System.out.println ("Purge stopped...") ;
			System.exit(1);
		}
		catch(IOException ioe) {
			System.out.println ("Cannot reach file main.properties "+ioe);
			System.out.println ("Purge stopped...");
      System.exit(1);
		}
		
		
		try {
			logProps = new Properties ();
			// log4j.properties is read only to find the A2A appender's file path; logging for this
			// program is configured separately at the DOMConfigurator call below.
			File logFile = new File(CONFIG_DIR,"log4j.properties").getAbsoluteFile();
			FileInputStream logPropsFile = new FileInputStream(logFile);
			logProps.load(logPropsFile);
			logPropsFile.close();
		}
		catch (FileNotFoundException fnfe) {
			  System.out.println("File log4j.properties not found "+fnfe);
				System.out.println ("Purge stopped...") ;
				System.exit(1);
		}
		catch(IOException ioe) {
			System.out.println ("Cannot reach file log4j.properties "+ioe);
			System.out.println ("Purge stopped...");
		    System.exit(1);
		}
		
		
		// Configures log4j from the XML file named by log4jpurge_path in main.properties. No log
		// call is made before this point.
		DOMConfigurator.configure(new File(mainProps.getProperty("log4jpurge_path")).getAbsolutePath());
		log.info("Starting purge program ...");
		
		
		
		Date currentDate = new Date ();
		log.info("Current Date : "+currentDate.toString());
		// A single timestamp taken here serves every category, so all ages in one run are measured
		// from the same instant.
		currentDateLong = currentDate.getTime() ;
		
		
		
		// status works as a step guard: 1 runs the step and 0 skips it. It is reset to 1 before
		// the cache step.
		int status = 1;
	    purger = new A2APurge ();
	   
	    
	    
		// Purge logs backend
		String logDir = null;
		String duree_stockage_log = null;
	    
		log.info("Purge of A2A logs...");
		
		
		
        
	    String log_file = logProps.getProperty("log4j.appender.A1.File");
	    try {
			// If the A1.File key is missing, log_file is null and new File(null) throws the
			// NullPointerException caught below.
			logDir = (new File(log_file)).getParent();
		}
	    catch (NullPointerException npe) {
			log.error("Log directory not found in log4j.properties : log4j.appender.A1.File");
			log.error("Cannot purge A2A log files");
			status = 0;
		}

	    if (status != 0) {
	    	// The same duree_stockage_log key (default 10 days) is also used for the MQIPT logs
	    	// and errors further down.
	    	duree_stockage_log = mainProps.getProperty("duree_stockage_log", DFT_DUREE_STOCKAGE_LOG);
	    	
	    	log.debug("Log directory : "+logDir);
	    	log.debug("Retention (day): "+duree_stockage_log);
	    	
	    	
	    	purger.purge(A2A_LOGS,logDir,duree_stockage_log);    	
	    }
	    
	    // Purge A2A CACHE pour chaque service dans services.properties
	    status=1;

	    log.info("Purge of service cache...");
	    
        try {
        	servicesProps = new Properties ();
            File servicesConfFile = new File(mainProps.getProperty("serviceFile")).getAbsoluteFile();
            FileInputStream servicesProps_ = new FileInputStream(servicesConfFile);
            servicesProps.load(servicesProps_);
            servicesProps_.close();
        }
        catch (FileNotFoundException fnfe) {
        	log.error("File services.properties not found "+fnfe);
        	log.error("Cannot purge A2A cache");
        	status = 0;
        }
        catch (IOException ioe) {
        	log.error("Cannot reach services.properties file "+ioe);
        	log.error("Cannot purge A2A cache");
        	status = 0;
        }
        
        
        if (status != 0) {
        
          int i = 0;
          // Services are read as service0, service1, and so on, and the loop stops at the first
          // missing index. With service0, service1 and service3 defined, service3 is never purged.
          while ((service = servicesProps.getProperty("service" + i)) != null) {
            
        	try {
              specProps = new Properties ();
              File specFile = new File(CONFIG_DIR, service + ".properties").getAbsoluteFile();
                
              FileInputStream specProps_ = new FileInputStream(specFile);
              specProps.load(specProps_);
              specProps_.close();
            }
            catch (FileNotFoundException fnfe) {
        	    log.error("File "+service+".properties not found "+fnfe);
        	    log.error("Cannot purge "+service+" cache");
              // i must be advanced before continue, or the loop would retry the same service
              // forever.
              i++;
        	    continue;
            }
            catch (IOException ioe) {
            	log.error("Cannor reach File "+service+".properties "+ioe);
            	log.error("Cannot purge "+service+" cache");
            	i++;
            	continue;
            }
            
            
      	    // If the directory built here does not exist, purge fails its canRead check, logs a
      	    // warning and moves on.
      	    String cache = mainProps.getProperty("messageStoreBaseDir") + File.separator + service + File.separator + "in";
      	    // Retention is set per service, with duree_stockage_recus for in files and
      	    // duree_stockage_envois for out files, each defaulting to 15 days.
      	    String duree_stockage_recus = specProps.getProperty("duree_stockage_recus", DFT_DUREE_STOCKAGE_CACHE_IN);

      	    log.info(service+" start purge of in files...");
      	    log.debug("Log directory : "+cache);
      	    log.debug("Retention(day) : "+duree_stockage_recus);
      	    
      	    purger.purge(A2A_CACHE_IN, cache, duree_stockage_recus);

      	    
      	    cache = mainProps.getProperty("messageStoreBaseDir") + File.separator + service + File.separator + "out";	    
      	    String duree_stockage_envois = specProps.getProperty("duree_stockage_envois",DFT_DUREE_STOCKAGE_CACHE_OUT);
      	    
      	    log.info(service+" start purge of out files...");
      	    log.debug("Log directory : "+cache);
      	    log.debug("Retention(day) : "+duree_stockage_envois);
      	    
      	    purger.purge(A2A_CACHE_OUT, cache, duree_stockage_envois);
      	    
      	    i++;
          }
        }

	    // Purge A2A logs purge

	    log.info("Purge of  A2A purge logs...");
      String pathSeparator = File.separator;
      // Relative to the working directory, like CONFIG_DIR.
      String a2a_purge_logDir = "purge" + pathSeparator + "log";
	    String a2a_purge_duree_stockage_log = mainProps.getProperty("duree_stockage_log_purge", DFT_DUREE_STOCKAGE_LOG_PURGE);

	    log.debug("Log directory : "+a2a_purge_logDir);
	    log.debug("Retention (day): "+a2a_purge_duree_stockage_log);
	    
	    purger.purge(A2A_PURGE,a2a_purge_logDir,a2a_purge_duree_stockage_log);
	    
	    // Purge MQIPT logs
	    
	    log.info("Purge of  MQIPT logs...");
	    
	    String mqiptLogsDir = "mqipt"+pathSeparator+"logs";
	    String mqipt_duree_stockage_log = mainProps.getProperty("duree_stockage_log", DFT_DUREE_STOCKAGE_LOG);
	    
	    log.debug("Log directory : "+mqiptLogsDir);
	    log.debug("Retention (day): "+mqipt_duree_stockage_log);
	    
	    purger.purge(MQIPT_LOGS,mqiptLogsDir,mqipt_duree_stockage_log);
	    
	    // Purge MQIPT erreurs
	    
	    log.info("Purge of  MQIPT erors...");
	    
	    String mqiptErrorsDir = "mqipt"+pathSeparator+"errors";
	    String mqipt_duree_stockage_errors = mainProps.getProperty("duree_stockage_log", DFT_DUREE_STOCKAGE_LOG);
	    
	    log.debug("Log directory : "+mqiptErrorsDir);
	    log.debug("Retention (day): "+mqipt_duree_stockage_errors);	    
	    
	    purger.purge(MQIPT_ERRORS,mqiptErrorsDir,mqipt_duree_stockage_errors);
	    
   }
    
   /**
    * Example: "10" gives 10*24*60*60*1000 = 864,000,000 ms. parseLong returns a long, so the
    * product is computed in long. Non-numeric text throws NumberFormatException, which purge
    * catches.
    */
   private long convertDay2MilliSeconds(String day) {
	   return Long.parseLong(day)*24*60*60*1000;
   }
    
   /**
    * Does nothing when either argument is null, which happens for example when the log path has no
    * parent directory.
    */
   public void purge(int type,String pathDirectory,String day) {
	   
	   if (pathDirectory != null && day != null) {
	   
		   try {
			      
			      boolean status = false;
			      long deleteSize = 0;
			      long deleteByte = 0;
			      
			      long purgeDuration = convertDay2MilliSeconds(day);
			      
			      
			      File directory = new File(pathDirectory).getAbsoluteFile();
			      // canRead is also false for a nonexistent directory, so a missing directory ends
			      // here with this warning.
			      if ( !directory.canRead() )
			      {
			        log.warn( "Cannot read directory " + directory.toString() );
			        return;
			      }
			      if (directory.exists()) {
			    	  
			        // listFiles returns null on an I/O error; the loop condition then runs no
			        // iterations.
			        File[] allFiles = directory.listFiles();
			        for (int i = 0; allFiles != null && i < allFiles.length; i++) {
			        	
			        	long fileDate = getFileDate(type,allFiles[i]);
			        	if (fileDate > 0)
		        		{
			        		// Deletion needs a strictly greater age. With a 10-day retention, a
			        		// daily log stamped at midnight 11 days before currentDateLong has an
			        		// age of 950,400,000 ms, which exceeds 864,000,000, so it is deleted.
			        		if (purgeDuration < currentDateLong - fileDate) {
			        			 // The size is read before deleting, because length returns 0 once
			        			 // the file is gone.
			        			 deleteByte = allFiles[i].length();
			        			 status = allFiles[i].delete();
			        			 if (!status) {
			        				 log.error("Cannot remove file "+ allFiles[i]);
			        				 continue;
			        			 }
			        			 else {
			        				 // deleteSize counts only files that were actually removed.
			        				 deleteSize += deleteByte;
			        				 log.debug(allFiles[i].getName()+" removed "+deleteByte+" octets");
			        			 }
			        		}
		        		}  
			        }
			        log.info("Purge "+pathDirectory+" finished "+deleteSize +" octets");
			      }
			      else {
			    	  log.warn("Directory doesn't exist");
			      }  
			    }
	          catch (Exception e) {
	              // Reached on a non-numeric retention value or any runtime error while listing or
	              // deleting; that directory is abandoned and main continues with the next step.
	              log.error("Purge "+pathDirectory+" is impossible");
	            }
	          
	   }		   
   }
   
  }
