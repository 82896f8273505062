package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubReviews extends PubResourceBase {


	/**
	 * Each source resource becomes one ds:artifact, whose children are added in this fixed order:
	 * title, description, identifier, about, format, collaboration, location, content, aggregated
	 * content, traceability. The same target document is returned whether or not any resources
	 * were found.
	 */
	@Override
	public Document transform(Document srcDom, PubResourceContext context, PubElement datasource, boolean resource) throws Exception {
		Document targetDOM = datasource.getDocument();
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			datasource.addAttribute(ns.getTagName(), ns.getNamespaceUri());
		}
		// The review-specific namespaces are added after the shared ones so that the prefixes used
		// below are declared on the data source.
		addMoreNameSpaces(datasource);

		NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource"); //$NON-NLS-1$
		if(resourceNodeList != null){
			int resourceNodeListLength = resourceNodeList.getLength();
			for(int i=0; i<resourceNodeListLength; i++){

				// XPath position() is 1-based, so loop index i selects resource i+1.
				String projectArea = PublishServiceUtil.getNodeValue(srcDom, 
						"/resources/resource[position()="+(i+1)+"]/*[local-name()='RDF']/*[local-name()='Description']/*[local-name()='resourceContext']/@*[local-name()='resource']");  //$NON-NLS-1$//$NON-NLS-2$
				Node resourceNode = resourceNodeList.item(i);
				Element rdf = PublishServiceUtil.getChildElementByTagName(resourceNode, "rdf:RDF", 0); //$NON-NLS-1$
				Element review = PublishServiceUtil.getChildElementByTagName(rdf, "rrmReview:Review", 0); //$NON-NLS-1$
				
				PubElement artifact = datasource.addPubElement("ds:artifact", null); //$NON-NLS-1$
				Element title = PublishServiceUtil.getChildElementByTagName(review, "dcterms:title", 0); //$NON-NLS-1$
				// The title is taken from dcterms:title, falling back to dc:title. If neither is
				// present, getTextContent throws.
				if (title == null)
					title = PublishServiceUtil.getChildElementByTagName(review, "dc:title", 0); //$NON-NLS-1$
				artifact.addPubElement("rrm:title", title.getTextContent()); //$NON-NLS-1$
				
				Element description = PublishServiceUtil.getChildElementByTagName(review, "dcterms:description", 0); //$NON-NLS-1$
				if (description == null)
					description = PublishServiceUtil.getChildElementByTagName(review, "dc:description", 0); //$NON-NLS-1$
				
				// A missing description is published as an empty string, not left out.
				artifact.addPubElement("rrm:description", (description == null? "" : description.getTextContent())); //$NON-NLS-1$ //$NON-NLS-2$
				
				Element identifier = PublishServiceUtil.getChildElementByTagName(review, "rrm:identifier", 0); //$NON-NLS-1$
				artifact.addPubElement("rrm:identifier", identifier.getTextContent()); //$NON-NLS-1$
				
				// The about link and the comments link are built from the configured front-side
				// URL plus the raw identifier text.
				artifact.addPubElement("rrm:about", Config.getInstance().getRDMFrontSideURL() + "/publish/reviews?resourceURI=" + identifier.getTextContent()); //$NON-NLS-1$ //$NON-NLS-2$

				// The format is read from the first matching node in the whole source document,
				// not from the current resource.
				String mimeType = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource/*[local-name()='RDF']/*[local-name()='Description']/*[local-name()='format']").item(0).getTextContent(); //$NON-NLS-1$
				artifact.addPubElement("rrm:format", mimeType); //$NON-NLS-1$
				
				doCollaboration(artifact, context, i, resourceNode,identifier.getTextContent(), projectArea);
				doLocation(artifact,context,i,srcDom,identifier.getTextContent());
				doContent(artifact, i, rdf, identifier.getTextContent());
				doAggregatedContent(artifact,context,i, resourceNode,identifier.getTextContent());
				artifact.addPubElement("ds:traceability", null); //$NON-NLS-1$
			}

			return targetDOM;
		}

		return targetDOM;
	}
	
	@Override
	public void addMoreNameSpaces(PubElement dataSource) {
		dataSource.addAttribute(
				"xmlns:rrmReview", Config.getInstance().getRDMFrontSideURL()+"/publish/schema/rrmreview"); //$NON-NLS-1$ //$NON-NLS-2$
		dataSource.addAttribute(
				"xmlns:review", Config.getInstance().getRDMFrontSideURL()+"/publish/schema/review"); //$NON-NLS-1$ //$NON-NLS-2$
		dataSource.addAttribute(
				"xmlns:reviewParticipant", Config.getInstance().getRDMFrontSideURL()+"/publish/schema/reviewparticipant"); //$NON-NLS-1$ //$NON-NLS-2$
		dataSource.addAttribute(
				"xmlns:reviewArtifact", Config.getInstance().getRDMFrontSideURL()+"/publish/schema/reviewartifact"); //$NON-NLS-1$ //$NON-NLS-2$
		dataSource.addAttribute(
				"xmlns:reviewComment", Config.getInstance().getRDMFrontSideURL()+"/publish/schema/reviewcomment"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	protected void doCollaboration(PubElement artifact, PubResourceContext pubResourceContext, int resourceId, Node node,
			String resourceURL, String modelId) throws Exception {
		
		// Index 1 selects the second rdf:RDF child, the resource description. Index 0 is the
		// review itself.
		Element rdf = PublishServiceUtil.getChildElementByTagName(node, "rdf:RDF", 1); //$NON-NLS-1$
		Element rdfDescription = PublishServiceUtil.getChildElementByTagNameAndAttribute(rdf, "rdf:Description", "rdf:about", 0); //$NON-NLS-1$ //$NON-NLS-2$
		// The Dublin Core terms prefix is looked up from the source document instead of being
		// fixed, so the creator, created and modified tags are found under whatever prefix the
		// source declared.
		String dctermsPrefix = rdfDescription.lookupPrefix("http://purl.org/dc/terms/"); //$NON-NLS-1$
		Element creator = PublishServiceUtil.getChildElementByTagName(rdfDescription, dctermsPrefix + ":creator", 0); //$NON-NLS-1$
		Element created = PublishServiceUtil.getChildElementByTagName(rdfDescription, dctermsPrefix + ":created", 0); //$NON-NLS-1$
		Element modified = PublishServiceUtil.getChildElementByTagName(rdfDescription, dctermsPrefix + ":modified", 0); //$NON-NLS-1$

		PubElement collaboration = artifact.addPubElement("ds:collaboration", null); //$NON-NLS-1$
		collaboration.addPubElement("rrm:creator", creator.getAttribute("rdf:resource")); //$NON-NLS-1$ //$NON-NLS-2$
		collaboration.addPubElement("rrm:created", created.getTextContent()); //$NON-NLS-1$ 
		collaboration.addPubElement("rrm:modified", modified.getTextContent()); //$NON-NLS-1$
		PubElement comments = collaboration.addPubElement("ds:comments", null); //$NON-NLS-1$
		comments.addPubElement("ds:href", Config.getInstance().getRDMFrontSideURL() + "/publish/comments?resourceURI=" + resourceURL); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, int resourceId, Document dom, String modelId) {
		// Review publishing adds no traceability content of its own. The empty ds:traceability
		// element is added in transform instead.
		return null;
	}
	
	@Override
	protected void doLocation(PubElement artifact,PubResourceContext pubResourceContext, int resourceId, Document dom, String modelId) {
		// Location is published as an empty element so that every artifact has the same structure.
		artifact.addPubElement("ds:location", null); //$NON-NLS-1$
	}

	public void doContent(PubElement artifact, int index, Node rdf,String modelId){
		// Reviews have no direct content, so only an empty ds:content element is added.
		artifact.addPubElement("ds:content", null); //$NON-NLS-1$
	}	
	
	public void doAggregatedContent(PubElement artifact, PubResourceContext pubResourceContext, int resourceId, Node node, String modelId) {
		Element reviewResources = PublishServiceUtil.getChildElementByTagName(node, "rdf:RDF", 0); //$NON-NLS-1$
		Element review = PublishServiceUtil.getChildElementByTagName(reviewResources, "rrmReview:Review", 0); //$NON-NLS-1$
		// Participants and artifact reviews are read from the review element, the first rdf:RDF
		// child.
		Element[] participants = PublishServiceUtil.getChildElementsByTagName(review, "rrmReview:hasParticipant"); //$NON-NLS-1$
		Element[] artifactReviews = PublishServiceUtil.getChildElementsByTagName(review, "rrmReview:hasArtifactReview"); //$NON-NLS-1$
		PubElement aggregateContent = artifact.addPubElement("ds:aggregatedContent", null); //$NON-NLS-1$
		
		//Add the Review Due Date
		Element rrmReviewDueDateElement = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewDueDate", 0); //$NON-NLS-1$
		// Each review field is always emitted. When the source element is missing, the field is
		// added with null content, so the output shape is the same for every review.
		if (rrmReviewDueDateElement != null && rrmReviewDueDateElement.getTextContent() != null)
			aggregateContent.addPubElement("review:dueDate", rrmReviewDueDateElement.getTextContent()); //$NON-NLS-1$
		else
			aggregateContent.addPubElement("review:dueDate", null); //$NON-NLS-1$
		
		
		//Add the Review Start Date
		Element rrmReviewTimestampElement = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewTimestamp", 0); //$NON-NLS-1$
		if (rrmReviewTimestampElement != null && rrmReviewTimestampElement.getTextContent() != null)
			aggregateContent.addPubElement("review:startDate", rrmReviewTimestampElement.getTextContent()); //$NON-NLS-1$
		else
			aggregateContent.addPubElement("review:startDate", null); //$NON-NLS-1$
		
		
		//Add the Review Instructions
		Element rrmReviewInstructionsElement = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewInstructions", 0); //$NON-NLS-1$
		if (rrmReviewInstructionsElement != null && rrmReviewInstructionsElement.getTextContent() != null)
			aggregateContent.addPubElement("review:instructions", rrmReviewInstructionsElement.getTextContent()); //$NON-NLS-1$
		else
			aggregateContent.addPubElement("review:instructions", null); //$NON-NLS-1$
		
		//Add the Review State
		Element rrmReviewStateElement = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewStatus", 0); //$NON-NLS-1$
		if (rrmReviewStateElement != null && rrmReviewStateElement.getTextContent() != null)
			aggregateContent.addPubElement("review:state", rrmReviewStateElement.getTextContent()); //$NON-NLS-1$
		else
			aggregateContent.addPubElement("review:state", null); //$NON-NLS-1$ 
		
		
		//Add the Review Participants
		//Review participant map which maps from a participant name to its PubElement
		PubElement participantsElement = aggregateContent.addPubElement("review:reviewParticipants", null); //$NON-NLS-1$
		// These maps are sized for the participant count. The two status maps hold, per
		// participant key, the artifact name mapped to the last status read.
		Map<String, PubElement> reviewParticipantsMap = new HashMap<String, PubElement>(participants.length);
		Map<String,Map<String,String>> requiredReviewerToArtifactsMap = new HashMap<String,Map<String,String>>(participants.length);
		Map<String,Map<String,String>> optionalReviewerToArtifactsMap = new HashMap<String,Map<String,String>>(participants.length);
		for (Element participant : participants) {
			Element participantInfo = PublishServiceUtil.getChildElementByTagName(participant, "rrmReview:ParticipantInfo", 0); //$NON-NLS-1$
			if (participantInfo != null) {
				Element reviewRoleElem = PublishServiceUtil.getChildElementByTagName(participantInfo, "rrmReview:reviewRole", 0); //$NON-NLS-1$
				String reviewerRole = ""; //$NON-NLS-1$
				if (reviewRoleElem != null)
					reviewerRole = reviewRoleElem.getTextContent();
				Element reviewer = PublishServiceUtil.getChildElementByTagName(participantInfo, "dc:contributor", 0); //$NON-NLS-1$
				String participantEmail = ""; //$NON-NLS-1$
				if (reviewer != null)
					participantEmail = reviewer.getAttribute("rdf:resource"); //$NON-NLS-1$
				
				PubElement participantResourcePE = participantsElement.addPubElement("reviewParticipant:reviewParticipant", null); //$NON-NLS-1$
				
				//Extract the participant name from the last path segment of the resource
				participantEmail = participantEmail.substring(participantEmail.lastIndexOf('/')+1);
				reviewParticipantsMap.put(participantEmail, participantResourcePE);
			
				participantResourcePE.addPubElement("reviewParticipant:name", participantEmail); //$NON-NLS-1$
				participantResourcePE.addPubElement("reviewParticipant:reviewRole", reviewerRole); //$NON-NLS-1$
				
				// Only "Approver" and "Required Reviewer" count as required. Every other role,
				// including an empty one, is treated as optional.
				if(reviewerRole.compareTo("Approver") == 0 || reviewerRole.compareTo("Required Reviewer") == 0){ //$NON-NLS-1$ //$NON-NLS-2$
					requiredReviewerToArtifactsMap.put(participantEmail.substring(participantEmail.lastIndexOf('/')+1), new HashMap<String,String>(artifactReviews.length));
				}else{
					optionalReviewerToArtifactsMap.put(participantEmail.substring(participantEmail.lastIndexOf('/')+1), new HashMap<String,String>(artifactReviews.length));
				}				
			}

		}
		
		// The source resource holds several rdf:RDF children read by position: 0 is the review, 1
		// is the description used in doCollaboration, and 2 holds the review results.
		Element reviewResultsElement = PublishServiceUtil.getChildElementByTagName(node, "rdf:RDF", 2); //$NON-NLS-1$
		Element reviewResultElement = PublishServiceUtil.getChildElementByTagName(reviewResultsElement, "rrmReview:ReviewResults", 0); //$NON-NLS-1$
		Element[] participantResults = PublishServiceUtil.getChildElementsByTagName(reviewResultElement, "rrmReview:hasParticipantResult"); //$NON-NLS-1$
		
		//Add the Review Participants
		//Add the number of artifacts per status
		for(Element hasParticipantResultElem : participantResults){
			Element participantResultElem = PublishServiceUtil.getChildElementByTagName(hasParticipantResultElem, "rrmReview:ParticipantResult", 0); //$NON-NLS-1$
			Element hasParticipantIdElem = PublishServiceUtil.getChildElementByTagName(participantResultElem, "rrmReview:hasParticipant", 0); //$NON-NLS-1$
			String participantId = hasParticipantIdElem.getAttribute("rdf:resource");
			// The participant id is reduced to its last path segment so it matches the keys stored
			// when the participant list was read.
			participantId = participantId.substring(participantId.lastIndexOf('/')+1);
			Map<String,String> requiredParticipantToArtifactStatusMap = requiredReviewerToArtifactsMap.get(participantId);
			Map<String,String> optionalParticipantToArtifactStatusMap = optionalReviewerToArtifactsMap.get(participantId);
			PubElement participantElem = reviewParticipantsMap.get(participantId);
			Element[] hasArtifactResultElements = PublishServiceUtil.getChildElementsByTagName(participantResultElem, "rrmReview:hasArtifactResult"); //$NON-NLS-1$
			// The not-started count starts at the total number of artifacts in the review and
			// drops by one for each artifact result with a recognised status. "In progress" lowers
			// it without raising any other counter. For example, 5 artifacts with 2 Approved, 1
			// Reviewed and 1 In progress give notStarted 1, approved 2 and reviewed 1. Any other
			// non-empty status is stored but not counted.
			int notStartedCount = artifactReviews.length;
			int approvedCount = 0;
			int disapprovedCount = 0;
			int reviewedCount = 0;
			int abstainedCount = 0;
			for(Element hasArtifactResultElem : hasArtifactResultElements){
				Element artifactResultElem = PublishServiceUtil.getChildElementByTagName(hasArtifactResultElem, "rrmReview:ArtifactResult", 0); //$NON-NLS-1$
				Element artifactElem = PublishServiceUtil.getChildElementByTagName(artifactResultElem, "rrmReview:artifactId", 0); //$NON-NLS-1$
				
				//Ignore any artifact results that have no status set
				Element participantResultStatusElem = PublishServiceUtil.getChildElementByTagName(artifactResultElem, "rrmReview:participantResultStatus", 0); //$NON-NLS-1$
				String status = participantResultStatusElem.getTextContent();
				// Artifact results with an empty status are skipped entirely, so they neither
				// reduce the not-started count nor enter a status map.
				if(status != null && status.length() > 0){
					String artifactName = artifactElem.getTextContent();
					//Extract the artifact name
					if(artifactName.lastIndexOf('?') != -1){
						// The artifact name is the last path segment, with any query removed, so
						// "…/resources/A12?revision=3" becomes "A12". This must match the name
						// built for artifacts further down, because both are used as the same map
						// key.
						artifactName = artifactName.substring(artifactName.lastIndexOf('/')+1,artifactName.lastIndexOf('?'));
					}else{
						artifactName = artifactName.substring(artifactName.lastIndexOf('/')+1);
					}
					// A participant's statuses go into the required map if they hold a required
					// role, and otherwise into the optional map. Counting happens either way, even
					// when the participant is in neither map.
					if(requiredParticipantToArtifactStatusMap != null){
						requiredParticipantToArtifactStatusMap.put(artifactName,status);
					}else if(optionalParticipantToArtifactStatusMap != null){
						optionalParticipantToArtifactStatusMap.put(artifactName,status);
					}
					if(status.compareTo("Approved") == 0){
						notStartedCount--;
						approvedCount++;
					}else if(status.compareTo("Disapproved") == 0){
						notStartedCount--;
						disapprovedCount++;
					}else if(status.compareTo("Reviewed") == 0){
						notStartedCount--;
						reviewedCount++;
					}else if(status.compareTo("Abstained") == 0){
						notStartedCount--;
						abstainedCount++;
					}else if(status.compareTo("In progress") == 0){
						notStartedCount--;
					}
				}
			}
			
			// A result naming a participant missing from the participant list is skipped.
			if (participantElem == null) {
				continue;
			}
			participantElem.addPubElement("reviewParticipant:artifactsNotStarted", Integer.toString(notStartedCount)); //$NON-NLS-1$
			participantElem.addPubElement("reviewParticipant:artifactsApproved", Integer.toString(approvedCount)); //$NON-NLS-1$
			participantElem.addPubElement("reviewParticipant:artifactsDisapproved", Integer.toString(disapprovedCount)); //$NON-NLS-1$
			participantElem.addPubElement("reviewParticipant:artifactsAbstained", Integer.toString(abstainedCount)); //$NON-NLS-1$
			participantElem.addPubElement("reviewParticipant:artifactsReviewed", Integer.toString(reviewedCount)); //$NON-NLS-1$
		}
		
		//Look for any participants that were not part of the result and indicate that all of their artifacts have not been started
		for(PubElement rdfPubElem : reviewParticipantsMap.values()){
			NodeList rdfChildNodes = rdfPubElem.getChildNodes();
			// A participant element has exactly two children, name and reviewRole, only when no
			// ParticipantResult above matched it, so these participants get the default counts:
			// every artifact not started and zero for each outcome. Adding or removing a child
			// before this point changes that count of 2 and must be matched here.
			if(rdfChildNodes.getLength() == 2){
				rdfPubElem.addPubElement("reviewParticipant:artifactsNotStarted", Integer.toString(artifactReviews.length)); //$NON-NLS-1$
				rdfPubElem.addPubElement("reviewParticipant:artifactsApproved", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				rdfPubElem.addPubElement("reviewParticipant:artifactsDisapproved", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				rdfPubElem.addPubElement("reviewParticipant:artifactsAbstained", "0"); //$NON-NLS-1$ //$NON-NLS-2$
				rdfPubElem.addPubElement("reviewParticipant:artifactsReviewed", "0"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		
		
		//Add the Review Artifacts
		PubElement artifactsElem = aggregateContent.addPubElement("review:reviewArtifacts", null); //$NON-NLS-1$
		Map<String,String> artifactIdToArtifactName = new HashMap<String,String>();
		for (Element artifactReview : artifactReviews) {
			Element reviewArtifact = PublishServiceUtil.getChildElementByTagName(artifactReview, "rrmReview:ReviewArtifact", 0); //$NON-NLS-1$
			Element titleElement = PublishServiceUtil.getChildElementByTagName(reviewArtifact, "dcterms:title", 0); //$NON-NLS-1$
			if (titleElement == null)
				titleElement = PublishServiceUtil.getChildElementByTagName(reviewArtifact, "dc:title", 0); //$NON-NLS-1$
			Element modifiedElement = PublishServiceUtil.getChildElementByTagName(reviewArtifact, "dcterms:modified", 0); //$NON-NLS-1$
			if (modifiedElement == null)
				modifiedElement = PublishServiceUtil.getChildElementByTagName(reviewArtifact, "dc:modified", 0); //$NON-NLS-1$
			
			
			//Extract the artifact name
			Element artifactId = PublishServiceUtil.getChildElementByTagName(reviewArtifact, "rrmReview:artifactId", 0); //$NON-NLS-1$
			String actualArtifactId = artifactId.getTextContent();
			String artifactName = actualArtifactId;
			if(artifactName.lastIndexOf('?') != -1){
				// This is the same name extraction as for participant results. The two must stay
				// identical, or the per-reviewer status lookups below will find nothing and every
				// artifact will read "Not started".
				artifactName = artifactName.substring(artifactName.lastIndexOf('/')+1,artifactName.lastIndexOf('?'));
			}else{
				artifactName = artifactName.substring(artifactName.lastIndexOf('/')+1);
			}
			
			//Add the mapping from artifact Id to the title
			artifactIdToArtifactName.put(artifactName, titleElement.getTextContent());
			
			PubElement reviewArtifactResourcePE = artifactsElem.addPubElement("reviewArtifact:reviewArtifact", null); //$NON-NLS-1$
			
			reviewArtifactResourcePE.addPubElement("reviewArtifact:name", titleElement.getTextContent()); //$NON-NLS-1$
			if (modifiedElement != null)
				reviewArtifactResourcePE.addPubElement("reviewArtifact:version", modifiedElement.getTextContent()); //$NON-NLS-1$
			
			String artifactStatus = "Not started"; //$NON-NLS-1$
			//Half completed counts the reviewers whose status is "In progress"
			int requiredReviewerHalfCompletedCount = 0;
			// Completed and half-completed counts are recomputed for each artifact across all
			// reviewers of the given kind.
			int requiredReviewsCompletedCount = 0;
			
			//Count all of the required reviewers for this review
			Set<String> requiredReviews = requiredReviewerToArtifactsMap.keySet();
			int requiredReviewsCount = requiredReviews.size();
			//Iterate through all of the required reviewers and count the number of statuses that have been set
			for(String requiredReviewer : requiredReviews){
				Map<String,String> artifactToStatusMap = requiredReviewerToArtifactsMap.get(requiredReviewer);
				String artifactNameToStatusMap = artifactToStatusMap.get(artifactName);
				//Ignore any artifacts that do not have a status set
				if(artifactNameToStatusMap != null){
					// For required reviewers, any of the four final outcomes completes the
					// artifact. Optional reviewers, further down, complete it only by Reviewed or
					// Abstained.
					if(artifactNameToStatusMap.compareTo("Approved") == 0 
							|| artifactNameToStatusMap.compareTo("Disapproved") == 0 
							|| artifactNameToStatusMap.compareTo("Reviewed") == 0 
							|| artifactNameToStatusMap.compareTo("Abstained") == 0){	//$NON-NLS-1$ //$NON-NLS-2$
						requiredReviewsCompletedCount++;
					}else if(artifactNameToStatusMap.compareTo("In progress") == 0){
							requiredReviewerHalfCompletedCount++;
					}
				}
			}
			
			
			int optionalReviewerHalfCompletedCount = 0;
			int optionalReviewsCompletedCount = 0;
			
			//Count all of the optional reviewers for this review
			Set<String> optionalReviews = optionalReviewerToArtifactsMap.keySet();
			//Iterate through all of the optional reviewers and count the number of statuses that have been set
			for(String optionalReviewer : optionalReviews){
				Map<String,String> artifactToStatusMap = optionalReviewerToArtifactsMap.get(optionalReviewer);
				String artifactNameToStatusMap = artifactToStatusMap.get(artifactName);
				//Ignore any artifacts that do not have a status set
				if(artifactNameToStatusMap != null){
					//Optional reviewers only complete an artifact by reviewing or abstaining
					if(artifactNameToStatusMap.compareTo("Reviewed") == 0 
							|| artifactNameToStatusMap.compareTo("Abstained") == 0){	//$NON-NLS-1$ //$NON-NLS-2$
						optionalReviewsCompletedCount++;
					}else if(artifactNameToStatusMap.compareTo("In progress") == 0){
							optionalReviewerHalfCompletedCount++;
					}
				}
			}
			
			//Find all of the required/optional roles that are assigned to this artifact
			//If any of them have the status of "in progress" or has a status representing completion,
			//then we assume that the artifact review status is 'in-progress'.
			if(requiredReviewsCount > 0 && requiredReviewsCompletedCount == requiredReviewsCount){
				artifactStatus = "Completed"; //$NON-NLS-1$
			}else if(requiredReviewsCompletedCount > 0 || requiredReviewerHalfCompletedCount > 0 || optionalReviewsCompletedCount > 0 || optionalReviewerHalfCompletedCount > 0){
				artifactStatus = "In progress"; //$NON-NLS-1$
			}
			
			reviewArtifactResourcePE.addPubElement("reviewArtifact:status",artifactStatus); //$NON-NLS-1$
		}

		
		//Add the Review Comments
		//Find the id of the review
		Element identifier = PublishServiceUtil.getChildElementByTagName(review, "rrm:identifier", 0); ///$NON-NLS-1$
		String reviewId = identifier.getTextContent();
		//Review comments will be found under the comments tag.
		Element commentsElement = PublishServiceUtil.getChildElementByTagName(node, "comments", 0); //$NON-NLS-1$
		//Group all of the comments by Artifact
		Element[] dataSourceElements = PublishServiceUtil.getChildElementsByTagName(commentsElement, "ds:dataSource"); //$NON-NLS-1$
		
		PubElement reviewCommentsElem = aggregateContent.addPubElement("review:reviewComments", null); //$NON-NLS-1$
		Map<String,ArtifactAndParticipantToComments> artifactToParticipantCommentsMap = new HashMap<String,ArtifactAndParticipantToComments>();
		for (Element dataSourceElem : dataSourceElements) {
			Element[] artifactElements = PublishServiceUtil.getChildElementsByTagName(dataSourceElem, "ds:artifact"); //$NON-NLS-1$
			for (Element artifactElem : artifactElements) {
				if(artifactElem != null){
					Element identifierElem = PublishServiceUtil.getChildElementByTagName(artifactElem, "rrm:identifier", 0); //$NON-NLS-1$
					String artifactId = identifierElem.getTextContent();
					//Extract the artifact id
					artifactId = artifactId.substring(0,artifactId.lastIndexOf('#'));

					//Extract the comment
					Element contentElem = PublishServiceUtil.getChildElementByTagName(artifactElem, "ds:content", 0); //$NON-NLS-1$
					Element commentElem = PublishServiceUtil.getChildElementByTagName(contentElem, "comment:comment", 0); //$NON-NLS-1$
					Element commentReviewIdElem = PublishServiceUtil.getChildElementByTagName(commentElem, "comment:reviewId", 0); //$NON-NLS-1$
					
					//Extract the reviewId that this comment belongs to
					String commentReviewId = commentReviewIdElem.getTextContent();
					int lastIndex = commentReviewId.lastIndexOf('/');
					// Only the last path segment of the comment's review id is compared, because
					// the review's own identifier is compared in that form.
					if (lastIndex > -1) {
						commentReviewId = commentReviewId.substring(lastIndex + 1);
					}
					
					//If the comment belongs to this review, add it to the list of comments that should be published
					if(reviewId.compareTo(commentReviewId) == 0){
						Element participantElem = PublishServiceUtil.getChildElementByTagName(commentElem, "comment:author", 0); //$NON-NLS-1$
						String participant = participantElem.getTextContent();
						
						ArtifactAndParticipantToComments artifactAndParticipantToComments = artifactToParticipantCommentsMap.get(artifactId);
						if(artifactAndParticipantToComments == null){
							// Comments are grouped first by artifact, then by author. The first
							// artifact element seen for an artifact key is kept and used later to
							// find its name.
							artifactAndParticipantToComments = new ArtifactAndParticipantToComments(artifactElem,new HashMap<String, Set<Element>>());
							artifactToParticipantCommentsMap.put(artifactId, artifactAndParticipantToComments);
						}
						//Map the artifact to the participant and comment
						Map<String,Set<Element>> participantToCommentsMap = artifactAndParticipantToComments.participantToComments;
						Set<Element> comments = participantToCommentsMap.get(participant);
						//If the comments set is null, then create one and map it to the participant
						if(comments == null){
							// A set is used, so the same comment element added twice appears only
							// once. Order within the set and across the HashMaps is not defined,
							// so the published order of artifacts, participants and comments can
							// vary.
							comments = new HashSet<Element>();
							participantToCommentsMap.put(participant, comments);
						}
						//Add the comment element to the comments set
						comments.add(commentElem);
					}
				}
			}
		}
		
		for(String artifactId : artifactToParticipantCommentsMap.keySet()){
			PubElement reviewArtifactPE = reviewCommentsElem.addPubElement("reviewComment:reviewArtifact", null); //$NON-NLS-1$
			
			//Get the participant and comments for the artifact
			ArtifactAndParticipantToComments artifactAndParticipantToComments = artifactToParticipantCommentsMap.get(artifactId);
			//Map the artifact to the participant and comment
			Map<String,Set<Element>> participantToCommentsMap = artifactAndParticipantToComments.participantToComments;
			
			//Find the artifact name
			Element identifierElem = PublishServiceUtil.getChildElementByTagName(artifactAndParticipantToComments.artifact, "rrm:identifier", 0); //$NON-NLS-1$
			String identifierName = identifierElem.getTextContent();
			identifierName = identifierName.substring(0,identifierName.lastIndexOf('#'));
			// The title is found by the identifier prefix up to '#'. An artifact not listed among
			// the review artifacts gets a null name.
			reviewArtifactPE.addAttribute("name", artifactIdToArtifactName.get(identifierName)); //$NON-NLS-1$
			
			//For each participant that is associated with the artifact
			for(String participant : participantToCommentsMap.keySet()){
				//Create a participant node under the artifact node
				PubElement reviewParticipantPE = reviewArtifactPE.addPubElement("reviewComment:reviewParticipant", null); //$NON-NLS-1$
				reviewParticipantPE.addAttribute("name", participant); //$NON-NLS-1$
				// Required reviewers are looked up before optional ones. A participant in neither
				// map gets an empty status.
				Map<String,String> participantToArtifactStatusMap = requiredReviewerToArtifactsMap.get(participant.substring(participant.lastIndexOf('/')+1));
				if(participantToArtifactStatusMap == null)
					participantToArtifactStatusMap = optionalReviewerToArtifactsMap.get(participant.substring(participant.lastIndexOf('/')+1));
				String statusMapEntry = null;
				if(participantToArtifactStatusMap != null)
					statusMapEntry = participantToArtifactStatusMap.get(artifactId);
				if(statusMapEntry == null)
					statusMapEntry = ""; //$NON-NLS-1$
				reviewParticipantPE.addAttribute("status", statusMapEntry); //$NON-NLS-1$
				
				Set<Element> comments = participantToCommentsMap.get(participant); 
				
				//For each comment that is associated with the participant
				for(Element commentElem : comments){
					PubElement reviewCommentPE = reviewParticipantPE.addPubElement("reviewComment:reviewComment", null); //$NON-NLS-1$
					//Add the datetime to the comment
					Element datetimeElem = PublishServiceUtil.getChildElementByTagName(commentElem, "comment:updated", 0); //$NON-NLS-1$
					reviewCommentPE.addAttribute("datetime", datetimeElem.getTextContent()); //$NON-NLS-1$
					//Add the comment
					Element commentTextElem = PublishServiceUtil.getChildElementByTagName(commentElem, "comment:text", 0); //$NON-NLS-1$
					Element hDivElem = PublishServiceUtil.getChildElementByTagName(commentTextElem, "h:div", 0); //$NON-NLS-1$
					// The comment's HTML div belongs to the source document, so it is deep-copied
					// and imported into the output document before it can be appended.
					reviewCommentPE.getElement().appendChild(artifact.getDocument().importNode(hDivElem.cloneNode(true),true));			
				}
			}
		}
	}
	
	
	/**
	 * This holds one artifact element from the comments feed together with its comments, grouped
	 * by author. It is used only while building the review comments section.
	 */
	private class ArtifactAndParticipantToComments{
		public ArtifactAndParticipantToComments(Element artifact,Map<String, Set<Element>> participantToComments) {
			super();
			this.artifact = artifact;
			this.participantToComments = participantToComments;
		}
		public Element artifact;
		public Map<String,Set<Element>> participantToComments;
		
	}

}
