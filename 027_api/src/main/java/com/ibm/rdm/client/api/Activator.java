package com.ibm.rdm.client.api;

import java.util.logging.Logger;

/**
 * Holds the logger of the client API.
 */
public class Activator {

	/**
	 * Named after the package, so logging settings made for that package name apply here.
	 */
	public static final Logger LOGGER = Logger.getLogger("com.ibm.rdm.client.api"); //$NON-NLS-1$
}
