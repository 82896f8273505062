/*
 * Turns the changes made to a review resource into notifications for its participants and owner.
 * buildNotification returns nothing when the updated review is in Draft. Otherwise it classifies
 * each property-value change and each structural change as a review event, then passes each event
 * type to its own builder. Several events of one kind are merged into one notification, whose
 * recipient list grows with each event. The builders read the title, owner, participants, due
 * date, instructions and configurations from the original or updated Jena model, and compose HTML
 * bodies from localized message templates with the inserted values escaped.
 * buildReviewDeletedNotification is a separate entry point for a deleted review.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.diff.IRDFChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IRDFStructuralChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.RDFStructureChangeType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Every member is static and the only fields are the two constant properties below, so separate
 * calls share no state.
 */
public class ReviewApprovalNotificationBuilder {

	/** The global configuration a review was created in, in the review vocabulary. */
	private static final Property GLOBAL_CONFIGURATION = ResourceFactory.createProperty(RRMReviews.getURI(), "globalConfiguration"); //$NON-NLS-1$

	/** The local configuration a review was created in, in the review vocabulary. */
	private static final Property CONFIGURATION = ResourceFactory.createProperty(RRMReviews.getURI(), "configuration"); //$NON-NLS-1$

	/**
	 * Returns the notifications in the order their events are met. The list is empty when the
	 * updated review is Draft or when no event yields a notification. currentUser is only used to
	 * keep a participant from being told about their own result change.
	 */
	public static List<ReviewNotification> buildNotification(IResourceDiffDescriptor diffs, String currentUser){
		
		List<ReviewNotification> reviewNotifications = new ArrayList<ReviewNotification>();
		
		//Ignore review changes if review is in draft state
		ReviewStatus status = getStatusFromModel(diffs.getUpdatedResource());
		// The status is read from the updated model, so a Draft to Started change still passes,
		// because its updated status is Started.
		if (status != null && status == ReviewStatus.Draft) {
			return reviewNotifications;
		}
		
		// Value-change events come before structural ones in this list. A ReviewStarted event is
		// therefore handled before any ParticipantAdded event from the same diff, and the
		// isNewReview check below relies on that.
		List<ReviewApprovalEvent> reviewEvents = computeEventsFromDiffs(diffs);
		
		ReviewNotification reviewChangedNotification = null;
		ReviewNotification participantAddedNotification = null;
		ReviewNotification participantRemovedNotification = null;
		// Keyed by the to value followed by the from value of a role change, so participants with
		// the same role transition share one notification.
		Map<String, ReviewNotification> roleChangedList = new HashMap<String, ReviewNotification>();
		boolean isNewReview = false;
		
		// Events of type Unknown match no case and are skipped.
		for (ReviewApprovalEvent reviewEvent : reviewEvents){
			switch (reviewEvent.getEventType()){
				case ReviewStarted:
					isNewReview = true;
					ReviewNotification notification = buildReviewStartedNotification(diffs);
					reviewNotifications.add(notification);
					
					break;
				case ParticipantReviewRoleChanged:
					// Returns null when a notification for the same role transition already
					// exists; the participant is then added to that notification's recipients
					// instead.
					notification = buildParticipantReviewRoleChangedNotification(diffs, reviewEvent.getAssociatedChange(), roleChangedList);
					if(notification != null){
						reviewNotifications.add(notification);
					}
					break;
				case ParticipantRemoved:
					// The first removal creates the notification and adds it to the result. Each
					// later removal only appends its contributor to the same object's recipients,
					// so one message goes to every removed participant.
					if (participantRemovedNotification == null){
						participantRemovedNotification = buildParticipantRemovedNotification(diffs,reviewEvent.getAssociatedChange(),participantRemovedNotification);
						reviewNotifications.add(participantRemovedNotification);
					}
					else{
						buildParticipantRemovedNotification(diffs,reviewEvent.getAssociatedChange(),participantRemovedNotification);
					}
					break;
					
				case ParticipantAdded:
					
					//Ignore any participant changes when the review is started.
					//The review started notification already goes to all participants, so only one email is sent
					if (isNewReview){
						// continue moves on to the next event in the loop, so no participant-added
						// notification is built.
						continue;
					}
					
					
					if (participantAddedNotification == null){
						participantAddedNotification = buildParticipantAddedNotification(diffs, reviewEvent.getAssociatedChange(), participantAddedNotification);
						reviewNotifications.add(participantAddedNotification);
					}
					else{
						buildParticipantAddedNotification(diffs, reviewEvent.getAssociatedChange(), participantAddedNotification);
					}
					
					break;

				case ReviewArtifactAdded:
				case ReviewArtifactRemoved:
				case ReviewPropertyAdded:
				case ReviewPropertyChanged:
					// Only one review-changed notification is built per call, because its builder
					// walks every change in the diff itself and covers all artifact and property
					// changes at once.
					if (reviewChangedNotification == null){
						reviewChangedNotification = buildReviewChangedNotification(diffs);
						reviewNotifications.add(reviewChangedNotification);
					}		
					break;
					
				case ParticipantResultChanged:
					// Only isDone changes lead to a message. participantResultStatus changes also
					// produce this event type but are dropped here.
					if(resultChangesContainStatusReset(reviewEvent)){
						//Add participant notification with status reset
						ReviewNotification participantResultChangedNotification = buildParticipantResultPropertyChangeNotification(diffs, currentUser);
						if(participantResultChangedNotification.getRecipients().size() > 0){
							//Only send the email if there are recipients
							reviewNotifications.add(participantResultChangedNotification);
						}
					}	
					break;
					
					
			}
		}

		return reviewNotifications;
	}
	
