package com.pelderio.rnet.a2a.install;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * CLass to inject certificate. The certificate password is replaced by a random string,
 * which is then stored in a file.
 */
public class A2ACertInjector {

	
  /**
   * Main method. 
   * @param args Arguments are: the certificate filename to use, the password used to unlock the certificate
   */
  public static void main(String[] args) {

    // Check number of arguments
  	if (args.length != 2) {
  		// Exit code 1 marks usage, file or storage errors. Code 2 is used only when the
  		// certificate password change fails.
  		System.out.println("Number of arguments incorrect : 2 arguments required");
  		System.exit(1);
  	}
    
    // Retrieve arguments
  	String p12Filename = args[0];
    String oldPassword = args[1];
    
  	// check that filename exists
  	File file = new File(p12Filename);
    if (!file.exists()) {
      System.out.println("Cannot find certificate file : " + p12Filename);
      System.exit(1);
    }
    
    // Load main.properties file
    Properties props = null;
    try {
    	props = new Properties();
      // Get main.properties file
    	File f = new File("config", "main.properties").getAbsoluteFile();
      // Both property files are resolved against the working directory, so the tool must be
      // started from the directory that holds config and install\config.
      if (!f.exists()) {
        System.out.println("File main.properties not found");
        System.exit(1);
      }
      // Load props
    	FileInputStream in = new FileInputStream(f);
    	props.load(in);
    	in.close();
    }
    catch (Exception e1) {
      System.out.println("Cannot access main.properties");
      System.exit(1);
    }
    
    // Load a2aInstall.properties file
    Properties a2aProps = null;
    try {
    	a2aProps = new Properties();
      // Get a2aInstall.properties file
    	File f = new File("install" + File.separator + "config", "a2ainstall.properties").getAbsoluteFile();
      if (!f.exists()) {
        System.out.println("File a2ainstall.properties not found");
        System.exit(1);
      }
      // Load props
    	FileInputStream in = new FileInputStream(f);
    	a2aProps.load(in);
    	in.close();
    }
    catch (Exception e1) {
      System.out.println("Cannot access a2ainstall.properties");
      System.exit(1);
    }
    
    // Generate a random password
    String newPassword = A2ACertificateManager.generateRandomString();
    // Store certificate in keystore with the new password
    String keystorePath = props.getProperty("keystore.path");
    try {
    	// The keystore is updated first, and the random password is written to the pwd file only
    	// after this succeeds.
    	A2ACertificateManager.changeCertificatePassword(p12Filename, keystorePath, oldPassword, newPassword);
    } catch (Exception e) {
      // Password change failed, most likely a wrong certificate password
      System.out.println("Error changing certificate password : Check certificate password");
      System.out.println("Error :" + e.toString());
      System.exit(2);
    }
    
    // Store password in pwd file
    try {
      // The pwd file location comes from a2ainstall.properties, while the keystore path comes from
      // main.properties.
      A2ACertificateManager.storePassword(newPassword, a2aProps.getProperty("a2a.pwdFile"));
    } catch (Exception e) {
      System.out.println("Error storing password");
      System.out.println("Error :" + e.toString());
      System.exit(1);
    }
  }
}
