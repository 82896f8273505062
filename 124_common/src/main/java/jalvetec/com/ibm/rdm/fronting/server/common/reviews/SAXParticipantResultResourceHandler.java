/*
 * Builds one ParticipantResult from an RDF/XML stream through SAX callbacks. startElement raises
 * in-element flags for reviews-namespace elements and restarts the text buffer, characters
 * accumulates text, and endElement copies the buffered text into the current* fields while a flag
 * is still set, then clears the flags. Each closing ArtifactResult adds an artifactId-to-status
 * entry to a map, and closing rdf:RDF assembles the result from the collected fields.
 * getParsedParticipantResult returns null until the parse has passed the end of rdf:RDF.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.reviews;

import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class SAXParticipantResultResourceHandler extends DefaultHandler {
	//sax event handler state
	StringBuffer textOfElement = new StringBuffer();
	boolean inRDFElement;

	boolean inParticipantResultElement;
	boolean inHasParticipantElement;
	boolean inReviewRoleElement;
	boolean inIsDoneElement;
	boolean inArtifactResultElement;
	boolean inArtifactIdElement;
	boolean inArtifactResultStatusElement;

	//data that's been parsed
	ParticipantResult parsedParticipantResult;
	String currentAssociatedReviewUrl;
	String currentHasParticipantUrl;
	ReviewRole currentReviewRole;
	String isDone;
	ParticipantResultStatus currentArtifactResultStatus;
	String currentArtifactId;
	/**
	 * Holds artifact id to status entries for the current RDF document; being a Hashtable, put
	 * throws NullPointerException if an ArtifactResult closes before an id and a status have been
	 * set.
	 */
	Map<String, ParticipantResultStatus> currentArtifactResults = new Hashtable<String, ParticipantResultStatus>();
	
	/**
	 * Every start resets the buffer, so a leaf element's buffer holds only its own text when it
	 * ends. Matching uses the namespace URI plus the local name, so the parser must be
	 * namespace-aware.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		textOfElement = new StringBuffer();
		if("RDF".equals(localName) && XmlNamespaces.Rdf.getURL().equals(uri)){
			inRDFElement = true;
		}
		if("ParticipantResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inParticipantResultElement = true;
		}
		else if("associatedReview".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inHasParticipantElement = true;
			// Read by qualified name, so the attribute must carry the rdf prefix; the value is
			// null if the attribute is absent.
			currentAssociatedReviewUrl = attributes.getValue("rdf:resource"); //$NON-NLS-1$
		}
		else if("hasParticipant".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inHasParticipantElement = true;
			currentHasParticipantUrl = attributes.getValue("rdf:resource"); //$NON-NLS-1$
		}
		if("reviewRole".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inReviewRoleElement = true;
		}
		// isDone counts only outside an ArtifactResult, so an isDone nested in one never
		// overwrites the participant's flag.
		if(!inArtifactResultElement && "isDone".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inIsDoneElement = true;
		}		
		if(inArtifactResultElement && "participantResultStatus".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactResultStatusElement = true;
		}
		if("ArtifactResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactResultElement = true;
		}
		if("artifactId".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactIdElement = true;
		}

	}

	/**
	 * Stores the buffered text first, while the flags from startElement are still set, and only
	 * then clears the flags for the closing element; clearing first would make every store below
	 * see false flags.
	 */
	public void endElement(String uri, String localName, String name){

		if(inReviewRoleElement){
			currentReviewRole = ReviewRole.parseString(textOfElement.toString());
		}
		if(inIsDoneElement){
			isDone = textOfElement.toString();
		}
		if(inArtifactResultStatusElement){
			currentArtifactResultStatus = ParticipantResultStatus.parseString(textOfElement.toString());
		}
		if(inArtifactIdElement){
			currentArtifactId = textOfElement.toString();
		}

		if("RDF".equals(localName) && XmlNamespaces.Rdf.getURL().equals(uri)){
			inRDFElement = false;
			parsedParticipantResult = new ParticipantResult();
			parsedParticipantResult.setAssociatedReviewURL(currentAssociatedReviewUrl);
			parsedParticipantResult.setParticipant(currentHasParticipantUrl);
			// Boolean.parseBoolean is case-insensitive and yields false for null or any text other
			// than "true", so a missing isDone means not done.
			parsedParticipantResult.setIsDone(Boolean.parseBoolean(isDone));
			parsedParticipantResult.setReviewRole(currentReviewRole);
			parsedParticipantResult.setArtifactApprovalStates(currentArtifactResults);
			// The built result keeps the filled map and a fresh one replaces it, so a later RDF
			// document starts with no artifact entries.
			currentArtifactResults = new Hashtable<String, ParticipantResultStatus>();
		}
		if("ParticipantResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inParticipantResultElement = false;
		}
		else if("associatedReview".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inHasParticipantElement = false;
		}
		else if("hasParticipant".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inHasParticipantElement = false;
		}
		if("reviewRole".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inReviewRoleElement = false;
		}
		if(!inArtifactResultElement && "isDone".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inIsDoneElement = false;
		}
		if(inArtifactResultElement && "participantResultStatus".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactResultStatusElement = false;
		}
		if("ArtifactResult".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactResultElement = false;
			// Pairs the latest parsed artifactId with the latest parsed status; neither field is
			// cleared between ArtifactResult elements.
			currentArtifactResults.put(currentArtifactId, currentArtifactResultStatus);
		}
		if("artifactId".equals(localName) && XmlNamespaces.RRMReviews.getURL().equals(uri)){ //$NON-NLS-1$
			inArtifactIdElement = false;
		}


	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		textOfElement.append(ch, start, length);
	}

	public ParticipantResult getParsedParticipantResult() {
		return parsedParticipantResult;
	}
}