	/**
	 * Builds exactly one notification, or none when the updated model's status is Draft.
	 */
	public static List<ReviewNotification> buildReviewDeletedNotification(IResourceDiffDescriptor diffs) {
	
		List<ReviewNotification> reviewNotifications = new ArrayList<ReviewNotification>();
		//Ignore delete review changes if review is in draft state
		ReviewStatus status = getStatusFromModel(diffs.getUpdatedResource());
		if (status != null && status == ReviewStatus.Draft) {
			return reviewNotifications;
		}
		
		ReviewNotification notification = doBuildReviewDeletedNotification(diffs);
		reviewNotifications.add(notification);
		return reviewNotifications;

	}
	
	private static ReviewNotification doBuildReviewDeletedNotification(IResourceDiffDescriptor diffs) {

		// The subject binds the raw title, while the body binds the escaped title because the body
		// is HTML.
		String reviewName = diffs.getResourceTitle();        
        String subject = NLS.bind(CommonMessages.Review_Deleted_Message_Subject, new String[]{reviewName});
        //No {@link} in the content since the review is already deleted and links back to review resource aren't guaranteed to work
        String body = NLS.bind(CommonMessages.Review_Deleted_Message_Subject, new String[]{escapeHtml(reviewName)});
        
		// Recipients are every participant listed in the updated model, plus the owner.
		List<String> participants = getAllParticipantsFromModel(diffs.getUpdatedResource());
		String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
	    return newNotification(subject, body, ownerUri,  participants);
	}

	/**
	 * Goes to every participant and the owner at once, which is why buildNotification skips
	 * participant-added events after a start.
	 */
	private static ReviewNotification buildReviewStartedNotification(
			IResourceDiffDescriptor diffs ) {

		String reviewName = diffs.getResourceTitle();        
        String subject = NLS.bind(CommonMessages.Review_Started_Message_Subject, new String[]{reviewName});
        String content = getInviteContent(diffs, reviewName);
	    List<String> participants = getAllParticipantsFromModel(diffs.getUpdatedResource());
	    String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
	    return newNotification(subject, content, ownerUri,  participants);
		
	}

	/**
	 * Reads from the original model, not the updated one, and takes the first object of the
	 * property found anywhere in that model. If the property is absent, it returns the empty
	 * string.
	 */
	private static String getPropertyValueFromDescriptor(IResourceDiffDescriptor diffs, Property requiredProperty) {
		
		Model reviewModel = diffs.getOriginalResource();
        NodeIterator valueNodes = reviewModel.listObjectsOfProperty(requiredProperty);
        String value = "";
        if (valueNodes.hasNext()){
        	value =  valueNodes.nextNode().toString();
        }
        
		return value;
	}

