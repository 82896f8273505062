/*
 * Read-only view of a synced element's identifiers, package flag and parent.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

public interface IRqElement {

	public String getId();

	public String getRQGUID();

	public String getExternalId();

	public boolean isPackage();
	
	public IRqElement getParent();
}
