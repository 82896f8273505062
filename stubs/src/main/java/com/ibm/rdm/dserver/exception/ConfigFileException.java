/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 */
package com.ibm.rdm.dserver.exception;

/** A setting of the D-Server configuration file that stops start-up. */
public class ConfigFileException extends DsException {

	public ConfigFileException(String message) {
		super(message);
	}
}
