/*
 * Defines requirement and collection terms for OSLC_RM output, mixing three namespaces: classes
 * and rmLinks in OSLC_RM, the collection properties in CALM, and title, creator, dates and
 * description in DcTerms. initialiseRRMModel hands each caller a new model with the Rdf, Dc, CALM
 * and OSLC_RM prefixes set; the constants come from a private model created once at class load.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCLinks {
	
	/**
	 * These strings equal the local names given to the CALM properties below; changing one without
	 * the other breaks that match.
	 */
	public static final String VALIDATED_BY_COLLECTION = "validatedByCollection";
	public static final String IMPLEMENTED_BY_COLLECTION = "implementedByCollection";

	// Initialize the model with prefix mappings - is this the best place?
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RDFPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Rdf.getPrefix(), XmlNamespaces.Rdf.getURL());
		// The Dc prefix name is bound to the DcTerms URL, which is where every dcterms property
		// below lives.
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), XmlNamespaces.DcTerms.getURL());
		PrefixMapping CALMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.CALM.getPrefix(), XmlNamespaces.CALM.getURL());
		PrefixMapping RMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.OSLC_RM.getPrefix(), XmlNamespaces.OSLC_RM.getURL());
		
		rrmModel.setNsPrefixes(RDFPrefixMapping);	
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);		
		rrmModel.setNsPrefixes(CALMPrefixMapping);
		rrmModel.setNsPrefixes(RMPrefixMapping);
		
		return rrmModel;
	}
	
	/**
	 * Declared above NS and every constant because static fields initialise in textual order;
	 * moved lower, it would still be null when createResource runs.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
		
	public static final String NS = XmlNamespaces.OSLC_RM.getURL();
	public static String getURI() { return NS; }
	public static String getCALMURI() { return XmlNamespaces.CALM.getURL(); }
	public static String getDCTermsUri() { return XmlNamespaces.DcTerms.getURL();}
		
	public static final Resource NAMESPACE = m_model.createResource( NS );
	public static final Resource requirementClass = m_model.createResource( getURI() + "Requirement");
	public static final Resource requirementCollectionClass = m_model.createResource( getURI() + "RequirementCollection");
	
	public static final Property implementedByCollection = m_model.createProperty( getCALMURI(), "implementedByCollection" );
	public static final Property validatedByCollection = m_model.createProperty( getCALMURI(), "validatedByCollection" );
	
	public static final Property dctermsTitle = m_model.createProperty(getDCTermsUri(), "title");
	public static final Property dctermsCreator = m_model.createProperty(getDCTermsUri(), "creator");
	public static final Property dctermsModified = m_model.createProperty(getDCTermsUri(), "modified");
	public static final Property dctermsCreated = m_model.createProperty(getDCTermsUri(), "created");
	public static final Property dctermsDescription = m_model.createProperty(getDCTermsUri(), "description");
	
	public static final Property rmLinks = m_model.createProperty( getURI(), "links" );

	/**
	 * These live in the Rdf namespace under the literal local names liWORKAROUND and
	 * typeWORKAROUND, so they are distinct URIs from rdf:li and rdf:type.
	 */
	public static final Property rdfLiWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "liWORKAROUND");
	public static final Property rdfTypeWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "typeWORKAROUND");		
	
}
