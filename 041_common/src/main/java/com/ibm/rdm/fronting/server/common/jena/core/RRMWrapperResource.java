/*
 * Declares the RRS30-namespace properties that describe a wrapped resource's URI, revision URI and
 * MIME type; they are built on the inherited m_model, and NS carries the same URL as RRS30.NS, so
 * these terms share that namespace.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMWrapperResource extends RRMModel {
	public static final String NS = XmlNamespaces.RRS30.getURL();
	public static String getURI() {
		return NS;
	}
	
	public static final Resource NAMESPACE	= m_model.createResource( NS );
	
	public static final Property wrappedResourceURI		 	= m_model.createProperty( getURI(), "wrappedResourceURI" );
	public static final Property wrappedResourceRevisionURI	= m_model.createProperty( getURI(), "wrappedResourceRevisionURI" );
	public static final Property wrappedResourceMimeType	= m_model.createProperty( getURI(), "wrappedResourceMimeType" );
 
	

	
}