	/**
	 * Builds a message for one participant whose role changed. It scans the value changes on the
	 * same resource as the associated change. The key is the to value followed by the from value,
	 * so a change from A to B gives the key BA. If a notification with that key already exists,
	 * this participant joins its recipients and null is returned. Otherwise the new notification
	 * is stored under the key.
	 */
	private static ReviewNotification buildParticipantReviewRoleChangedNotification(
			IResourceDiffDescriptor diffs, IRDFChange associatedChange, 
			Map<String, ReviewNotification> roleChangedList) {
		
		String key = null;
		String reviewName = diffs.getResourceTitle();        
        String subject = NLS.bind(CommonMessages.Review_Changed, new String[]{reviewName});
        StringBuilder contentBuilder = new StringBuilder();
        
        for(IRDFPropertyValueChange change : diffs.getChanges(IRDFPropertyValueChange.class)){
        	if(associatedChange.getResourceUri().equals(change.getResourceUri())){
        		// When several value changes share the resource, key ends up holding the values of
        		// the last one checked.
        		key = new StringBuilder(String.valueOf(change.getTo())).append(change.getFrom()).toString();
        		if(roleChangedList.containsKey(key)){
        			roleChangedList.get(key).getRecipients().add(associatedChange.getResourceUri());
        			return null;
        		}
        		String message = getMessageForChange(change);
        		if (message != null){
        			contentBuilder.append(message);
        		}	
        	}
        }
        String webResourceUri = diffs.getResourceUri();
        String accessResourceMessage = NLS.bind(CommonMessages.Review_Message_Access_The_Review, new String[]{buildLink(reviewName, webResourceUri)});
        // A line break separates the change lines from the review link.
        contentBuilder.append(new StringBuilder("<br>").append(accessResourceMessage).toString());

        
        List<String> participants = new ArrayList<String>();
        // The only recipient is the resource URI of the associated change; newNotification then
        // adds the owner.
        participants.add(associatedChange.getResourceUri());
        
        String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
        ReviewNotification reviewNotification = newNotification(subject, contentBuilder.toString(), ownerUri,  participants);
        if(key != null){
        	roleChangedList.put(key, reviewNotification);
        }
		return reviewNotification;
	}

	/**
	 * Builds one summary for the whole diff. It has a line for each value change that
	 * getMessageForChange knows, one grouped block for added artifacts, one for removed artifacts,
	 * a property-added line for each other structural change, and then a link to the review.
	 * Participant structural changes add nothing here, since added and removed participants get
	 * their own notifications.
	 */
	private static ReviewNotification buildReviewChangedNotification(
			IResourceDiffDescriptor diffs) {
		
		// These flags make each grouped artifact block appear at most once, because
		// getArtifactAddedContent and getArtifactRemovedContent each collect every matching change
		// in one pass.
		boolean hasReportedArtifactAdditions = false;
		boolean hasReportedArtifactRemovals = false;
				
		String reviewName = diffs.getResourceTitle();        
        String subject = NLS.bind(CommonMessages.Review_Changed, new String[]{reviewName});
        StringBuilder contentBuilder = new StringBuilder();

        for(IRDFPropertyValueChange change : diffs.getChanges(IRDFPropertyValueChange.class)){
        	String message = getMessageForChange(change);
        	if (message != null){
        		contentBuilder.append(message);
        	}
        }
		
		for(IRDFStructuralChange change : diffs.getChanges(IRDFStructuralChange.class)){
			boolean isParticipantProperty = RRMReviews.hasParticipant.getURI().equals(change.getPropertyUri());
			boolean isArtifactProperty = RRMReviews.hasArtifactReview.getURI().equals(change.getPropertyUri());
			
			if (isParticipantProperty || isArtifactProperty){
				if (isArtifactProperty && change.getChangeType() == RDFStructureChangeType.Added && !hasReportedArtifactAdditions){
					//Add all artifacts added with one message
					String message = getArtifactAddedContent(diffs, reviewName);
					contentBuilder.append(message);
					hasReportedArtifactAdditions = true;
					
				}
				else if (isArtifactProperty && change.getChangeType() == RDFStructureChangeType.Deleted && !hasReportedArtifactRemovals){
					String message = getArtifactRemovedContent(diffs, reviewName);
					contentBuilder.append(message);
					hasReportedArtifactRemovals = true;
				}
				
				//Ignore the participant changes since participant added/removed events get us a notification
				continue;
			}
			
			// Any structural change not about participants or artifacts lands here, whether it was
			// added or deleted, and is reported with the property-added message.
			String friendlyPropertyName = NLSReviewApprovalPropertyMap.getNLSMessageForChangedProperty(change.getPropertyUri());
			String message = NLS.bind(CommonMessages.Review_Message_Property_Added, new String[]{friendlyPropertyName});
            contentBuilder.append(new StringBuilder(String.valueOf(message)).append("<br>").toString());
			
		}
		
		String webResourceUri = diffs.getResourceUri();
        String accessResourceMessage = NLS.bind(CommonMessages.Review_Message_Access_The_Review, new String[]{buildLink(reviewName, webResourceUri)});
        contentBuilder.append(accessResourceMessage);
      	
      	// Goes to every participant in the updated model, plus the owner.
      	List<String> participants = getAllParticipantsFromModel(diffs.getUpdatedResource());
      	String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
        return newNotification(subject, contentBuilder.toString(), ownerUri,  participants);
	}

