/*
 * Names the RDF syntax namespace and its element and attribute local names; the readers below use
 * NAMESPACE_URI and ATTR_RESOURCE to read rdf:resource attributes.
 */
package com.ibm.rdm.fronting.server.common.xml.constants;

public interface RDF {
	
	public final static String NAMESPACE = "rdf";
	public final static String NAMESPACE_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	
	public final static String RDF = "RDF";
	public final static String DESCRIPTION = "Description";
	public final static String ATTR_ABOUT = "about";
	public final static String ATTR_RESOURCE = "resource";
}
