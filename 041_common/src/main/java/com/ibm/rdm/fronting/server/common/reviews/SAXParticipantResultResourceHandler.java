/*
 * Builds one participant result from an RDF/XML document as SAX events arrive. startElement raises
 * a flag for each namespaced element of interest, characters buffers its text, and endElement
 * converts the buffered text into the matching field before lowering the flag. Artifact entries
 * collect into a map keyed by artifact id. When the closing rdf:RDF element arrives, all collected
 * values are copied into a new ParticipantResult, and getParsedParticipantResult returns null
 * until then.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Defines a DefaultHandler class that is used to make a SAX parser walk through the RDF XML representation
 * of a ParticipantResult and return a ParticipantResult object that can be further processed.
 *
 */
public class SAXParticipantResultResourceHandler extends DefaultHandler{

	/**
	 * Holds the text of the element opened most recently. It is replaced on every startElement, so
	 * each end tag reads only the text that came after the latest start tag.
	 */
	StringBuffer textOfElement = new StringBuffer();
	boolean inRDFElement;
	boolean inParticipantResultElement;
	boolean inHasParticipantElement;
	boolean inReviewRoleElement;
	boolean inIsDoneElement;
	boolean inArtifactResultElement;
	boolean inArtifactIdElement;
	boolean inArtifactResultStatusElement;
	ParticipantResult parsedParticipantResult;
	String currentAssociatedReviewUrl;
	String currentHasParticipantUrl;
	ReviewRole currentReviewRole;
	String isDone;
	ParticipantResultStatus currentArtifactResultStatus;
	String currentArtifactId;
	/**
	 * Maps artifact id to status for the current document. A fresh map is assigned once this one
	 * is handed to the ParticipantResult. Hashtable rejects null, so an ArtifactResult that closes
	 * before any artifactId or status has been read makes put throw NullPointerException.
	 */
	Map<String, ParticipantResultStatus> currentArtifactResults = new Hashtable<String, ParticipantResultStatus>();
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		
		textOfElement = new StringBuffer();
		
		if ("RDF".equals(localName) && XmlNamespaces.Rdf.getURL().equals(uri)) {
            inRDFElement = true;
        }

		if ("ParticipantResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inParticipantResultElement = true;
			// Isn't much else to do here as the RDF:description tag just wraps the actual component detail
		} else if ("associatedReview".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inHasParticipantElement = true;
			// The value is looked up by the qualified attribute name "rdf:resource", so the
			// document must use that exact prefix.
			currentAssociatedReviewUrl = attributes.getValue("rdf:resource");
		} else if ("hasParticipant".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inHasParticipantElement = true;
			currentHasParticipantUrl = attributes.getValue("rdf:resource");
		}
		
		if ("reviewRole".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inReviewRoleElement = true;
		} 
		
		// isDone is only taken outside an ArtifactResult, so an isDone inside an artifact entry
		// does not overwrite the participant-level value.
		if (inArtifactResultElement==false && "isDone".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inIsDoneElement = true;
		} 
		
		if (inArtifactResultElement && "participantResultStatus".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inArtifactResultStatusElement = true;
		}
		
		if ("ArtifactResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)) {
			inArtifactResultElement = true;
		}
		
		if ("artifactId".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)) {
			inArtifactIdElement = true;
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name) {
		// The flags are read here before they are lowered below, so each end tag consumes its own
		// text. An unrecognized role makes parseString throw IllegalArgumentException out of the
		// parse.
		if (inReviewRoleElement){
			currentReviewRole = ReviewRole.parseString(textOfElement.toString());
		}
		
		if (inIsDoneElement){
			isDone = textOfElement.toString();
		}
		
		if (inArtifactResultStatusElement){
			currentArtifactResultStatus = ParticipantResultStatus.parseString(textOfElement.toString());
		}
		
		if (inArtifactIdElement) {
			currentArtifactId = textOfElement.toString();
		}
		
		if ("RDF".equals(localName) && XmlNamespaces.Rdf.getURL().equals(uri)){
			inRDFElement = false;
			parsedParticipantResult = new ParticipantResult();
			parsedParticipantResult.setAssociatedReviewURL(currentAssociatedReviewUrl);
			parsedParticipantResult.setParticipant(currentHasParticipantUrl);
			// Boolean.parseBoolean gives true only for "true" in any letter case. A missing isDone
			// (null) or any other text gives false.
			parsedParticipantResult.setIsDone(Boolean.parseBoolean(isDone));
			parsedParticipantResult.setReviewRole(currentReviewRole);
			parsedParticipantResult.setArtifactApprovalStates(currentArtifactResults);
			// Reset the temp storage var
			currentArtifactResults = new Hashtable<String, ParticipantResultStatus>();
		}
		
		if ("ParticipantResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inParticipantResultElement = false;
		} else if ("associatedReview".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inHasParticipantElement = false;
		} else if ("hasParticipant".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inHasParticipantElement = false;
		}
		
		if ("reviewRole".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inReviewRoleElement = false;
		} 
		
		if (inArtifactResultElement==false && "isDone".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inIsDoneElement = false;
		}
		
		if (inArtifactResultElement && "participantResultStatus".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inArtifactResultStatusElement = false;
		}
		
		if ("ArtifactResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inArtifactResultElement = false;
			// The pair is stored when ArtifactResult closes, after its artifactId and
			// participantResultStatus children have already set the current values.
			currentArtifactResults.put(currentArtifactId, currentArtifactResultStatus);
		}
		
		if ("artifactId".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){
			inArtifactIdElement = false;
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		textOfElement.append(ch, start, length);
	}
	
	public ParticipantResult getParsedParticipantResult(){
		return parsedParticipantResult;
	}
}
