/*
 * Vocabulary constants for the public RM 1.0 namespace plus a model factory and a writer helper.
 * initialiseRRMModel gives a fresh model with the public RM and DcTerms prefixes, and getWriter
 * picks abbreviated RDF/XML. Folder and contained-resource terms are created once at class load
 * from a private, statement-free model.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.ReificationStyle;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * Vocabulary Definitions for the public RM 1.0 namespace
 */
public class RmPublicV10 {
	
	public static Model initialiseRRMModel() {
		// The flags match Jena's ReificationStyle.Convenient: reification triples are intercepted
		// and kept out of ordinary statement listings.
		ReificationStyle style = new ReificationStyle(true, true);
		Model model	= ModelFactory.createDefaultModel( style );
		model.setNsPrefix( XmlNamespaces.Public_RM_10.getPrefix(),	XmlNamespaces.Public_RM_10.getURL() );
		model.setNsPrefix( XmlNamespaces.DcTerms.getPrefix(),		XmlNamespaces.DcTerms.getURL() );
		return model;			
	}
	
	public static RDFWriter getWriter( Model m ) {
		// Same format name as RRS30.RDF_XML_ABBREV.
		return m.getWriter(	"RDF/XML-ABBREV" );
	}

	private static Model m_model = ModelFactory.createDefaultModel();
	
	/**
	 * Declared before NAMESPACE and the terms so getURI() is not null while they initialise.
	 */
	public static final String NS = XmlNamespaces.Public_RM_10.getURL();
	public static String getURI() {
		return NS;
	}

	public static final Resource NAMESPACE			= m_model.createResource( NS );

	public static final Resource FolderClass 		= m_model.createResource( getURI()+"Folder" );		
	public static final Resource ContainedResourcesClass 		= m_model.createResource( getURI()+"ContainedResources" );		

	public static final Property subFolder	= 			m_model.createProperty( getURI(), "subFolder" );
	/**
	 * The local name is all lower case, "subfolders", so it differs from subFolder by more than a
	 * trailing s.
	 */
	public static final Property subFolders	= 			m_model.createProperty( getURI(), "subfolders" );
	public static final Property containedResources	= 	m_model.createProperty( getURI(), "containedResources" );
	public static final Property containedResource	= 	m_model.createProperty( getURI(), "containedResource" );
	public static final Property wrappedResource    =   m_model.createProperty( getURI(), "wrappedResource" );
	public static final Property wrappedResourceRevision    =   m_model.createProperty( getURI(), "wrappedResourceRevision" );
    public static final Property wrappedResourceContentType =   m_model.createProperty( getURI(), "wrappedResourceContentType" );
    
}
