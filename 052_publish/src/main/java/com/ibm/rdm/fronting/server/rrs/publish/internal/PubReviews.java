/*
 * Turns a source DOM of review resources into a publish data-source document by writing into the
 * given datasource element. For each /resources/resource node, transform adds a ds:artifact
 * carrying title, description, identifier, an about link and format. It then calls
 * doCollaboration, doLocation, doContent and doAggregatedContent in that order, and closes the
 * artifact with an empty ds:traceability. doAggregatedContent does most of the work: it joins
 * participants, per-participant results, the artifacts under review and the comments through maps
 * keyed by trailing URI segments. From those maps it emits participant tallies, a status for each
 * artifact, and comments grouped by artifact and author. The methods share no fields; data flows
 * only through arguments and the target document.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.util.Config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Review-specific publisher. It overrides transform, addMoreNameSpaces, doLocation and
 * doTraceability, and adds its own collaboration, content and aggregated-content steps.
 */
public class PubReviews extends PubResourceBase {

	/**
	 * The result is the datasource's own document, not srcDom, so all output is appended to
	 * datasource in place and the caller receives that same document back.
	 */
	@Override
	public Document transform(Document srcDom, PubResourceContext context, PubElement datasource, boolean resource) throws Exception {
		Document targetDOM = null;
		targetDOM = datasource.getDocument();
		
		// Namespace declarations go onto the data-source root before any child is added, so the
		// prefixes listed in PubResourceXmlNs and the review ones from addMoreNameSpaces are
		// declared once at the top.
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			datasource.addAttribute(ns.getTagName(), ns.getNamespaceUri());
		}

		//add in the extra name spaces
		addMoreNameSpaces(datasource);
		
