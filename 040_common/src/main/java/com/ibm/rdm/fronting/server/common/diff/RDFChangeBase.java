/*
 * Abstract base that stores the resource and property URIs for a change. Subclasses must supply
 * their own toString, because it is redeclared abstract here.
 */
package com.ibm.rdm.fronting.server.common.diff;

public abstract class RDFChangeBase implements IRDFChange {
	private String resourceUri;
	private String propertyUri;
	
	protected RDFChangeBase(String resourceUri, String propertyUri) {
		this.resourceUri = resourceUri;
		this.propertyUri = propertyUri;
	}
	
	@Override
	public String getResourceUri(){
		return resourceUri;
	}
	
	@Override
	public String getPropertyUri(){
		return propertyUri;
	}
	
	@Override
	abstract public String toString();
}
