/*
 * Provides the link-collection vocabulary, rooted in the OSLC_RM namespace but with its two link
 * properties taken from CALM and its label from Rdfs. initialiseRRMModel returns a new model per
 * call with five prefixes registered, so output written from it abbreviates URIs in all those
 * namespaces.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCLinkCollection {
	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(), XmlNamespaces.Rdf.getURL());
		PrefixMapping RDFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
		// The Dc prefix name maps to the DcTerms URL rather than to a Dc URL.
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(), XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM.getPrefix(), XmlNamespaces.OSLC_RM.getURL());
		
		rrmModel.setNsPrefixes(RDFPrefixMapping);	
		rrmModel.setNsPrefixes(RDFSPrefixMapping);	
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);		
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);

		return rrmModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();
		
	public static final String NS = XmlNamespaces.OSLC_RM.getURL();
	public static String getURI() { return NS; }
	/**
	 * These helpers read XmlNamespaces on every call, while getURI returns the stored NS.
	 */
	public static String getCALMURI() { return XmlNamespaces.CALM.getURL(); }
	public static String getDCTermsUri() { return XmlNamespaces.DcTerms.getURL();}
	
	public static final Resource NAMESPACE = m_model.createResource( NS );
	public static final Resource linkCollectionClass = m_model.createResource( getURI() + "LinkCollection");
	/**
	 * Built from getCALMURI, so these properties live in the CALM namespace even though NAMESPACE
	 * is OSLC_RM.
	 */
	public static final Property implementedBy = m_model.createProperty( getCALMURI(), "implementedBy" );
	public static final Property validatedBy = m_model.createProperty( getCALMURI(), "validatedBy" );
	public static final Property rdfsLabel = m_model.createProperty( XmlNamespaces.Rdfs.getURL(), "label" );
}
