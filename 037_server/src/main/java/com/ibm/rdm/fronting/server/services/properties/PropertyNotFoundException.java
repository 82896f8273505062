package com.ibm.rdm.fronting.server.services.properties;

/**
 * Thrown when a fronting server property is read or set under a name the configuration does not
 * have.
 */
public class PropertyNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String propertyName;

	public PropertyNotFoundException(String propertyName) {
		// The message carries the name for logs; getPropertyName returns it without parsing the
		// message.
		super("Unknown property: " + propertyName); //$NON-NLS-1$
		this.propertyName = propertyName;
	}

	public String getPropertyName() {
		return propertyName;
	}
}
