/*
 * Holds the RRMBase namespace with its link class and href property, and builds a new model that
 * has only the RRMBase prefix registered.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMBase {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMLoggingModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		
		return rrmModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();
	
	public static final String NS = XmlNamespaces.RRMBase.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	/**
	 * The local name is lower-case link, so this URI differs from OSLCLink.linkClass, which
	 * appends Link to the same namespace.
	 */
	public static final Resource linkClass = m_model.createResource( getURI() + "link");
	public static final Property href = m_model.createProperty( getURI(), "href" );

}
