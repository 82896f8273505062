/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): how a URL reported for a server
 * rename relates to the application: it is affected by the rename, additionally known to it, or a
 * potential candidate for a URL alias.
 */
package com.ibm.team.jfs.app.util.renameurlprovider;

public enum URLCategory {
	AFFECTED("affectedURL"), //$NON-NLS-1$
	ADDITIONAL("additionalURL"), //$NON-NLS-1$
	POTENTIAL("potentialURL"); //$NON-NLS-1$

	private final String propertyName;

	private URLCategory(String propertyName) {
		this.propertyName = propertyName;
	}

	/** The name of the RDF property listing URLs of this category. */
	public String getPropertyName() {
		return propertyName;
	}
}