	/**
	 * Builds the notice for a result whose isDone value changed. The subject is just the resource
	 * title. The body is an intro naming the associated review, one line per isDone change, and a
	 * link back to the review. No owner is passed, so only a participant can receive it.
	 */
	private static ReviewNotification buildParticipantResultPropertyChangeNotification(
			IResourceDiffDescriptor diffs, String currentUser) {
		
		String subject = diffs.getResourceTitle();
		StringBuilder contentBuilder = new StringBuilder();
		
		//Get the associated review uri
		NodeIterator nodeItr = diffs.getUpdatedResource().listObjectsOfProperty(RRMReviews.associatedReview);
		// Only the first associatedReview value in the updated model is used.
		if (nodeItr.hasNext()){
			String associatedWebReviewUri = nodeItr.nextNode().toString();
			// The URI is escaped because it is placed inside HTML.
			String intro = NLS.bind(CommonMessages.Result_Message_Intro_Content, new String[]{escapeHtml(associatedWebReviewUri)});
			contentBuilder.append(intro);
		}
		
		//Add the isDone changed content
		for(IRDFPropertyValueChange change : diffs.getChanges(IRDFPropertyValueChange.class)){
			// Other value changes in the same diff, such as participantResultStatus, are left out
			// of this message.
			if (!change.getPropertyUri().equals(RRMReviews.isDone.getURI())){
				continue;
			}
			
			String message = getMessageForChange(change);
        	if (message != null){
        		contentBuilder.append(message);
        	}
		}
		
		
		//Read the link back to the associated review from the original resource
		Resource originalResource = diffs.getOriginalResource().getResource(diffs.getResourceUri());
		String webResourceUri = "";
		if (originalResource.hasProperty(RRMReviews.associatedReview)){
			Statement assocReviewStmt = originalResource.getProperty(RRMReviews.associatedReview);
			String associatedReviewUrl = assocReviewStmt.getObject().toString();
			// Removes every occurrence of /results, so a value ending in /reviews/r1/results
			// becomes one ending in /reviews/r1. With no associatedReview, the link has an empty
			// address and empty text.
			webResourceUri = associatedReviewUrl.replace("/results", "");
		}

		String accessResourceMessage = NLS.bind(CommonMessages.Review_Message_Access_The_Review, 
				new String[]{buildLink(webResourceUri, webResourceUri)});
        contentBuilder.append(new StringBuilder("<br>").append(accessResourceMessage).toString());
		
        List<String> participants = new ArrayList<String>();
        
		// Only the first hasParticipant value is considered. It is left out when currentUser is
		// null or equals that participant, so the list may stay empty, and buildNotification then
		// drops the notification.
		nodeItr = diffs.getUpdatedResource().listObjectsOfProperty(RRMReviews.hasParticipant);
		if (nodeItr.hasNext()){
			String participantUri = nodeItr.nextNode().toString();
			if (currentUser != null && !currentUser.equals(participantUri)){
				participants.add(participantUri);
			}
		}
		
        return newNotification(subject, contentBuilder.toString(), null, participants);	
		
	}

	/**
	 * Any change on isDone counts, whatever its from and to values are.
	 */
	private static boolean resultChangesContainStatusReset(ReviewApprovalEvent event) {
		return event.getAssociatedChange().getPropertyUri().equals(RRMReviews.isDone.getURI());
	}

	/**
	 * Creates the removed-participant notification on the first call, or adds to the one passed in
	 * and returns it. The cast to a structural change matches how ParticipantRemoved events are
	 * made, since they only come from structural changes. The changed node must be a resource, and
	 * its first DC contributor is the recipient; a node without a contributor adds no one.
	 */
	private static ReviewNotification buildParticipantRemovedNotification(
			IResourceDiffDescriptor diffs, IRDFChange associatedChange, ReviewNotification notification) {
		
		
		IRDFStructuralChange structuralChange = (IRDFStructuralChange) associatedChange;
		Resource removedParticipantInfoNode = (Resource) structuralChange.getChangedNode();
		StmtIterator statements = removedParticipantInfoNode.listProperties(DC.contributor);
		
		if (notification == null){
			
			String reviewName = diffs.getResourceTitle();        
	        String subject = NLS.bind(CommonMessages.Review_Changed, new String[]{reviewName});
	        String content = NLS.bind(CommonMessages.Review_Message_Participant_Removed, new String[]{escapeHtml(reviewName)});
	        List<String> participants = new ArrayList<String>();
	        
			if (statements.hasNext()){
				Statement dcContributorStmt = statements.nextStatement();
				String contributor = dcContributorStmt.getObject().toString();
				participants.add(contributor);
			}
			String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
			
			// The owner is added once here, and stays in the list as later removals are appended.
			notification =  newNotification(subject, content, ownerUri,  participants);

		}
		else{
			if (statements.hasNext()){
				Statement dcContributorStmt = statements.nextStatement();
				String contributor = dcContributorStmt.getObject().toString();
				notification.getRecipients().add(contributor);
			}
		}
		
        
		return notification;
	}

