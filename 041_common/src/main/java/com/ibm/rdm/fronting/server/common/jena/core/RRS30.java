/*
 * Vocabulary constants and helpers for the RRS30 namespace. createModel gives a fresh model with
 * the rrs30 and dc prefixes bound, getWriter hands back an abbreviated RDF/XML writer, and
 * getAbbreviatedXml serialises a model to a string in the same format. The class, link, view,
 * template and link-end terms are created once, at class load, from a private model that serves
 * only as their factory. Static fields initialise top to bottom, so the model and NS are set
 * before any constant that reads them.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Vocabulary Definitions for the RRS30 namespace
 */
public class RRS30 { 
	
	/**
	 * Format names Jena's model writers accept; the abbreviated form nests resources and uses
	 * attribute shortcuts.
	 */
	public static final String RDF_XML_ABBREV	= "RDF/XML-ABBREV";
	public static final String RDF_XML			= "RDF/XML";
	public static final String EMPTY_BASE_URL	= "";
	
	
	/**
	 * Return new basic rrs30 Model
	 * 
	 * @return Model
	 */
	public static Model createModel() {
		// Each call builds a new model, so prefixes set here never leak into the shared vocabulary
		// model below.
		Model model = ModelFactory.createDefaultModel();
		PrefixMapping rrmPrefixMapping = model.setNsPrefix(	XmlNamespaces.RRS30.getPrefix(), 	XmlNamespaces.RRS30.getURL() );
		PrefixMapping dcPrefixMapping = model.setNsPrefix(	XmlNamespaces.Dc.getPrefix(),		XmlNamespaces.DcTerms.getURL() );
		model.setNsPrefixes( rrmPrefixMapping );
		model.setNsPrefixes( dcPrefixMapping );
		return model;			
	}

	/**
	 * Return Model writer.
	 * 
	 * @param model
	 * @return RDFWriter
	 */
	public static RDFWriter getWriter( Model model ) {
		// The caller can set writer properties on the returned writer before it writes.
		return model.getWriter(RDF_XML_ABBREV);
	}

	/**
	 * Get Abbreviated Rrm XML as String from specified Model and baseURL.
	 * 
	 * @param model
	 * @param baseURL
	 * @return Rrm XML
	 * @throws UnsupportedEncodingException
	 */
	public static String getAbbreviatedXml( Model model, String baseURL ) throws UnsupportedEncodingException {
		// Jena writes RDF/XML to an OutputStream as UTF-8, so the buffer is decoded with the same
		// charset; the checked exception comes only from that String constructor.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		model.write(out, RDF_XML_ABBREV, baseURL );		
		return new String( out.toByteArray() , CharSet.Utf8.toString() );
	}


	
	/**
	 * Only used to mint resources and properties; createResource and createProperty add no
	 * statements, so the model stays empty.
	 */
	private static Model model = ModelFactory.createDefaultModel();
	/**
	 * Must stay above NAMESPACE and every constant that calls getURI(), or they would read NS
	 * while it is still null during class initialisation.
	 */
	public static final String NS = XmlNamespaces.RRS30.getURL();
	public static String getURI() {
		return NS;
	}
	
	/**
	 * Joining the namespace and local name with + gives the same URI as the two-argument
	 * createProperty used for the properties.
	 */
	public static final Resource NAMESPACE	= model.createResource( NS );

	// RRM Classes	
	// <rdfs:Class rdf:ID="Link"/>
    public static final Resource linkClass  = model.createResource( getURI()+"Link" );
    
	// <rdfs:Class rdf:ID="LinkEndConstraint"/>
    public static final Resource linkEndConstraintClass  = model.createResource( getURI()+"LinkEndConstraint" );
    
	// <rdfs:Class rdf:ID="View"/>
    public static final Resource viewClass  = model.createResource( getURI()+"View" );

	// <rdfs:Class rdf:ID="ArtifactTemplateGraph"/>
    public static final Resource ArtifactTemplateGraphClass  = model.createResource( getURI()+"ArtifactTemplateGraph" );

	// <rdfs:Class rdf:ID="ArtifactTemplate"/>
    public static final Resource ArtifactTemplateClass  = model.createResource( getURI()+"ArtifactTemplate" );

	// <rdfs:Class rdf:ID="OutLinkTemplate"/>
    public static final Resource OutLinkTemplateClass  = model.createResource( getURI()+"OutLinkTemplate" );
    
    
    // RRM Properties
	public static final Property hasAttrVal 				= model.createProperty( getURI(), "hasAttrVal" );
	/**
	 * Attribute-definition and attribute-value terms; the link-end variants below pair with them
	 * for the ends of a link.
	 */
	public static final Property hasAttrDef 				= model.createProperty( getURI(), "hasAttrDef" );
	public static final Property allowedSubjectFormat 		= model.createProperty( getURI(), "allowedSubjectFormat" );
	public static final Property allowedObjectFormat 		= model.createProperty( getURI(), "allowedObjectFormat" );
	public static final Property typeConstraint 			= model.createProperty( getURI(), "typeConstraint" );
    
	public static final Property linkEnd                    = model.createProperty( getURI(), "linkEnd" );
	public static final Property linkEndAttrDef             = model.createProperty( getURI(), "linkEndAttrDef" );
	public static final Property linkEndAttrVal             = model.createProperty( getURI(), "linkEndAttrVal" );

	/**
	 * Labels that name a link from each side: read from subject to object, or from object to
	 * subject.
	 */
	public static final Property subjectToObjectLabel 		= model.createProperty( getURI(), "subjectToObjectLabel" );
	public static final Property objectToSubjectLabel 		= model.createProperty( getURI(), "objectToSubjectLabel" );

	public static final Property subjectElementId			= model.createProperty( getURI(), "subjectElementId" );
	public static final Property subjectElementLabel		= model.createProperty( getURI(), "subjectElementLabel" );

	/**
	 * Separate flags, one for each end of a link.
	 */
	public static final Property suspectObjectCleared		= model.createProperty( getURI(), "suspectObjectCleared" );
	public static final Property suspectSubjectCleared		= model.createProperty( getURI(), "suspectSubjectCleared" );
	
}