		// A null query result returns a document that carries only the namespace attributes. An
		// empty list just skips the loop, giving the same output.
		NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource");
		if(null==resourceNodeList){
			return targetDOM;
		}
		int resourceNodeListLength = resourceNodeList.getLength();
		
		
		for(int i = 0; i < resourceNodeListLength; i++) {
			// XPath position() is 1-based, so i+1 selects the same resource as item(i). Matching
			// by local-name() means any prefix works. The resourceContext URI is also copied into
			// projectArea because identifier is overwritten below.
			String identifier = PublishServiceUtil.getNodeValue(srcDom, "/resources/resource[position()="+(i+1)+"]/*[local-name()='RDF']/*[local-name()='Description']/*[local-name()='resourceContext']/@*[local-name()='resource']");
			String projectArea = identifier;
			
			//set item to <ns2:resource> level
			Node resourceNode = resourceNodeList.item(i);
			
			
			//top level
			Element rdf = PublishServiceUtil.getChildElementByTagName(resourceNode, "rdf:RDF", 0);
			// Unlike the XPath above, these lookups use literal prefixed tag names, so the source
			// must use the rdf and rrmReview prefixes exactly.
			Element review = PublishServiceUtil.getChildElementByTagName(rdf, "rrmReview:Review", 0);
						
			PubElement artifact = datasource.addPubElement("ds:artifact", null);
			
			//artifact/title
			{
				// Title, description and identifier are read without null checks, so each review
				// is expected to carry all three.
				Element title = PublishServiceUtil.getChildElementByTagName(review, "dcterms:title", 0);
				PubElement artifactChild = artifact.addPubElement("rrm:title", title.getTextContent());
			}
			//artifact/description
			{
				Element descriptionElement = PublishServiceUtil.getChildElementByTagName(review, "dcterms:description", 0);
				PubElement artifactChild = artifact.addPubElement("rrm:description", descriptionElement.getTextContent());
			}
			//artifact/identifier
			{
				Element identifierElement = PublishServiceUtil.getChildElementByTagName(review, "rrm:identifier", 0);
				// From here on, identifier holds the review's rrm:identifier. That value forms the
				// about URL and is passed on as resourceId. doAggregatedContent compares it with
				// the tail of each comment's reviewId.
				identifier = identifierElement.getTextContent();
				PubElement artifactChild = artifact.addPubElement("rrm:identifier", identifier);
			}
			//artifact/about
			artifact.addPubElement("rrm:about", Config.getInstance().getRDMFrontSideURL()+"/publish/reviews?resourceURI="+identifier);
			//artifact/format
			String mimeType = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource/*[local-name()='RDF']/*[local-name()='Description']/*[local-name()='format']").item(0).getTextContent();
			artifact.addPubElement("rrm:format", mimeType);
			
			
			
			// This call order fixes the child order under ds:artifact: collaboration, location,
			// content, aggregated content, then traceability.
			doCollaboration(artifact, context, i, resourceNode, identifier, projectArea);
			doLocation(artifact, context, i, srcDom, identifier);
			doContent(artifact, i, rdf, identifier);
			doAggregatedContent(artifact, context, i, resourceNode, identifier);
			artifact.addPubElement("ds:traceability", null);
		}
		return targetDOM;
	}
	
	@Override
	public void addMoreNameSpaces(PubElement datasource){
		// All five review schema URIs hang off the configured front-side URL. For example,
		// rrmReview becomes "<front-side URL>/publish/schema/rrmreview", so output namespaces
		// follow that setting.
		datasource.addAttribute("xmlns:rrmReview", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/rrmreview");
		datasource.addAttribute("xmlns:review", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/review");
		datasource.addAttribute("xmlns:reviewParticipant", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/reviewparticipant");
		datasource.addAttribute("xmlns:reviewArtifact", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/reviewartifact");
		datasource.addAttribute("xmlns:reviewComment", Config.getInstance().getRDMFrontSideURL() + "/publish/schema/reviewcomment");
	}
	
	
	
	/**
	 * Reads the second rdf:RDF child (positional argument 1) and its rdf:Description that has an
	 * rdf:about attribute. It then emits creator, created, modified and a comments link under
	 * rrm:collaboration.
	 */
	protected void doCollaboration(PubElement artifact, PubResourceContext context, int index, Node resourceNode, String resourceId, String projectArea) throws Exception {
		Element rdf = PublishServiceUtil.getChildElementByTagName(resourceNode, "rdf:RDF", 1);
		Element description = PublishServiceUtil.getChildElementByTagNameAndAttribute(rdf, "rdf:Description", "rdf:about", 0);
		// The Dublin Core terms prefix is looked up on the element rather than hard-coded, so
		// creator and the dates are found under whatever prefix the source bound. For example, if
		// it is bound to "dcterms", the tag searched is "dcterms:creator".
		String prefix = description.lookupPrefix("http://purl.org/dc/terms/");
		
		Element creatorElement=PublishServiceUtil.getChildElementByTagName(description, prefix + ":creator", 0); 
		String creatorText=creatorElement.getAttribute("rdf:resource");
		
		Element createdElement=PublishServiceUtil.getChildElementByTagName(description, prefix + ":created", 0);
		Element modifiedElement=PublishServiceUtil.getChildElementByTagName(description, prefix + ":modified", 0);
		
		PubElement collaboration = artifact.addPubElement("rrm:collaboration", null);
		
		PubElement creator = collaboration.addPubElement("ds:creator", "");
		if (creatorText != null) {
			creator.addPubElement("rrm:about", creatorText);
			// The alternative link reuses the creator URI's last path segment. A creator ending in
			// "/users/u123" yields
			// ".../resource/itemName/com.ibm.team.repository.Contributor/u123". With no slash,
			// lastIndexOf gives -1, +1 makes 0, and the whole string is used.
			creator.addPubElement("rrm:alternative", Config.getInstance().getJFSServerURL()+"/resource/itemName/com.ibm.team.repository.Contributor/"+creatorText.substring(creatorText.lastIndexOf("/")+1));
		}
		collaboration.addPubElement("rrm:created", createdElement.getTextContent());
		collaboration.addPubElement("rrm:modified", modifiedElement.getTextContent());
		PubElement comments = collaboration.addPubElement("ds:comments", null);
		// The comments link is keyed by resourceId, which is the review's rrm:identifier taken in
		// transform.
		comments.addPubElement("ds:href", Config.getInstance().getRDMFrontSideURL() + "/publish/comments?resourceURI="+resourceId);
	}
	
	/**
	 * The project is taken from the first resourceContext element, in document order, anywhere in
	 * srcDom, since the XPath begins with //.
	 */
	@Override
	protected void doLocation(PubElement artifact, PubResourceContext pubResourceContext, int index, Document srcDom, String resourceId) throws Exception {
		//figure out which project is in here
		String projectArea = "";
		NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[local-name()='resourceContext']");
		if(null != resourceNodeList && resourceNodeList.getLength() > 0){
			// getNamedItem matches the qualified attribute name, so the attribute must be written
			// literally as rdf:resource.
			projectArea = resourceNodeList.item(0).getAttributes().getNamedItem("rdf:resource").getTextContent();
			
			PubElement location = artifact.addPubElement("ds:location", null);
			PubElement project = location.addPubElement("ds:project", null);
			PubResourceContext.MetaInfo projectInfo = pubResourceContext.getProjectInfo(projectArea, true);
			PubElement dcTitle = project.addPubElement("rrm:title", projectInfo.title);
			// Each child is added and then removed again if empty. This keeps the order title,
			// description, about, alternative while dropping blanks, and ds:project itself is
			// removed if nothing is left in it.
			if(dcTitle.isEmpty()){
				dcTitle.getElement().getParentNode().removeChild(dcTitle.getElement());
			}
			PubElement dcDescription = project.addPubElement("rrm:description", projectInfo.description);
			if(dcDescription.isEmpty()){
				dcDescription.getElement().getParentNode().removeChild(dcDescription.getElement());
			}
			// For a project URI ending in "/_abc", about becomes
			// ".../resource/itemOid/com.ibm.team.process.ProjectArea/_abc". The raw project URI
			// goes into rrm:alternative.
			String alternative = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + projectArea.substring(projectArea.lastIndexOf("/") + 1);
			PubElement dcAbout = project.addPubElement("rrm:about", alternative);
			if(dcAbout.isEmpty()){
				dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
			}
			PubElement dcAlternative = project.addPubElement("rrm:alternative", projectArea);
			if(dcAlternative.isEmpty()){
				dcAlternative.getElement().getParentNode().removeChild(dcAlternative.getElement());
			}
			if(project.isEmpty()){
				project.getElement().getParentNode().removeChild(project.getElement());
			}
		} else {
			// When no resourceContext exists, an empty ds:location is still added, so every
			// artifact has a location element in the same position.
			PubElement location = artifact.addPubElement("ds:location", null);
		}
	}
	
	
	/**
	 * Adds only an empty ds:content, which keeps the element slot between location and aggregated
	 * content.
	 */
	public void doContent(PubElement artifact, int index, Node rdf, String resourceId) {
		PubElement content = artifact.addPubElement("ds:content", null);
	}
	
	/**
	 * Reads the review from the first rdf:RDF and its results from the third. It writes four
	 * review fields, then participants with tallies, artifacts with a derived status, and finally
	 * comments for this review grouped by artifact and author.
	 */
	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index, Node resourceNode, String resourceId) {
		
		PublishServiceUtil.printDom(resourceNode.getOwnerDocument(),"c:\\reviews.xml");
		
		Element rdf = PublishServiceUtil.getChildElementByTagName(resourceNode, "rdf:RDF", 0);
		Element review = PublishServiceUtil.getChildElementByTagName(rdf, "rrmReview:Review", 0);
		// artifactReviews.length is the baseline count of artifacts each participant starts with
		// as not started.
		Element[] participants = PublishServiceUtil.getChildElementsByTagName(review, "rrmReview:hasParticipant");
		Element[] artifactReviews = PublishServiceUtil.getChildElementsByTagName(review, "rrmReview:hasArtifactReview");
		
		PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent", null);
		PubElement reviewChild;
		//aggregatedContent/dueDate
		{
			Element reviewDueDate = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewDueDate", 0);
			// Each of these four fields is added even when its source element is missing, with
			// null text. The output therefore always has dueDate, startDate, instructions and
			// state, in that order.
			if(null != reviewDueDate && null != reviewDueDate.getTextContent()){
				reviewChild = aggregatedContent.addPubElement("review:dueDate", reviewDueDate.getTextContent());					
			} else {
				reviewChild = aggregatedContent.addPubElement("review:dueDate", null);
			}
		}
		//aggregatedContent/startDate
		{
			Element reviewTimestamp = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewTimestamp", 0);
			if(null != reviewTimestamp && null != reviewTimestamp.getTextContent()){
				reviewChild = aggregatedContent.addPubElement("review:startDate", reviewTimestamp.getTextContent());					
			} else {
				reviewChild = aggregatedContent.addPubElement("review:startDate", null);
			}
		}
		//aggregatedContent/instructions
		{
			Element reviewInstructions = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewInstructions", 0);
			if(null != reviewInstructions && null != reviewInstructions.getTextContent()){
				reviewChild = aggregatedContent.addPubElement("review:instructions", reviewInstructions.getTextContent());					
			} else {
				reviewChild = aggregatedContent.addPubElement("review:instructions", null);
			}
		}
		
		
		//aggregatedContent/state
		{
			Element reviewStatus = PublishServiceUtil.getChildElementByTagName(review, "rrmReview:reviewStatus", 0);
			if(null != reviewStatus && null != reviewStatus.getTextContent()){
				reviewChild = aggregatedContent.addPubElement("review:state", reviewStatus.getTextContent());					
			} else {
				reviewChild = aggregatedContent.addPubElement("review:state", null);
			}
		}		
		
		
		
		
		//create a lookup map for quick access	
		PubElement reviewParticipants = aggregatedContent.addPubElement("review:reviewParticipants", null);
		
		// Three maps keyed by the participant's last URI segment. The first maps to the
		// participant's output element. The other two map to an artifactId-to-status map, and each
		// participant lands in exactly one of them. A repeated name produces two output elements,
		// but the maps keep only the later one, so only that element later receives counts.
		Map<String, PubElement> reviewParticipantMap = new HashMap<String, PubElement>(participants.length);
		Map<String,Map<String,String>> requiredReviewPartipantMap = new HashMap<String,Map<String,String>>(participants.length);
		Map<String,Map<String,String>> optionalReviewPartipantMap = new HashMap<String,Map<String,String>>(participants.length);
		for(Element hasParticipant : participants) {
			//empty participant check
			Element participantInfo = PublishServiceUtil.getChildElementByTagName(hasParticipant, "rrmReview:ParticipantInfo", 0);
			// A participant without ParticipantInfo gets no output element and enters no map.
			if(null != participantInfo){

				//reviewRole
				String reviewRole = "";
				{
					Element reviewRoleElement = PublishServiceUtil.getChildElementByTagName(participantInfo, "rrmReview:reviewRole", 0);
					if(null != reviewRoleElement){
						reviewRole = reviewRoleElement.getTextContent();
					}
				}
				//participant
				String participantName = "";
				{
					Element contributor = PublishServiceUtil.getChildElementByTagName(participantInfo, "dc:contributor", 0);
					if(null != contributor){
						participantName = contributor.getAttribute("rdf:resource");						
					}
				}
				
				PubElement reviewParticipant = reviewParticipants.addPubElement("reviewParticipant:reviewParticipant", null);
				// Only the last path segment is kept. When there is no contributor, the name is
				// "", so such participants all share the key "".
				participantName = participantName.substring(participantName.lastIndexOf('/')+1);
				reviewParticipantMap.put(participantName, reviewParticipant);
				PubElement participantChild = reviewParticipant.addPubElement("reviewParticipant:name", participantName);					
				participantChild = reviewParticipant.addPubElement("reviewParticipant:reviewRole", reviewRole);	
				// compareTo()==0 is an exact, case-sensitive match. "Approver" and "Required
				// Reviewer" count as required; every other role, including an empty one, counts as
				// optional. The repeated substring on the next lines changes nothing, since the
				// name has no slash left.
				if ( reviewRole.compareTo("Approver") == 0 || reviewRole.compareTo("Required Reviewer") == 0 ){
					requiredReviewPartipantMap.put(participantName.substring(participantName.lastIndexOf('/')+1), new HashMap<String,String>(artifactReviews.length));
				} else {
					optionalReviewPartipantMap.put(participantName.substring(participantName.lastIndexOf('/')+1), new HashMap<String,String>(artifactReviews.length));
				}
			}
		}
		
		//fill out the artifacts not started
		Element resultsRdf = PublishServiceUtil.getChildElementByTagName(resourceNode, "rdf:RDF", 2);
		// Per-participant results come from the third rdf:RDF child (positional argument 2).
		Element reviewResults = PublishServiceUtil.getChildElementByTagName(resultsRdf, "rrmReview:ReviewResults", 0);
		Element[] participantResults = PublishServiceUtil.getChildElementsByTagName(reviewResults, "rrmReview:hasParticipantResult");
		for(Element hasParticipantResult : participantResults) {
			
			Element participantResult = PublishServiceUtil.getChildElementByTagName(hasParticipantResult, "rrmReview:ParticipantResult", 0);
			
			Element hasParticipant = PublishServiceUtil.getChildElementByTagName(participantResult, "rrmReview:hasParticipant", 0);
			String name = hasParticipant.getAttribute("rdf:resource");
			name = name.substring(name.lastIndexOf('/')+1);
			
			// Both lookups are null for a result whose participant had no ParticipantInfo. Its
			// statuses are then tallied but stored nowhere, and no output is written for it.
			Map<String,String> requiredReviewParticipant = requiredReviewPartipantMap.get(name);
			Map<String,String> optionalReviewParticipant = optionalReviewPartipantMap.get(name);
			
			PubElement reviewParticipant = reviewParticipantMap.get(name);
			
			Element[] artifactResults = PublishServiceUtil.getChildElementsByTagName(participantResult, "rrmReview:hasArtifactResult");
			
			// Tallies start with every artifact not started, and each recognised status subtracts
			// one. With 5 artifacts and results Approved, Reviewed and In progress, the output is
			// notStarted 2, approved 1, reviewed 1. In progress only subtracts. An unrecognised
			// non-empty status is stored but not counted, and an empty status is ignored entirely.
			int artifactsNotStarted = artifactReviews.length;
			int artifactsApproved = 0;
			int artifactsDisapproved = 0;
			int artifactsReviewed = 0;
			int artifactsAbstained = 0;
			
			for(Element hasArtifactResult : artifactResults) {
				Element artifactResult = PublishServiceUtil.getChildElementByTagName(hasArtifactResult, "rrmReview:ArtifactResult", 0);
				Element artifactId = PublishServiceUtil.getChildElementByTagName(artifactResult, "rrmReview:artifactId", 0);
				Element participantResultStatus = PublishServiceUtil.getChildElementByTagName(artifactResult, "rrmReview:participantResultStatus", 0);
				String participantStatus = participantResultStatus.getTextContent();
				if((null != participantStatus) && (participantStatus.length() > 0)) {
					// Get the identifier for the artifact (it may have a query)
					String artifactIdText = artifactId.getTextContent();
					// Normalises the artifact URI to its last segment without any query.
					// ".../_a1?revision=3" and ".../_a1" both give "_a1". The same rule is applied
					// when listing artifacts, so the keys match.
					if(artifactIdText.lastIndexOf('?') != -1) {
						artifactIdText = artifactIdText.substring(artifactIdText.lastIndexOf('/')+1, artifactIdText.lastIndexOf('?'));
					} else {
						artifactIdText = artifactIdText.substring(artifactIdText.lastIndexOf('/')+1);
					}
					
					// A later result for the same artifact overwrites the earlier status in the
					// participant's map.
					if(requiredReviewParticipant != null) {
						requiredReviewParticipant.put(artifactIdText, participantStatus);
					} else if(optionalReviewParticipant != null) {
						optionalReviewParticipant.put(artifactIdText, participantStatus);
					}
					
					if(participantStatus.compareTo("Approved") == 0) {
						artifactsNotStarted -= 1;
						artifactsApproved += 1;
					} else if(participantStatus.compareTo("Disapproved") == 0) {
						artifactsNotStarted -= 1;
						artifactsDisapproved += 1;
					} else if(participantStatus.compareTo("Reviewed") == 0) {
						artifactsNotStarted -= 1;
						artifactsReviewed += 1;
					} else if(participantStatus.compareTo("Abstained") == 0) {
						artifactsNotStarted -= 1;
						artifactsAbstained += 1;
					} else if(participantStatus.compareTo("In progress") == 0) {
						artifactsNotStarted -= 1;
					}
				}
			}
			
			// The skip comes after tallying, so a result whose participant was never listed
			// changes nothing in the output.
			if(reviewParticipant == null) {
				continue;
			}
			reviewParticipant.addPubElement("reviewParticipant:artifactsNotStarted", Integer.toString(artifactsNotStarted));
			reviewParticipant.addPubElement("reviewParticipant:artifactsApproved", Integer.toString(artifactsApproved));
			reviewParticipant.addPubElement("reviewParticipant:artifactsDisapproved", Integer.toString(artifactsDisapproved));
			reviewParticipant.addPubElement("reviewParticipant:artifactsAbstained", Integer.toString(artifactsAbstained));
			reviewParticipant.addPubElement("reviewParticipant:artifactsReviewed", Integer.toString(artifactsReviewed));
		}
		
		// A listed participant with no result entry still has only its name and role, that is two
		// children. It receives defaults: all artifacts not started and zero for the rest.
		for(PubElement reviewParticipant : reviewParticipantMap.values()) {
			NodeList childNodeList = reviewParticipant.getChildNodes();
			if(childNodeList.getLength() == 2) {
				//They are all not started
				reviewParticipant.addPubElement("reviewParticipant:artifactsNotStarted", Integer.toString(artifactReviews.length));
				reviewParticipant.addPubElement("reviewParticipant:artifactsApproved", "0");
				reviewParticipant.addPubElement("reviewParticipant:artifactsDisapproved", "0");
				reviewParticipant.addPubElement("reviewParticipant:artifactsAbstained", "0");
				reviewParticipant.addPubElement("reviewParticipant:artifactsReviewed", "0");
			}
		}
		
		PubElement reviewArtifacts = aggregatedContent.addPubElement("review:reviewArtifacts", null);
		
		// Maps a normalised artifact id to its title, for naming the comment groups further down.
		Map<String,String> artifactIdToTitle = new HashMap<String,String>();
		
		for(Element hasArtifactReview : artifactReviews) {
			Element reviewArtifactElement = PublishServiceUtil.getChildElementByTagName(hasArtifactReview, "rrmReview:ReviewArtifact", 0);
			
			Element titleElement = PublishServiceUtil.getChildElementByTagName(reviewArtifactElement, "dcterms:title", 0);
			Element modifiedElement = PublishServiceUtil.getChildElementByTagName(reviewArtifactElement, "dcterms:modified", 0);
			
			// Get the identifier for the artifact (it may have a query)
			Element artifactElement = PublishServiceUtil.getChildElementByTagName(reviewArtifactElement, "rrmReview:artifactId", 0);
			String artifactIdText = artifactElement.getTextContent();
			if(artifactIdText.lastIndexOf('?') != -1) {
				artifactIdText = artifactIdText.substring(artifactIdText.lastIndexOf('/')+1, artifactIdText.lastIndexOf('?'));
			} else {
				artifactIdText = artifactIdText.substring(artifactIdText.lastIndexOf('/')+1);
			}
			
			artifactIdToTitle.put(artifactIdText, titleElement.getTextContent());
			
			PubElement reviewArtifact = reviewArtifacts.addPubElement("reviewArtifact:reviewArtifact", null);
			PubElement reviewArtifactChild = reviewArtifact.addPubElement("reviewArtifact:name", titleElement.getTextContent());			
			
			PubResourceContext.DescribeInfo describeInfo = null;
			// Any exception from getDescribeInfo leaves describeInfo null. The artifact is still
			// emitted, just without reviewArtifact:id.
			try{
				 describeInfo = context.getDescribeInfo(artifactIdText, true);
			} catch(Exception ex){					
			}
			if (describeInfo != null) { 
				reviewArtifactChild = reviewArtifact.addPubElement("reviewArtifact:id", describeInfo.identifier);
			}
			if(null != modifiedElement){
				reviewArtifactChild = reviewArtifact.addPubElement("reviewArtifact:version", modifiedElement.getTextContent());
			}
			
			// "Not started" survives only when there is at least one required participant but no
			// required or optional participant has completed or started this artifact.
			String reviewArtifactStatus = "Not started";
			Set<String> requiredReviewParticipantNames = requiredReviewPartipantMap.keySet();
			
			int requiredReviewParticipantCount = requiredReviewParticipantNames.size();
			int requiredCompleted = 0;
			int requiredInProgress = 0;
			for(String requiredReviewParticipantName : requiredReviewParticipantNames) {
				Map<String,String> requiredReviewParticipant = requiredReviewPartipantMap.get(requiredReviewParticipantName);
				String requiredReviewParticipantReviewArtifactStatus = requiredReviewParticipant.get(artifactIdText);
				if(requiredReviewParticipantReviewArtifactStatus!=null){
					// For required participants, Approved, Disapproved, Reviewed and Abstained all
					// count as completed. A missing status counts as neither completed nor in
					// progress.
					if(!( requiredReviewParticipantReviewArtifactStatus.compareTo("Approved") == 0 
							|| requiredReviewParticipantReviewArtifactStatus.compareTo("Disapproved") == 0 
								|| requiredReviewParticipantReviewArtifactStatus.compareTo("Reviewed") == 0 
									|| requiredReviewParticipantReviewArtifactStatus.compareTo("Abstained") == 0 )){
						if( requiredReviewParticipantReviewArtifactStatus.compareTo("In progress") == 0 ){
							requiredInProgress++;
						}
					} else {
						requiredCompleted++;
					}
				}
			}
			
			Set<String> optionalReviewParticipantNames = optionalReviewPartipantMap.keySet();
			int optionalCompleted = 0;
			int optionalInProgress = 0;
			for(String optionalReviewParticipantName : optionalReviewParticipantNames) {
				Map<String,String> optionalReviewParticipant = optionalReviewPartipantMap.get(optionalReviewParticipantName);
				String optionalReviewParticipantReviewArtifactStatus = optionalReviewParticipant.get(artifactIdText);
				if(optionalReviewParticipantReviewArtifactStatus!=null){
					// For optional participants, only Reviewed and Abstained count as completed.
					// Approved or Disapproved from an optional participant adds to neither
					// counter.
					if(!( optionalReviewParticipantReviewArtifactStatus.compareTo("Reviewed") == 0 
							|| optionalReviewParticipantReviewArtifactStatus.compareTo("Abstained") == 0 )){
						if( optionalReviewParticipantReviewArtifactStatus.compareTo("In progress") == 0 ){
							optionalInProgress++;
						}
					} else {
						optionalCompleted++;
					}
				}
			}
			
			// With no required participants the status is "". With 2 required participants, one
			// Approved and one without a status, requiredCompleted is 1, not 2, and greater than
			// zero, so the status becomes "In progress".
			if(requiredReviewParticipantCount == 0) {
				reviewArtifactStatus = "";
			} else if(requiredCompleted == requiredReviewParticipantCount) {
				reviewArtifactStatus = "Completed";
			} else if((requiredCompleted > 0) || (requiredInProgress > 0) || (optionalCompleted > 0) || (optionalInProgress > 0)) {
				reviewArtifactStatus = "In progress";
			}
			reviewArtifact.addPubElement("reviewArtifact:status", reviewArtifactStatus);
		}
		
		// Comments are read from an unprefixed "comments" child of the resource node, then through
		// each ds:dataSource and its ds:artifact children.
		Element commentsElement = PublishServiceUtil.getChildElementByTagName(resourceNode, "comments", 0);

		Element[] dataSources = PublishServiceUtil.getChildElementsByTagName(commentsElement, "ds:dataSource");

		PubElement reviewComments = aggregatedContent.addPubElement("review:reviewComments", null);

		//artifact -> (participant, comment)
		Map<String,ArtifactAndParticipantToComments> artifactToParticipantCommentsMap = new HashMap<String,ArtifactAndParticipantToComments>();
		
		for(Element dataSource : dataSources) {
			Element[] artifacts = PublishServiceUtil.getChildElementsByTagName(dataSource, "ds:artifact");
			for(Element artifactElement : artifacts) {
				if(artifactElement == null) {
					continue;
				}
				//first, make sure that the comments are for this review
				Element identifier = PublishServiceUtil.getChildElementByTagName(artifactElement, "rrm:identifier", 0);
				String identifierText = identifier.getTextContent();
				// Each comment identifier must contain '#', since the part before the last '#' is
				// the grouping key. Without one, substring(0, -1) throws.
				identifierText = identifierText.substring(0, identifierText.lastIndexOf('#'));
				
				Element content = PublishServiceUtil.getChildElementByTagName(artifactElement, "ds:content", 0);
				Element commentElement = PublishServiceUtil.getChildElementByTagName(content, "comments:comments", 0);
				Element commentReviewIdElement = PublishServiceUtil.getChildElementByTagName(commentElement, "comments:reviewId", 0);
				String commentReviewId = (commentReviewIdElement == null) ? null : commentReviewIdElement.getTextContent();
				
				// if this comment is not related to a review, don't add it to the dataset
				if((commentReviewId == null) || commentReviewId.equals("")) {
					// Skips only the current artifact; the rest of this dataSource is still
					// scanned.
					continue;
				}
				// if this comment was not for this review, don't add it to the dataset
				commentReviewId = commentReviewId.substring(commentReviewId.lastIndexOf('/')+1);
				// Only comments whose reviewId ends in exactly this review's identifier are kept.
				if(!commentReviewId.equals(resourceId)) {
					continue;
				}
				
				Element participantElement = PublishServiceUtil.getChildElementByTagName(commentElement, "comments:author", 0);
				
				String participantText = participantElement.getTextContent();
				
				// Get the map for the artifact
				ArtifactAndParticipantToComments artifactAndParticipantToComments = artifactToParticipantCommentsMap.get(identifierText);
				// The first ds:artifact seen for an identifier is kept as the representative.
				// Later comments on the same identifier only add to its author sets.
				if(artifactAndParticipantToComments == null) {
					artifactAndParticipantToComments = new ArtifactAndParticipantToComments(artifactElement, new HashMap<String,Set<Element>>());
					artifactToParticipantCommentsMap.put(identifierText, artifactAndParticipantToComments);
				} 
				Map<String,Set<Element>> participantToComments = artifactAndParticipantToComments.participantToComments;
				
				// Get the set of comments for the participant
				Set<Element> comments = participantToComments.get(participantText);
				if(comments == null) {
					comments = new HashSet<Element>();
					participantToComments.put(participantText, comments);
				}
				
				comments.add(commentElement);
			}
		}
		
		// The maps and sets here are HashMap and HashSet, so artifacts, authors and comments come
		// out in no defined order, not in source order.
		for(String artifactId : artifactToParticipantCommentsMap.keySet()) {
			PubElement reviewArtifact = reviewComments.addPubElement("reviewComment:reviewArtifact", null);
			ArtifactAndParticipantToComments artifactAndParticipantToComments = artifactToParticipantCommentsMap.get(artifactId);
			Map<String,Set<Element>> participantToComments = artifactAndParticipantToComments.participantToComments;
			
			Element identifier = PublishServiceUtil.getChildElementByTagName(artifactAndParticipantToComments.artifact, "rrm:identifier", 0);
			String identifierText = identifier.getTextContent();
			identifierText = identifierText.substring(0, identifierText.lastIndexOf('#'));
			reviewArtifact.addAttribute("name", artifactIdToTitle.get(identifierText));
			
			for(String participant : participantToComments.keySet()) {
				PubElement reviewParticipant = reviewArtifact.addPubElement("reviewComment:reviewParticipant", null);
				reviewParticipant.addAttribute("name", participant);
				// The author's status is looked up by the last segment of the author text, first
				// among required and then among optional participants. The status attribute is
				// omitted when the author is in neither map.
				Map<String,String> artifactToStatusMap = requiredReviewPartipantMap.get(participant.substring(participant.lastIndexOf('/')+1));
				if(artifactToStatusMap == null) {
					artifactToStatusMap = optionalReviewPartipantMap.get(participant.substring(participant.lastIndexOf('/')+1));
				}
				if(artifactToStatusMap != null) {
					reviewParticipant.addAttribute("status", artifactToStatusMap.get(artifactId));
				}
				
				Set<Element> comments = participantToComments.get(participant);
				for(Element comment : comments) {

					String datetime;
					PubElement reviewComment = reviewParticipant.addPubElement("reviewComment:reviewComment", null);
					{
						Element updated = PublishServiceUtil.getChildElementByTagName(comment, "comments:updated", 0);
						// Each comment's datetime attribute is copied from its comments:updated
						// element.
						datetime = updated.getTextContent();
						reviewComment.addAttribute("datetime", datetime);
					}
					Element commentText = PublishServiceUtil.getChildElementByTagName(comment, "comments:text", 0);
					Element hDiv = PublishServiceUtil.getChildElementByTagName(commentText, "h:div", 0);
					
					// The comment body comes from another Document, so it must be imported into
					// the output document before it can be appended. Appending it directly would
					// raise a DOM wrong-document error.
					reviewComment.getElement().appendChild(artifact.getDocument().importNode(hDiv.cloneNode(true), true));				
				}
			}
		}
	}
	
	
	/**
	 * Adds nothing and returns null. transform itself appends the empty ds:traceability element.
	 */
	@Override
	public Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, int index, Document srcDom, String resourceId) {
		return null;
	}

	/**
	 * Pairs the representative ds:artifact element with an author-to-comments map. Both fields are
	 * public and are filled in by doAggregatedContent as it scans the comments.
	 */
	private class ArtifactAndParticipantToComments {
		public Element artifact;
		public Map<String,Set<Element>> participantToComments;
		
		public ArtifactAndParticipantToComments(Element artifact, Map<String,Set<Element>> participantToComments) {
			this.artifact = artifact;
			this.participantToComments = participantToComments;
		}
	}
}
