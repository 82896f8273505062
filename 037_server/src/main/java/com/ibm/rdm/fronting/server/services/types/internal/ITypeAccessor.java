package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

import org.apache.http.Header;

/**
 * An internal only API to support struct attributes.
 */
public interface ITypeAccessor {
	
	/**
	 * Gets the resource stored on the accessor.
	 * @return Resource stored on the accessor
	 */
	public Resource getResource();
	
	/**
	 * Gets the mapping for the revision of the resource.
	 * @return mapping for the revision of the resource
	 */
	public IRRSResourceMapping getRevisionedResourceMapping();
	
	/**
	 * Gets the HTTP headers associated with the accessed type resource.
	 */
	public Header[] getHeaders();
}
