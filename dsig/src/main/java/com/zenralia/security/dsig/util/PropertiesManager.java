/*
 * Reads string values from properties resources on the classpath. The one-argument lookup loads
 * config.properties once into a shared static cache under the class lock and reuses it. The
 * two-argument lookup reloads the named resource on every call and returns null when the resource
 * is missing or reading it raises an IOException.
 */
package com.zenralia.security.dsig.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Gestor de propiedades de aplicación.
 * 
 */
public class PropertiesManager {
	public static final String CONFIG_PROPERTIES_FILE_NAME = "config.properties";
	/**
	 * Lazily filled cache shared by all one-argument calls, guarded by the synchronized method.
	 */
	private static Properties configProperties = null;

	public synchronized static String getProperty(String propertyName)
			throws Exception {
		String retValue = null;
		// A null name returns null without loading anything.
		if (propertyName != null) {
			if (configProperties == null) {
				InputStream configStream = PropertiesManager.class
						.getClassLoader().getResourceAsStream(
								CONFIG_PROPERTIES_FILE_NAME);
				if (configStream == null) {
					// The cache stays null, so every later call searches again and throws again.
					throw new Exception("Unable to find the configuration file.");
				} else {
					configProperties = new Properties();
				 	// load configuration file
					try {
						configProperties.load(configStream);
					} finally {
						configStream.close();
					}
				}
			}
			if (configProperties != null) {
				retValue = configProperties.getProperty(propertyName);
			}
		}
		return retValue;
	}
	
	public static String getProperty(String propertyFileName, String propertyName) {
		String retValue = null;
		if (propertyFileName != null && propertyName != null) {
			Properties prop = new Properties();
			try {
				InputStream propertyStream = PropertiesManager.class.getClassLoader().getResourceAsStream(propertyFileName);
				// missing resource: no value
				if (propertyStream == null) {
					return null;
				}
				try {
					prop.load(propertyStream);
				} finally {
					propertyStream.close();
				}
				// An absent key also gives null, indistinguishable from a missing file.
				retValue = prop.getProperty(propertyName);
			} catch (IOException ex) {
			    ex.printStackTrace();
			    System.err.println(ex.getMessage());
			}
		}
		return retValue;
	}

}