	/**
	 * Follows the same build-once, then append pattern as the removal builder. The first
	 * notification carries the full invite content, so new participants get the due date,
	 * instructions and link.
	 */
	private static ReviewNotification buildParticipantAddedNotification(
			IResourceDiffDescriptor diffs, IRDFChange associatedChange, ReviewNotification notification) {
		
		IRDFStructuralChange structuralChange = (IRDFStructuralChange) associatedChange;
		Resource removedParticipantInfoNode = (Resource) structuralChange.getChangedNode();
		StmtIterator statements = removedParticipantInfoNode.listProperties(DC.contributor);

		if (notification == null){
			String reviewName = diffs.getResourceTitle();        
	        String subject = NLS.bind(CommonMessages.Review_Changed, new String[]{reviewName});
	        String content = getInviteContent(diffs, reviewName);
	        List<String> participants = new ArrayList<String>();
	        
			if (statements.hasNext()){
				Statement dcContributorStmt = statements.nextStatement();
				String user = dcContributorStmt.getObject().toString();
				
				if (!participants.contains(user)){
					participants.add(user);
				}
				
			}
			String ownerUri = getOwnerFromModel(diffs.getUpdatedResource());
			notification = newNotification(subject, content, ownerUri,  participants);
		}
		else{
			if (statements.hasNext()){
				Statement dcContributorStmt = statements.nextStatement();
				String contributor = dcContributorStmt.getObject().toString();
				// Each later addition appends its first contributor to the shared recipient list.
				notification.getRecipients().add(contributor);
			}
		}
		
		return notification;
	}

	/**
	 * Classifies each change as an event. Value changes are handled first: a status change from
	 * Draft to Started gives ReviewStarted, a due date or instructions change gives
	 * ReviewPropertyChanged, a reviewRole change gives ParticipantReviewRoleChanged, and an isDone
	 * or participantResultStatus change gives ParticipantResultChanged. Other value changes give
	 * no event. Every structural change then gives exactly one event, which is Unknown when its
	 * type and property match nothing.
	 */
	private static List<ReviewApprovalEvent> computeEventsFromDiffs(IResourceDiffDescriptor diffs) {
		
		List<ReviewApprovalEvent> events = new ArrayList<ReviewApprovalEvent>();
		
		
		for(IRDFPropertyValueChange propertyChange : diffs.getChanges(IRDFPropertyValueChange.class)){
			
			if (propertyChange.getPropertyUri().equals(RRMReviews.reviewStatus.getURI())){
				
				ReviewStatus fromStatus = ReviewStatus.parseString(propertyChange.getFrom());
				ReviewStatus toStatus = ReviewStatus.parseString(propertyChange.getTo());
				// Any other status transition, such as Started back to Draft, yields no event.
				if (fromStatus == ReviewStatus.Draft && toStatus == ReviewStatus.Started){
					ReviewApprovalEvent event = new ReviewApprovalEvent(ReviewApprovalEventType.ReviewStarted, propertyChange);
					events.add(event);
				}
			}
			if (propertyChange.getPropertyUri().equals(RRMReviews.reviewDueDate.getURI()) || 
					propertyChange.getPropertyUri().equals(RRMReviews.reviewInstructions.getURI())){
				ReviewApprovalEvent event = new ReviewApprovalEvent(ReviewApprovalEventType.ReviewPropertyChanged, propertyChange);
				events.add(event);
			}
			
			if(propertyChange.getPropertyUri().equals(RRMReviews.reviewRole.getURI())){
				ReviewApprovalEvent event = new ReviewApprovalEvent(ReviewApprovalEventType.ParticipantReviewRoleChanged, propertyChange);
				events.add(event);
			}
			
			if(propertyChange.getPropertyUri().equals(RRMReviews.isDone.getURI()) || 
					propertyChange.getPropertyUri().equals(RRMReviews.participantResultStatus.getURI())){
				ReviewApprovalEvent event = new ReviewApprovalEvent(ReviewApprovalEventType.ParticipantResultChanged, propertyChange);
				events.add(event);
			}
			
		}
		
		
		for (IRDFStructuralChange structuralChange : diffs.getChanges(IRDFStructuralChange.class)){
			
			// A deleted instructions or due-date value stays Unknown, because only the Added
			// branch checks those properties.
			ReviewApprovalEventType eventType = ReviewApprovalEventType.Unknown;
			
			switch (structuralChange.getChangeType()){
				case Added:
					if (RRMReviews.hasParticipant.getURI().equals(structuralChange.getPropertyUri())){
						eventType = ReviewApprovalEventType.ParticipantAdded;
					}
					else if (RRMReviews.hasArtifactReview.getURI().equals(structuralChange.getPropertyUri())){
						eventType = ReviewApprovalEventType.ReviewArtifactAdded;
					}
					else if (RRMReviews.reviewInstructions.getURI().equals(structuralChange.getPropertyUri()) ||
							RRMReviews.reviewDueDate.getURI().equals(structuralChange.getPropertyUri())){
						eventType = ReviewApprovalEventType.ReviewPropertyAdded;
					}
					break;
				case Deleted:
 					if (RRMReviews.hasParticipant.getURI().equals(structuralChange.getPropertyUri())){
						eventType = ReviewApprovalEventType.ParticipantRemoved;
					}
					else if (RRMReviews.hasArtifactReview.getURI().equals(structuralChange.getPropertyUri())){
						eventType = ReviewApprovalEventType.ReviewArtifactRemoved;
					}
					break;
				default:
					eventType = ReviewApprovalEventType.Unknown;
			}		
			
			// Unknown events are still added to the list; the switch in buildNotification ignores
			// them.
			ReviewApprovalEvent event = new ReviewApprovalEvent(eventType, structuralChange);
			events.add(event);
		}
		
		return events;
	}


