/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): one property of a service
 * described in a discovery document.
 */
package com.ibm.team.jfs.app.discovery;

public interface IServiceResourceProperty {

	/** The URI the property points at, or null when its value is a literal. */
	String getResourceURI();

	/** The value when it is a literal (its lexical form), otherwise null. */
	String getLiteral();
}
