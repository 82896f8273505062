/*
 * Exposes FOAF vocabulary terms as shared constants, minted once at class load from a private
 * model that serves only as a factory; each property URI is NS followed directly by its local
 * name.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class Foaf {
	
	/**
	 * Must stay above the constants, since static fields initialise in textual order.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
	public static final String NS = XmlNamespaces.Foaf.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	public static final Property name = m_model.createProperty( getURI(), "name" );
	public static final Property nick = m_model.createProperty( getURI(), "nick" );
	public static final Property mbox = m_model.createProperty( getURI(), "mbox" );
	public static final Property img = m_model.createProperty( getURI(), "img" );
}
