/*
 * Provides link-related RDF classes and properties in the RRMBase namespace, minted once on a
 * static model that never holds statements. initialiseRRMModel is separate from them: each call
 * returns a new, empty model with the RRMBase and RDFS prefixes bound, so every caller fills its
 * own model and uses the static terms as its predicates and types.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCLink 
{
	
	public static Model initialiseRRMModel()
	{
		Model rrmModel = ModelFactory.createDefaultModel(); 
		PrefixMapping RRMBasePrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(),XmlNamespaces.RRMBase.getURL());
		PrefixMapping RDFSPrefix = rrmModel.setNsPrefix(XmlNamespaces.Rdfs.getPrefix(), XmlNamespaces.Rdfs.getURL());
		rrmModel.setNsPrefixes(RRMBasePrefixMapping);
		rrmModel.setNsPrefixes(RDFSPrefix);
		
		return rrmModel;
	}
	
	private static Model m_model = ModelFactory.createDefaultModel();

	public static final String NS = XmlNamespaces.RRMBase.getURL();
	
	public static String getURI() {
		return NS;
	}

	public final static Resource NAMESPACE = m_model.createResource(NS);
	
	public static final Resource linksClass = m_model
			.createResource(getURI() + "Links");
	
	/**
	 * The local name is capitalised, so this property's URI ends in Link and is a different term
	 * from any lowercase link.
	 */
	public static final Property link = m_model.createProperty(getURI(),
			"Link");
	
	public static final Property hasLinkType = m_model.createProperty(getURI(),
	"hasLinkType");
	
	public static final Property linkSource = m_model.createProperty(getURI(),
	"linkSource");
	
	public static final Property linkTarget = m_model.createProperty(getURI(),
	"linkTarget");
	
	public static final Resource friendStatusClass = m_model
		.createResource(getURI() + "FriendStatus");
	
	public static final Property friend = m_model.createProperty(getURI(),
	"friend");
	
	public static final Property responseCode = m_model.createProperty(getURI(),
	"responseCode");	
	
}
