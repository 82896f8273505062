/*
 * Defines the review vocabulary as static constants and provides helpers that create a model
 * carrying the review namespace prefixes and return configured RDF/XML writers. Constants are
 * created on a private model, and Jena resources compare by URI, so each constant matches
 * statements in any model. Static fields initialise in textual order: m_model and NS sit above the
 * constants because a constant built before them would see null.
 */
package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RRMReviews {
	
	//creates an RRM graph with its namespace prefixes.
	public static Model initialiseRRMModel() {
		// Registers prefixes for the RRM base, Jfs, Dublin Core terms and Dublin Core namespaces,
		// so written RDF/XML uses those short prefixes; the DC and DCTerms URIs come from Jena's
		// vocabulary classes, while the prefix names come from XmlNamespaces.
		Model rrmModel = ModelFactory.createDefaultModel();
		//register the namespace prefixes
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(),XmlNamespaces.RRMBase.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(),XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(),DC.getURI());
		//add all the prefixes to the graph
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping); 
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		return rrmModel;
	}
	
	// Get writer for model
	public static RDFWriter getWriter(Model model) 
	{
		// Lets the writer shorten URIs against the base to fragment-only, root-relative, relative,
		// ../ and ../../ forms, and writes URIs that fail validation instead of raising an error.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs", 
				"same-document, absolute, relative, parent," +
				" grandparent");
		w.setProperty("allowBadURIs", "true");
		return w;
	}
	// Get writer for updating model
	public static RDFWriter getUpdateWriter(Model model) 
	{
		// Unlike getWriter, root-relative forms are not allowed and allowBadURIs is not set, so
		// the writer's default URI checking applies.
		RDFWriter w = model.getWriter("RDF/XML-ABBREV");
		w.setProperty("relativeURIs",
		"same-document, relative, parent, grandparent"); return w;
	}

	private static Model m_model = ModelFactory.createDefaultModel();
	public static final String NS = XmlNamespaces.RRMReviews.getURL();
	public static String getURI() { return NS; }
	
	public static final Resource NAMESPACE = m_model.createResource(NS);

	//Review types
	public static final Resource reviewClass = m_model.createResource(getURI() + "Review");
	public static final Resource participantResultClass = m_model.createResource(getURI() + "ParticipantResult");
	public static final Resource reviewArtifactClass = m_model.createResource(getURI() + "ReviewArtifact");
	public static final Resource artifactResultClass = m_model.createResource(getURI() + "ArtifactResult");
	public static final Resource reviewParticipantInfoClass = m_model.createResource(getURI() + "ParticipantInfo");
		
	/**
	 * createProperty(namespace, localName) yields the same NS-plus-local-name URI as the class
	 * constants above.
	 */
	public static final Property reviewInstructions = m_model.createProperty(getURI(), "reviewInstructions");
	public static final Property reviewDueDate = m_model.createProperty(getURI(), "reviewDueDate");
	public static final Property reviewTimestamp = m_model.createProperty(getURI(), "reviewTimestamp");
	public static final Property reviewStatus = m_model.createProperty(getURI(), "reviewStatus");
	public static final Property hasArtifactReview = m_model.createProperty(getURI(), "hasArtifactReview");
	public static final Property hasParticipant = m_model.createProperty(getURI(), "hasParticipant");
	public static final Property artifact = m_model.createProperty(getURI(), "artifact");
	public static final Property artifactRevision = m_model.createProperty(getURI(), "artifactRevision");
	public static final Property reviewRole = m_model.createProperty(getURI(), "reviewRole");
	public static final Property participantResultStatus = m_model.createProperty(getURI(), "participantResultStatus");
	public static final Property artifactId = m_model.createProperty(getURI(), "artifactId");
	public static final Property associatedReview = m_model.createProperty(getURI(), "associatedReview");
	public static final Property hasArtifactResult = m_model.createProperty(getURI(), "hasArtifactResult");
	public static final Property isDone = m_model.createProperty(getURI(), "isDone");
	public static final Property artifactIndex = m_model.createProperty(getURI(), "artifactIndex");
    public static final Property owner = m_model.createProperty(getURI(), "owner");
    public static final Property hasCollection = m_model.createProperty(getURI(), "hasCollection");
    public static final Property collectionName = m_model.createProperty(getURI(), "collectionName");
    public static final Property collection = m_model.createProperty(getURI(), "collection");
    public static final Property collectionSnapshot = m_model.createProperty(getURI(),
    "collectionSnapshot");
    public static final Property formal = m_model.createProperty(getURI(), "formal");
	/**
	 * title and description use the Dublin Core terms namespace rather than NS, matching the
	 * DCTerms prefix registered in initialiseRRMModel.
	 */
	public static final Property title = m_model.createProperty(DCTerms.getURI(),"title");
	public static final Property description = m_model.createProperty(DCTerms.getURI(),"description");



}
