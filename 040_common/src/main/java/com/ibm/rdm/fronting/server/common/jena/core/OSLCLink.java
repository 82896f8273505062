/*
 * Defines link vocabulary terms in the RRMBase namespace and builds models carrying RRMBase and
 * Rdfs prefixes for serialising link data. The constants are minted once at load time from a
 * private model that holds no statements.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCLink {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		// Each call creates a separate model, so prefixes set here never leak between callers.
		PrefixMapping RRMBasePrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping RDFSPrefix = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
		
		rrmModel.setNsPrefixes(RRMBasePrefixMapping);	
		rrmModel.setNsPrefixes(RDFSPrefix);
		
		return rrmModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();
	
	public static final String NS = XmlNamespaces.RRMBase.getURL();
	public static String getURI() { return NS; }
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	public static final Resource linksClass = m_model.createResource( getURI() + "Links");
	/**
	 * This class and the link property below both resolve to NS followed by Link, one URI used in
	 * two roles; RRMBase.linkClass in the same namespace uses lower-case link instead.
	 */
	public static final Resource linkClass = m_model.createResource( getURI() + "Link");
	public static final Property link = m_model.createProperty( getURI(), "Link" );
	public static final Property hasLinkType = m_model.createProperty( getURI(), "hasLinkType" );
	public static final Property linkSource = m_model.createProperty( getURI(), "linkSource" );
	public static final Property linkTarget = m_model.createProperty( getURI(), "linkTarget" );
	
}
