/*
 * A runtime exception that carries the class of the internal service that could not be resolved.
 * getMessage builds the text on each call by binding that class name into a localized message
 * template.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.ServerMessages;

import org.eclipse.osgi.util.NLS;

/**
 * This exception is thrown when an internal RRS service request could not be
 * resolved.
 */
public class RRSInternalServiceNotFoundException extends RuntimeException {

	private final static long serialVersionUID = 1L;
	
	private final Class requiredServiceClass;
	
	RRSInternalServiceNotFoundException(Class requiredService) {
		this.requiredServiceClass = requiredService;
	}
	
	public Class getRequiredService() {
		return this.requiredServiceClass;
	}
	
	@Override
	public String getMessage() {
		return NLS.bind(ServerMessages.Internal_Service_Provider_Service_Not_Found, 
								new String[] { requiredServiceClass.getName() });
	}
}