	/**
	 * Collects the first DC contributor of each resource typed as participant info, in the model's
	 * iteration order. Info nodes without a contributor are skipped, and duplicate contributors
	 * are kept.
	 */
	@SuppressWarnings("deprecation")
	private static List<String> getAllParticipantsFromModel(Model reviewModel){
		List<String> participants = new ArrayList<String>();
		ResIterator participantInfoIter = reviewModel.listResourcesWithProperty(RDF.type, RRMReviews.reviewParticipantInfoClass);
        while (participantInfoIter.hasNext()){
        	Resource participantInfoResource = participantInfoIter.nextResource();
        	Statement contributorProperty = participantInfoResource.getProperty(DC.contributor);
        	if (contributorProperty != null){
        		String contributorUrl = contributorProperty.getObject().toString();
        		participants.add(contributorUrl);
        	}
        }

		return participants;
	}
	
	/**
	 * Returns the string of the first owner value, or null when the model has none. The value must
	 * be a literal, since Jena's asLiteral rejects resource nodes.
	 */
	private static String getOwnerFromModel(Model reviewModel) {
		
		String ownerUri = null;
		
		NodeIterator nodeIt = reviewModel.listObjectsOfProperty(RRMReviews.owner);	
		if (nodeIt.hasNext()) {
	        RDFNode node = nodeIt.next();
	        Literal literal = node.asLiteral();
	        ownerUri = literal.getString();
		}
		
		return ownerUri;
	}

	/**
	 * Returns null when the model has no status; callers treat null as not Draft.
	 */
	private static ReviewStatus getStatusFromModel(Model reviewModel) {
		ReviewStatus status = null;
		NodeIterator nodeIt = reviewModel.listObjectsOfProperty(RRMReviews.reviewStatus);
		if (nodeIt.hasNext()) {
	        RDFNode node = nodeIt.next();
	        Literal literal = node.asLiteral();
	        status = ReviewStatus.parseString(literal.getString());
		}
		return status;
	}
	
	/**
	 * Builds the invitation body from the title, the formatted due date, the review URI and the
	 * instructions taken from the original model. It then adds a link whose address carries the
	 * review's configurations as query parameters.
	 */
	private static String getInviteContent(IResourceDiffDescriptor diffs, String reviewName){
		//TODO*** handle case when model doesn't support all properties

        String webResourceUri = diffs.getResourceUri();
        
        String dueDate = getPropertyValueFromDescriptor(diffs, RRMReviews.reviewDueDate);
        
        // The stored value must follow this UTC timestamp pattern. It is then shown as a
        // medium-length date in the server's default locale.
        Date dueDateAsDate = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", dueDate);
        dueDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dueDateAsDate);

        String instruction = getPropertyValueFromDescriptor(diffs, RRMReviews.reviewInstructions);
        String content = NLS.bind(CommonMessages.Review_Invite_Message_Content, new String[]{escapeHtml(reviewName), dueDate, escapeHtml(webResourceUri), escapeHtml(instruction)});
        
        // The configurations are read from the review resource itself in the original model.
        Resource resource = diffs.getOriginalResource().getResource(webResourceUri);
        Statement gcStmt = resource.getProperty(GLOBAL_CONFIGURATION);
        // Each configuration value must be a string literal, otherwise the cast fails.
        String gcUri = gcStmt != null ? (String)gcStmt.getLiteral().getValue() : null;
        Statement lcStmt = resource.getProperty(CONFIGURATION);
        String lcUri = lcStmt != null ? (String)lcStmt.getLiteral().getValue() : null;
        
