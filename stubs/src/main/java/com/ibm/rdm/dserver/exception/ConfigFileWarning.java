/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 */
package com.ibm.rdm.dserver.exception;

/** A setting of the D-Server configuration file that is corrected and only warned about. */
public class ConfigFileWarning extends ConfigFileException {

	public ConfigFileWarning(String message) {
		super(message);
	}
}
