/*
 * Common view of a synced element: its identifiers, whether it is a package, and its parent.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

/**
 * Interface for a ReqPro element
 *
 */
public interface IElement {

	public String getId();
	
	public String getRQGUID();
	
	public String getExternalId();
	
	public boolean isPackage();
	
	public IElement getParent();
	
}
