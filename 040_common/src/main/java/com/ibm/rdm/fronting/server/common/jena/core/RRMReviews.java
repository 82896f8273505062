/*
 * Defines the constants for the reviews RDF vocabulary and the helpers that build and serialize
 * models using it. Class URIs and most property URIs are built from the reviews namespace. Title,
 * dates and people reuse Dublin Core terms, and etag and resourceContext sit in the JFS namespace.
 * initialiseRRMModel gives a fresh model the prefixes these namespaces print under. getWriter and
 * getUpdateWriter return RDF/XML-ABBREV writers for that model, and they differ only in how URIs
 * are made relative.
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

/**
 * A vocabulary for the reviews model.
 *
 */
public class RRMReviews {
    
	/**
	 * Factory model for the static Resource and Property constants below, never used for
	 * statements. It must stay declared first: static fields initialize in textual order, so any
	 * constant placed above it would call createResource on null.
	 */
	private static Model m_model = ModelFactory.createDefaultModel();
	
    /**
     * Must stay above the first use of getURI(), because getURI() returns NS. Were NS initialized
     * later, getURI() would still be null, and "Review" would become the URI "nullReview".
     */
    public static final String NS = XmlNamespaces.RRMReviews.getURL();
    public static final String JFS = XmlNamespaces.Jfs.getURL();
    public static String getURI() {return NS;}
    public static final Resource NAMESPACE = m_model.createResource( NS );

    /* Classes */
    public static final Resource reviewClass = m_model.createResource(getURI() + "Review");
    public static final Resource participantResultClass = m_model.createResource(getURI() + "ParticipantResult");
    public static final Resource reviewArtifactClass = m_model.createResource(getURI() + "ReviewArtifact");
    public static final Resource artifactResultClass = m_model.createResource(getURI() + "ArtifactResult");
    /**
     * The URI ends in "ParticipantInfo", not "ReviewParticipantInfo", so it is the local name, not
     * the field name, that appears in serialized data.
     */
    public static final Resource reviewParticipantInfoClass = m_model.createResource(getURI() + "ParticipantInfo");
    
    /**
     * createProperty(namespace, localName) yields the URI NS + localName, so each property here
     * lives in the same namespace as the classes above.
     */
    public static final Property reviewInstructions = m_model.createProperty( getURI(), "reviewInstructions" );
    public static final Property reviewDueDate = m_model.createProperty( getURI(), "reviewDueDate" );
    public static final Property reviewTimestamp = m_model.createProperty( getURI(), "reviewTimestamp" );
    public static final Property reviewStatus = m_model.createProperty( getURI(), "reviewStatus" );
    
    public static final Property hasArtifactReview = m_model.createProperty( getURI(), "hasArtifactReview" );
    public static final Property hasParticipant = m_model.createProperty( getURI(), "hasParticipant" );
    public static final Property artifact = m_model.createProperty ( getURI(), "artifact");
    public static final Property artifactRevision = m_model.createProperty ( getURI(), "artifactRevision");
    public static final Property reviewRole = m_model.createProperty ( getURI(), "reviewRole");
    public static final Property participantResultStatus = m_model.createProperty( getURI(), "participantResultStatus");
    public static final Property artifactId = m_model.createProperty( getURI(), "artifactId");
    public static final Property associatedReview = m_model.createProperty( getURI(), "associatedReview");
    public static final Property hasArtifactResult = m_model.createProperty( getURI(), "hasArtifactResult");
    public static final Property isDone = m_model.createProperty( getURI(), "isDone");
    
    public static final Property artifactIndex = m_model.createProperty ( getURI(), "artifactIndex");
    
    /* Collection properties */
    public static final Property owner = m_model.createProperty( getURI(), "owner");
    /**
     * These collection properties share the reviews namespace, so in output they print under the
     * same prefix as the review properties.
     */
    public static final Property hasCollection = m_model.createProperty( getURI(), "hasCollection");
    public static final Property collectionName = m_model.createProperty( getURI(), "collectionName");
    public static final Property collection = m_model.createProperty( getURI(), "collection");
    public static final Property collectionSnapshot = m_model.createProperty( getURI(), "collectionSnapshot");
    public static final Property formal = m_model.createProperty( getURI(), "formal");
    
    /* DCTerms Properties */
    public static final Property title =  m_model.createProperty( DCTerms.getURI(), "title" );
    /**
     * These take the DCTerms namespace rather than NS, so models built by initialiseRRMModel print
     * them under the dcterms prefix.
     */
    public static final Property description = m_model.createProperty( DCTerms.getURI(), "description" );
    public static final Property modified = m_model.createProperty( DCTerms.getURI(), "modified" );
    public static final Property contributor = m_model.createProperty( DCTerms.getURI(), "contributor" );
    public static final Property creator = m_model.createProperty( DCTerms.getURI(), "creator" );
    public static final Property created = m_model.createProperty( DCTerms.getURI(), "created" );
    
    /* JFS Properties*/
    public static final Property etag = m_model.createProperty( JFS, "etag" );
    /**
     * Both JFS terms use the JFS URL read above, the same URL that initialiseRRMModel maps to the
     * Jfs prefix.
     */
    public static final Property resourceContext = m_model.createProperty( JFS, "resourceContext" );
    
    /**
     * Returns a new, empty model on each call, carrying four prefixes: RRMBase, Jfs, DCTerms and
     * DC. The RRM prefix maps the RRMBase URL, not NS, so terms print under it only if NS starts
     * with that URL.
     */
    public static Model initialiseRRMModel(){
    	Model rrmModel = ModelFactory.createDefaultModel();
    	PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
    	PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
    	PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
    	PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DC.getURI());
    	// setNsPrefix returns the model's own prefix mapping, so these four calls hand rrmModel
    	// the prefixes it already holds.
    	rrmModel.setNsPrefixes(DCPrefixMapping);
    	rrmModel.setNsPrefixes(DCTermsPrefixMapping);
    	rrmModel.setNsPrefixes(RRMPrefixMapping);
    	rrmModel.setNsPrefixes(JFSPrefixMapping);
    	return rrmModel;
    }
    
    /**
     * Creates a new writer on each call, so the properties set here touch only the returned
     * writer, not the model. Relative forms are worked out against the base passed to write.
     */
    public static RDFWriter getWriter(Model model){
    	RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
    	// The "absolute" option lets URIs on the base's host be written as root-relative paths
    	// such as "/x", in addition to same-document, relative, parent and grandparent forms.
    	writer.setProperty("relativeURIs", "same-document, absolute, relative, parent, grandparent");
    	// With "true" the writer outputs URIs that fail Jena's URI checks instead of rejecting
    	// them.
    	writer.setProperty("allowBadURIs", "true");
        return writer;
    }
    
    /**
     * Same as getWriter but without absolute references: the base itself is written as the empty
     * same-document reference (the placeholder base of a new review becomes rdf:about=""), and
     * URIs the writer cannot relate by relative, parent or grandparent references stay fully
     * written out.
     */
    public static RDFWriter getUpdateWriter(Model model){
    	RDFWriter writer = model.getWriter("RDF/XML-ABBREV");
    	writer.setProperty("relativeURIs", "same-document, relative, parent, grandparent");
    	// Same allowBadURIs setting as getWriter, so both writers accept the same set of URIs.
    	writer.setProperty("allowBadURIs", "true");
        return writer;
    }
}
