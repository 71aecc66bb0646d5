package com.pelderio.rnet.a2a.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Class for A2A properties management
 */

class A2AProperties 
{
	// main.properties
	private Properties mainProps = null;
	// file named by clientFile in main.properties
	private Properties clientProps = null;
	// file named by serviceFile in main.properties
	private Properties servicesProps = null;
	// file named by applicationFile in main.properties
	private Properties applicationsProps = null;
	// file named by poolFile in main.properties
	private Properties poolProps = null;
	// file named by iptFile in main.properties
	private Properties iptProps = null;
	// for each service in the services file : <service>.properties
	private Hashtable<String, Properties> specPropsTable = null;

	/**
	 * Method to initialize the A2AProperties object.
	 */
	
	public A2AProperties()
			throws A2APropertyException
	{
		File file = null;
		FileInputStream fileInputStream = null;

		// Loading of the main.properties
		mainProps = new Properties();
		// The path is resolved against the working directory, and this file must exist.
		file = new File("config", "main.properties").getAbsoluteFile();
		try
		{
			fileInputStream = new FileInputStream(file);
			mainProps.load(fileInputStream);
			// The stream is closed only on success.
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file config/main.properties");
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file config/main.properties");
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file config/main.properties");
		}

		// Loading of the clientFile
		clientProps = new Properties();
		fileInputStream = null;
		file = null;
		try
		{
			// A missing key makes trim throw NullPointerException, which is reported as a missing
			// clientFile. The value is trimmed, so trailing spaces in the file are tolerated.
			file = new File(mainProps.getProperty("clientFile").trim()).getAbsoluteFile();
		} catch (NullPointerException e)
		{
			throw new A2APropertyException("Error getting property clientFile in config/main.properties");
		}
		try
		{
			fileInputStream = new FileInputStream(file);
			clientProps.load(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file : " + file.toString());
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file : " + file.toString());
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file  : " + file.toString());
		}

		// Loading of the serviceFile
		servicesProps = new Properties();
		fileInputStream = null;
		file = null;
		try
		{
			file = new File(mainProps.getProperty("serviceFile").trim()).getAbsoluteFile();
		} catch (NullPointerException e)
		{
			throw new A2APropertyException("Error getting property serviceFile in config/main.properties");
		}
		try
		{
			fileInputStream = new FileInputStream(file);
			servicesProps.load(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file : " + file.toString());
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file : " + file.toString());
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file  : " + file.toString());
		}

		// Loading of the applicationFile
		applicationsProps = new Properties();
		fileInputStream = null;
		file = null;
		try
		{
			file = new File(mainProps.getProperty("applicationFile").trim()).getAbsoluteFile();
		} catch (NullPointerException e)
		{
			throw new A2APropertyException("Error getting property applicationFile in config/main.properties");
		}
		try
		{
			fileInputStream = new FileInputStream(file);
			applicationsProps.load(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file : " + file.toString());
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file : " + file.toString());
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file  : " + file.toString());
		}

		// Loading of the poolFile
		poolProps = new Properties();
		fileInputStream = null;
		file = null;
		try
		{
			file = new File(mainProps.getProperty("poolFile").trim()).getAbsoluteFile();
		} catch (NullPointerException e)
		{
			throw new A2APropertyException("Error getting property poolFile in config/main.properties");
		}
		try
		{
			fileInputStream = new FileInputStream(file);
			poolProps.load(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file : " + file.toString());
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file : " + file.toString());
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file  : " + file.toString());
		}

		// Loading of the IptFile
		iptProps = new Properties();
		fileInputStream = null;
		file = null;
		try
		{
			file = new File(mainProps.getProperty("iptFile").trim()).getAbsoluteFile();
		} catch (NullPointerException e)
		{
			throw new A2APropertyException("Error getting property iptFile in config/main.properties");
		}
		try
		{
			fileInputStream = new FileInputStream(file);
			iptProps.load(fileInputStream);
			fileInputStream.close();
		} catch (FileNotFoundException e)
		{
			throw new A2APropertyException("Cannot find file : " + file.toString());
		} catch (SecurityException e)
		{
			throw new A2APropertyException("Cannot read file : " + file.toString());
		} catch (IOException e)
		{
			throw new A2APropertyException("IO exception accessing file  : " + file.toString());
		}
		
		// Services are numbered from service0, and at least service0 must exist.
		specPropsTable = new Hashtable<String, Properties>();
		if (servicesProps.getProperty("service0") == null)
		{
			throw new A2APropertyException("No service found in file  : " + servicesProps.toString());
		}
		loadServices();
	}

	/**
	 * Method to get application name.
	 * 
	 * @param: application index.
	 * 
	 * @return: application name.
	 */
	
	public String getApplicationName(int index)
	{
		// The key is appli<index>.name, for example appli0.name. An empty value is reported as
		// null, the same as a missing key.
		String value = applicationsProps.getProperty("appli" + index + ".name");
		if (value == null)
		{
			return (null);
		} else if (value.length() != 0)
		{
			return (value.trim());
		}
		return (null);
	}

	/**
	 * Method to get an application specific property value
	 * <p>
	 * @param application name.
	 * @param property name.
	 */
	
	public String getApplicationProperty(String application, String propName)
	{
		String value = applicationsProps.getProperty(application + "." + propName);
		if (value == null)
		{
			return (null);
		} else if (value.length() != 0)
		{
			return (value.trim());
		}
		return (null);
	}

	/**
	 * Method to get a property for a client
	 * 
	 * @param: client index.
	 * @param: property name.
	 * 
	 * @return: property value.
	 */
	
	public String getClientProp(int index, String propName)
	{
		// The key is "client" + index + "." + propName, so index 2 reads client2.<propName>. Unlike
		// getApplicationName, an empty value comes back as an empty string.
		String value = clientProps.getProperty("client" + index + "." + propName);
		if (value == null)
		{
			return (null);
		} else
		{
			return (value.trim());
		}
	}

	/**
	 * Method to get a property of the IPT properties file
	 * 
	 * @param: property name.
	 * 
	 * @return: property value.
	 */
	public String getIPTProps(String prop)
	{
		String value = iptProps.getProperty(prop);
		if (value == null)
		{
			return (null);
		} else if (value.length() != 0)
		{
			return (value.trim());
		}
		return (null);
	}

	/**
	 * Method to get a property of the main properties file
	 * 
	 * @param: property name.
	 * 
	 * @return: property value.
	 */
	
	public String getMainProp(String prop)
	{
		String value = mainProps.getProperty(prop);
		if (value == null)
		{
			return (null);
		} else
		{
			return (value.trim());
		}
	}

	/**
	 * Method to get a property of the pool properties file
	 * 
	 * @param: property name.
	 * 
	 * @return: property value.
	 */
	
	public String getPoolProp(String prop)
	{
		String value = poolProps.getProperty(prop);
		if (value == null)
		{
			return (null);
		} else if (value.length() != 0)
		{
			return (value.trim());
		}
		return (null);
	}

	/**
	 * Method to get a property of the services properties file
	 * 
	 * @param: property name.
	 * 
	 * @return: property value.
	 */
	
	public String getServiceProp(String prop)
	{
		String value = servicesProps.getProperty(prop);
		if (value == null)
		{
			return (null);
		} else
		{
			return (value.trim());
		}
	}

	/**
	 * Method to get a service specific property.
	 * 
	 * @param: serviceName.
	 * @param: property name.
	 * 
	 * @return: the service specific property.
	 */
	
	public String getSpecProp(String serviceName, String propName)
	{
		// An unknown service gives null.
		Properties p = specPropsTable.get(serviceName);
		if (p == null)
		{
			return (null);
		}
		String value = p.getProperty(propName);
		if (value == null)
		{
			return (null);
		} else
		{
			return (value.trim());
		}
	}

	/**
	 * Method to load the service specific properties.
	 */
	
	private void loadServices() throws A2APropertyException
	{
		File file = null;
		int n = 0;

		FileInputStream fileInputStream = null;
		while (true)
		{
			// Loading stops at the first missing index, so service0, service1 and service3 load
			// only the first two.
			String service = servicesProps.getProperty("service" + n);
			if (service == null)
			{
				break;
			}
			service = service.trim();
			String fileName = service + ".properties";
			Properties p = new Properties();
			fileInputStream = null;
			try
			{
				// Service files always come from config/<service>.properties, unlike the other
				// files, whose paths are set in main.properties.
				file = new File("config", fileName).getAbsoluteFile();
				fileInputStream = new FileInputStream(file);
				p.load(fileInputStream);
				fileInputStream.close();
			} catch (Exception e)
			{
				// Any failure, including a missing file, aborts the whole construction.
				throw new A2APropertyException("cannot load service in directory config for file : " + fileName);
			}
			specPropsTable.put(service, p);
			// Make sure there are in and out directories for this service
			if (mainProps.getProperty("messageStoreBaseDir") == null)
			{
				throw new A2APropertyException("Error getting property messageStoreBaseDir in config/main.properties");
			}
			String storeDirPath = mainProps.getProperty("messageStoreBaseDir").trim() + File.separator + service.trim();
			File inDir = new File(storeDirPath, A2AMessage.inDirAndExt);
			File outDir = new File(storeDirPath, A2AMessage.outDirAndExt);
			// The result of mkdirs is ignored, and directories that already exist are fine.
			inDir.mkdirs();
			outDir.mkdirs();
			n = n + 1;
		}
	}


}
