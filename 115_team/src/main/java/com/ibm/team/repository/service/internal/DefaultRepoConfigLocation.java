package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.config.IDefaultConfigurationLocation;

import java.net.MalformedURLException;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * The default location of the server configuration properties: the URL named by the system
 * property "com.ibm.team.server.configURL" when it is set, else the teamserver.properties file of
 * this bundle.
 */
class DefaultRepoConfigLocation implements IDefaultConfigurationLocation {

	static final String CONFIG_URL_PROPERTY = "com.ibm.team.server.configURL"; //$NON-NLS-1$
	static final String DEFAULT_CONFIG_FILE = "teamserver.properties"; //$NON-NLS-1$

	public URL getLocation() {
		String configured = System.getProperty(CONFIG_URL_PROPERTY);
		// An empty value counts as unset and falls back to the bundle file.
		if (configured != null && configured.length() > 0) {
			try {
				return new URL(configured);
			} catch (MalformedURLException e) {
				// A malformed value fails instead of falling back to the bundle file.
				throw new IllegalStateException("The property " + CONFIG_URL_PROPERTY + " is no URL: " + configured, e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		Bundle bundle = FrameworkUtil.getBundle(DefaultRepoConfigLocation.class);
		// This is null outside OSGi, or when the bundle has no such entry.
		return bundle == null ? null : bundle.getEntry(DEFAULT_CONFIG_FILE);
	}
}
