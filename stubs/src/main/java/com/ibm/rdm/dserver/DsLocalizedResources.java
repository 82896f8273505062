/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Key/value settings read from a properties stream (the D-Server configuration file) or from a
 * resource bundle of that name.
 */
package com.ibm.rdm.dserver;

import java.io.IOException;
import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class DsLocalizedResources {

	private final Properties properties;
	private final ResourceBundle bundle;

	public DsLocalizedResources(InputStream in) throws IOException {
		properties = new Properties();
		properties.load(in);
		bundle = null;
	}

	/** Throws MissingResourceException when no bundle of that name exists. */
	public DsLocalizedResources(String bundleName) {
		properties = null;
		bundle = ResourceBundle.getBundle(bundleName);
	}

	/** The value of the key, or null when the key is not there. */
	public String getResourceString(String key) {
		if (properties != null)
			return properties.getProperty(key);
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
