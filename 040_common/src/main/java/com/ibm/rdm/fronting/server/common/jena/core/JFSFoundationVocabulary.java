/*
 * Exposes the Jfs namespace and its etag property as constants, created once at class load from a
 * private factory model.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class JFSFoundationVocabulary {
	
	private static Model m_model = ModelFactory.createDefaultModel();
	
	public static final String NS = XmlNamespaces.Jfs.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	/**
	 * Yields NS immediately followed by etag, with no separator added.
	 */
	public static final Property etag = m_model.createProperty( getURI(), "etag" );
}
