/*
 * Stand-in for the document-generation engine (com.ibm.rational.rpe): the folders and the logger the host application gives the engine: the product home
 * (configuration folder) and the work area (temporary files).
 */
package com.ibm.rational.rpe.common.utils;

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

	public static synchronized void setProductWorkArea(String folder) {
		productWorkArea = folder;
	}

	public static synchronized void setHostLogger(Log logger) {
		hostLogger = logger;
	}
}
