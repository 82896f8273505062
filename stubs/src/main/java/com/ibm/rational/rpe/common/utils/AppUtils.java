/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the folders and the logger the host application gives the engine: the product home
 * (configuration folder) and the work area (temporary files).
 */
package com.ibm.rational.rpe.common.utils;

import java.io.File;
import java.net.URI;

import org.apache.commons.logging.Log;

public class AppUtils {

	private static String productHome;
	private static String productWorkArea;
	private static Log hostLogger;

	private AppUtils() {
	}

	public static synchronized void setProductHome(String folder) {
		productHome = folder;
	}

	/**
	 * @return the product home, or null when none is set
	 */
	public static synchronized String getProductHome() {
		return productHome;
	}

	/**
	 * @return the engine's configuration file, config/rpeconfig.xml in the product home
	 * @throws RPEException when no product home is set
	 */
	public static synchronized URI getConfigFileURI() throws RPEException {
		if (productHome == null) {
			throw new RPEException("No product home is set: the configuration file is unknown"); //$NON-NLS-1$
		}
		return new File(new File(productHome, "config"), "rpeconfig.xml").toURI(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static synchronized void setProductWorkArea(String folder) {
		productWorkArea = folder;
	}

	public static synchronized void setHostLogger(Log logger) {
		hostLogger = logger;
	}
}
