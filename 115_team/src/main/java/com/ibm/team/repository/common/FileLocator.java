package com.ibm.team.repository.common;

import java.net.URL;

import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Finds a file shipped with a bundle (plug-in). Inside an OSGi framework the bundle is looked up
 * by its symbolic name; when the server runs on a plain class path, the bundles' files lie on the
 * class path and the file is looked up there.
 */
public class FileLocator {

	/**
	 * Only the static find is used; no instances are made.
	 */
	private FileLocator() {
	}

	/**
	 * @param bundleSymbolicName the bundle holding the file, e.g. "com.ibm.rdm.fronting.server.rrs.publish"
	 * @param path the file's path in the bundle, e.g. "config/rpeconfig.xml"
	 * @return the file's URL, or null when there is no such file
	 */
	public static URL find(String bundleSymbolicName, IPath path) {
		// Null when this class was not loaded by an OSGi bundle, which selects the class path
		// lookup below.
		Bundle self = FrameworkUtil.getBundle(FileLocator.class);
		BundleContext bundleContext = self == null ? null : self.getBundleContext();
		if (bundleContext != null) {
			for (Bundle bundle : bundleContext.getBundles()) {
				if (bundleSymbolicName.equals(bundle.getSymbolicName())) {
					return org.eclipse.core.runtime.FileLocator.find(bundle, path, null);
				}
			}
			// Inside OSGi, an unknown bundle gives null; the class path is not tried as a
			// fallback.
			return null;
		}
		ClassLoader loader = FileLocator.class.getClassLoader();
		// Class loader resource names take no leading slash, hence makeRelative; the bundle name
		// plays no part here.
		return loader.getResource(path.makeRelative().toString());
	}
}
