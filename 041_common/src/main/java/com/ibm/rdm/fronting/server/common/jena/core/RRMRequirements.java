/*
 * Holds the requirement RDF vocabulary as static constants and supplies preconfigured RDF/XML
 * writers and a model-to-string helper. Every Resource and Property is built on the m_model
 * inherited from RRMModel by joining NS with a local name. Static fields initialise in textual
 * order after the superclass, so NS must stay above the constants that read it through getURI().
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class RRMRequirements extends RRMModel
{
	public static String getURI()
	{
		return NS;
	}
	public static RDFWriter getWriter(Model model)
	{
		// RDF/XML-ABBREV writes the compact nested form; relativeURIs lets the writer shorten URIs
		// against the base to fragment-only, root-relative, relative, ../ and ../../ forms, and
		// allowBadURIs writes URIs that fail validation instead of raising an error.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, " +
				"grandparent");
		w.setProperty("allowBadURIs" , "true");
		return w;
	}
	
	public static String serializeModelToString(Model rrmModel){
		// Writes with the ABBREV syntax straight from the model, so none of the writer properties
		// set above apply; the bytes are decoded as UTF-8, and if decoding throws, the trace is
		// printed and null is returned.
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent, "RDF/XML-ABBREV");
		byte [] newModelBytes = newModelContent.toByteArray();
		
		String newModelContentString = null;
		try {
			newModelContentString = new String(newModelBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		
		return newModelContentString;		
	}
	
	public static RDFWriter getTypeWriter(Model model)
	{
		// Same settings as getWriter but plain RDF/XML, which gives each subject its own
		// rdf:Description instead of the abbreviated nesting.
		RDFWriter w = model.getWriter("RDF/XML");
		w.setProperty("relativeURIs", "same-document, absolute, relative, parent, " +
				"grandparent");
		w.setProperty("allowBadURIs" , "true");
		return w;
	}
	public static RDFWriter getUpdateWriter(Model model)
	{
		// Only relative, parent and grandparent forms are allowed, so URIs that would need a
		// fragment-only or root-relative form are written in full.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs", "relative, parent, grandparent");
		w.setProperty("allowBadURIs" , "true");
		return w;
	}
	
	public static final String NS = XmlNamespaces.RRS30.getURL();
	
	public static final Resource NAMESPACE = m_model.createResource(NS);
	public static final Resource artifactType = m_model.createResource(getURI() + "Artifact");
	public static final Resource requirementType = m_model.createResource(getURI() + "Requirement");
	public static final Resource collectionType = m_model.createResource(getURI() + "Collection");
	public static final Resource textType = m_model.createResource(getURI() + "Text");
	public static final Resource documentType = m_model.createResource(getURI() + "Document");
	public static final Resource glossaryType = m_model.createResource(getURI() + "Glossary");
	public static final Resource termType = m_model.createResource(getURI() + "Term");
	public static final Resource glossaryTermInfoType = m_model.createResource(getURI() + "GlossaryTermInfo");
	public static final Resource glossaryTermLookUpResultsType = m_model.createResource(getURI() + "glossaryTermLookUpResults");
	

	public static final Property ofType = m_model.createProperty(getURI(), "ofType");
	/**
	 * Java names do not always match the RDF local name: rrcContentType is rrcContent, the
	 * details* fields are links, comments, tags and folders, and matchedGlossaryTerm is
	 * matchedGlossaryTerms.
	 */
	public static final Property rrcContentType = m_model.createProperty(getURI(), "rrcContent");
	public static final Property hasAttrDef = m_model.createProperty(getURI(), "hasAttrDef");
	public static final Property hasAttrVal = m_model.createProperty(getURI(), "hasAttrVal");
	public static final Property detailsLinks = m_model.createProperty(getURI(), "links");
	public static final Property detailsComments = m_model.createProperty(getURI(), "comments");
	public static final Property detailsTags = m_model.createProperty(getURI(), "tags");
	public static final Property detailsFolders = m_model.createProperty(getURI(), "folders");
	/**
	 * Built in the RDF namespace rather than NS, so its URI is the standard rdf:type.
	 */
	public static final Property rdfTypeWORKAROUND = m_model.createProperty(XmlNamespaces.Rdf.getURL(), "type");
	public static final Property originArtifact = m_model.createProperty(getURI(), "originArtifact");
    public static final Property termHasPrimaryText = m_model.createProperty(getURI(), "termHasPrimaryText");
    public static final Property alternateGlossaryTerm = m_model.createProperty(getURI(), "alternateGlossaryTerm");
    public static final Property primaryGlossaryTerm = m_model.createProperty(getURI(), "primaryGlossaryTerm");
    public static final Property matchedGlossaryTerm = m_model.createProperty(getURI(), "matchedGlossaryTerms");
    public static final Property glossaryTermsQuery = m_model.createProperty(getURI(), "glossaryTermsQuery");

	
	
}