        // With a global configuration G and a local one L on a URI without a query, the result is
        // uri?oslc_config.context=G&vvc.configuration=L. A URI that already has a query gets both
        // parameters joined with &.
        String reviewUri = webResourceUri;
        if(gcUri != null){
        	if(reviewUri.contains("?")){
        		reviewUri = new StringBuilder(String.valueOf(reviewUri)).append("&").append("oslc_config.context").append("=").append(gcUri).toString();
        	}else{
        		reviewUri = new StringBuilder(String.valueOf(reviewUri)).append("?").append("oslc_config.context").append("=").append(gcUri).toString();
        	}
        }
        if(lcUri != null){
        	if(reviewUri.contains("?")){
        		reviewUri = new StringBuilder(String.valueOf(reviewUri)).append("&").append("vvc.configuration").append("=").append(lcUri).toString();
        	}else{
        		reviewUri = new StringBuilder(String.valueOf(reviewUri)).append("?").append("vvc.configuration").append("=").append(lcUri).toString();
        	}
        }
        String accessResourceMessage = NLS.bind(CommonMessages.Review_Message_Access_The_Review, 
				new String[]{buildLink(reviewName, reviewUri)});

        content = new StringBuilder(String.valueOf(content)).append(accessResourceMessage).toString();

        return content;
        
	}
	
	/**
	 * Gathers every artifact-added change in the diff into one HTML list with one line per
	 * artifact. Each line is a link titled from the updated model when a title is found, or else
	 * the escaped URL.
	 */
	private static String getArtifactAddedContent(IResourceDiffDescriptor diffs, String reviewName) {
		
		StringBuilder addedArtifactUris = new StringBuilder();

		for(IRDFStructuralChange structuralChange : diffs.getChanges(IRDFStructuralChange.class)){

			boolean isArtifactProperty = RRMReviews.hasArtifactReview.getURI().equals(
					structuralChange.getPropertyUri());
			
			Model review = diffs.getUpdatedResource();
			String resourceUrl = structuralChange.getResourceUri();
			
			if (isArtifactProperty && structuralChange.getChangeType() == RDFStructureChangeType.Added) {
				String title = getTitleForArtifact(review, resourceUrl);
				if (title != null){
					addedArtifactUris.append(new StringBuilder(String.valueOf(buildLink(title, resourceUrl))).append("<br>").toString());
				}
				else{
					addedArtifactUris.append(new StringBuilder(String.valueOf(escapeHtml(resourceUrl))).append("<br>").toString());
				}
			}
		}

		return NLS.bind(CommonMessages.Artifact_Added_To_Review_Message,
				new String[] { addedArtifactUris.toString() });

	}

	/**
	 * Finds the title by matching the URL's last path segment against artifactId values. The first
	 * resource whose artifactId contains the slug and that has a DC terms title wins. Returns null
	 * when there is no slug or no match.
	 */
	private static String getTitleForArtifact(Model review, String resourceUrl) {
		
		Resource resource;
		Statement artId, titleStmt;
		String title = null;
		String slug = getSlug(resourceUrl);
		if (slug == null){
			return null;
		}
		
		ResIterator iterator = review.listResourcesWithProperty(RRMReviews.artifactId);
		while (iterator.hasNext()){
			resource = iterator.next();
			artId = resource.getProperty(RRMReviews.artifactId);
			if(artId != null){
				// artifactId must be a literal for getString to succeed.
				String artUri = artId.getString();
				if(artUri != null && artUri.contains(slug)){
					titleStmt = resource.getProperty(DCTerms.title);
					if(titleStmt != null){
						title = titleStmt.getString();
						break;
					}
				}
			}
		}
		
		return title;
	}
	
	
	/**
	 * Both the address and the text are escaped, so a quote in the URI cannot end the href
	 * attribute.
	 */
	private static String buildLink(String title, String uri){
		return new StringBuilder("<a href=\"").append(escapeHtml(uri)).append("\">").append(escapeHtml(title)).append("</a>").toString();
	}

	/**
	 * Replaces the five HTML-significant characters with entities; for example a<b&'c becomes
	 * a&lt;b&amp;&#39;c. A null input returns null.
	 */
	private static String escapeHtml(String text){
		if (text == null){
			return null;
		}
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
				case '&': builder.append("&amp;"); break;
				case '<': builder.append("&lt;"); break;
				case '>': builder.append("&gt;"); break;
				case '"': builder.append("&quot;"); break;
				case '\'': builder.append("&#39;"); break;
				default: builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * Works like the added case, but titles are looked up in the original model, so the title data
	 * present before the change is used.
	 */
	private static String getArtifactRemovedContent(IResourceDiffDescriptor diffs, String reviewName) {
		
		StringBuilder removedArtifactUris = new StringBuilder();
		
		for (IRDFStructuralChange structuralChange : diffs.getChanges(IRDFStructuralChange.class)){
			
			Model review = diffs.getOriginalResource();
			String resourceUrl = structuralChange.getResourceUri();
			boolean isArtifactProperty = RRMReviews.hasArtifactReview.getURI().equals(structuralChange.getPropertyUri());
			
			if (isArtifactProperty && structuralChange.getChangeType() == RDFStructureChangeType.Deleted){		
				String title = getTitleForArtifact(review, resourceUrl);
				if(title == null){
					removedArtifactUris.append(new StringBuilder(String.valueOf(escapeHtml(resourceUrl))).append("<br>").toString());
				}else{
					removedArtifactUris.append(new StringBuilder(String.valueOf(buildLink(title, resourceUrl))).append("<br>").toString());	
				}
			}		
		}
			
		return NLS.bind(CommonMessages.Artifact_Removed_From_Review_Message, new String[]{removedArtifactUris.toString()});
		
	}
	
 	/**
 	 * Returns one HTML line for a value change on the due date, instructions, role, isDone or
 	 * result status, and null for any other property so that callers can skip it. The from and to
 	 * values are escaped after due dates are reformatted and roles are mapped to their localized
 	 * text.
 	 */
 	private static String getMessageForChange(IRDFPropertyValueChange change) {
		
		String friendlyPropertyName = null;
		String fromValue = change.getFrom();
		String toValue = change.getTo();
		
		if (change.getPropertyUri().equals(RRMReviews.reviewDueDate.getURI())){
    		// Both ends must parse with this pattern; each is then formatted as a medium-length
    		// date in the default locale.
    		Date dueDateFromAsDate = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", fromValue);
    		Date dueDateToAsDate = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", toValue);
    		
    		fromValue = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dueDateFromAsDate);
    		toValue = DateFormat.getDateInstance(DateFormat.MEDIUM).format(dueDateToAsDate);
    		friendlyPropertyName = CommonMessages.Review_Property_DueDate;
		}
		else if (change.getPropertyUri().equals(RRMReviews.reviewInstructions.getURI())){
			friendlyPropertyName = NLS.bind(CommonMessages.Review_Property_Instruction, new String[]{});
		}
		else if (change.getPropertyUri().equals(RRMReviews.reviewRole.getURI())){
			friendlyPropertyName = NLS.bind(CommonMessages.Review_Property_Review_Role, new String[]{});
			fromValue = ReviewRole.parseString(fromValue).getIl8nText();
			toValue = ReviewRole.parseString(toValue).getIl8nText();
		}
		else if (change.getPropertyUri().equals(RRMReviews.isDone.getURI())){
			friendlyPropertyName = NLS.bind(CommonMessages.Result_Property_Is_Done, new String[]{});
		}
		else if (change.getPropertyUri().equals(RRMReviews.participantResultStatus.getURI())){
			// For a result status change, the property name includes the escaped URI of the
			// changed resource.
			String artifactId = change.getResourceUri();
			friendlyPropertyName = NLS.bind(CommonMessages.Result_Property_Result_Status, 
					new String[]{escapeHtml(artifactId)});
		}
		else{
			return null;
		}
		
		return NLS.bind(CommonMessages.Review_Message_Property_Changed, new String[]{friendlyPropertyName, escapeHtml(fromValue), escapeHtml(toValue)});
		
	}
	
	/**
	 * Returns the text after the last slash with any query removed; for example, a URL ending in
	 * /resources/TX_1?x=y gives TX_1. It expects a slash in the URL. A ? at the very start of the
	 * segment is not treated as a query.
	 */
	private static String getSlug(String resourceUrl) {
		
		if (resourceUrl == null){
			return null;
		}
		
		int index = resourceUrl.lastIndexOf("/")+1;
		String slug = null;
		if (index > 0){
			slug = resourceUrl.substring(index);
		}
		
		index = slug.lastIndexOf("?");
		if (index > 0){
			slug = slug.substring(0,index);
		}
		return slug;
	}

	

	/**
	 * A notification to the participants and, when there is one, the review owner as well.
	 */
	private static ReviewNotification newNotification(String subject, String content, String ownerUri, List<String> participants) {
		// The owner is appended to the caller's own list, at most once, and only when it is known.
		if (ownerUri != null && !participants.contains(ownerUri)) {
			participants.add(ownerUri);
		}
		return new ReviewNotification(subject, content, participants);
	}
}
