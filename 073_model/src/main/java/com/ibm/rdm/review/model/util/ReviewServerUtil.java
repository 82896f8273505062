/*
 * Converts reviews and participant results between the server's RDF (Jena) form and the
 * client-side review objects, and makes the REST calls that list, load and save them. Reading
 * starts from a fetched Jena model. createClientSideReview fills ReviewInfo with the scalar
 * fields, the artifacts and the name-sorted participants. getReview then updates artifact versions
 * and system properties from a repository query. Writing goes the other way: createJenaReview or
 * createJenaResult builds a model whose URIs are relative to the review's base URI, and the
 * private save methods create or update it, using If-Match and storing the returned ETag. Two
 * static caches are shared by all calls: participant results keyed by review URL, and locally
 * built entries for just-created reviews, which setSystemProperties falls back to.
 */
package com.ibm.rdm.review.model.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.DC_11;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.ReviewServiceClient;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.Query;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ArtifactResult;
import com.ibm.rdm.review.model.ArtifactStatus;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.Messages;
import com.ibm.rdm.review.model.ParticipantInfo;
import com.ibm.rdm.review.model.ParticipantResult;
import com.ibm.rdm.review.model.ParticipantType;
import com.ibm.rdm.review.model.ReviewInfo;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;
import org.xml.sax.SAXException;

/**
 * Every member is static, so both caches below are shared by every caller in the process.
 */
@SuppressWarnings("deprecation")
public class ReviewServerUtil  {
	
	private static final String UTF8 = "UTF8"; //$NON-NLS-1$
	/**
	 * Path segment that marks user URLs; stripJFSUser keeps only the text after it, so
	 * ".../users/u1" becomes "u1".
	 */
	private static final String USERS = "users/"; //$NON-NLS-1$
	/**
	 * Participant results keyed by review URL; getParticipantResults fills an entry on a miss and
	 * reads it on later calls.
	 */
	private static ParticipantResultCache participantResultCache = new ParticipantResultCache();
	/**
	 * Entries built by updateLocal for reviews this client just created, keyed by review URI;
	 * setSystemProperties reads them when the server query does not yet find the review.
	 */
	private static DefaultCache<String, Entry> localReviews = new DefaultCache<String, Entry>(16);
	/**
	 * MessageFormat pattern whose {0} is the participant's user id; createJenaReview nests the
	 * formatted text inside the save-failed message.
	 */
	private static String UNKNOWN_USER_EXCEPTION = "The user {0} could not be found. Remove this participant from the review and try again. If the review is in progress, see if the user has been archived in the Jazz Admin UI. Restore the user, restart the Composer client, then pause this review and remove the participant.";
	
	/**
	 * Builds an ArtifactInfo from one review-artifact node. Format, title and the artifact link
	 * are read without a presence check, so a node lacking any of them ends in a
	 * NullPointerException. Contributor, modified date and index are optional. The contributor URL
	 * is reduced to the user id by stripJFSUser but, unlike participant ids, is not URL-decoded.
	 */
	private static ArtifactInfo createClientSideArtifact(Resource jenaArtifact, ClientSideReview review) {
		ArtifactInfo info = new ArtifactInfo(review);
		String contentType = jenaArtifact.getProperty(DC_11.format).getString();
		info.setContentType(contentType);
		if(jenaArtifact.hasProperty(DC_11.contributor)) {
			String lastModifiedBy = jenaArtifact.getProperty(DC_11.contributor).getResource().getURI();
			info.setLastModifiedBy(stripJFSUser(lastModifiedBy));
		}
		if(jenaArtifact.hasProperty(DCTerms.modified)) {
			String lastModified = jenaArtifact.getProperty(DCTerms.modified).getString();
			Date lastModifiedDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, lastModified);
			info.setLastModifiedDate(lastModifiedDate);
		}
		String name = jenaArtifact.getProperty(RRMReviews.title).getString();
		info.setName(name);
		String uri = jenaArtifact.getProperty(RRMReviews.artifact).getResource().getURI();
		info.setURI(uri);
		// The index is the list position written by createJenaReview; sortArtifacts uses it to
		// restore the order and skips artifacts whose index is -1.
		if(jenaArtifact.hasProperty(RRMReviews.artifactIndex)){
			String index = jenaArtifact.getProperty(RRMReviews.artifactIndex).getString();
			info.setIndex(Integer.parseInt(index));
		}
		return info;
	}

	/**
	 * Turns one artifact-result node into an ArtifactResult. The stored artifactId is relative, as
	 * createJenaResult writes it, so it is resolved against the review URI before the lookup; for
	 * review ".../reviews/r1", the id "../res/a" becomes ".../res/a". The caller skips a null
	 * return.
	 */
	private static ArtifactResult createClientSideArtifactResults(Resource jenaArtifactResult, ClientSideReview review) {
		String uri = jenaArtifactResult.getProperty(RRMReviews.artifactId).getString();
		URI reviewURI = URI.createURI(review.getReviewInfo().getURI());
		uri = URI.createURI(uri).resolve(reviewURI).toString();
		String jenaStatus = jenaArtifactResult.getProperty(RRMReviews.participantResultStatus).getString();
		ArtifactInfo info = review.getReviewInfo().getArtifact(uri);
		// The lookup uses the fully resolved URI, so it matches only if ArtifactInfo URIs are
		// stored in the same absolute form.
		if(info == null){
			//artifact is no longer part of the review
			return null;
		}
		ArtifactStatus status = ArtifactStatus.findByID(jenaStatus);
		ArtifactResult result = new ArtifactResult(info, review);
		result.setStatus(status);
		return result;
	}
		
	/**
	 * Builds a ParticipantInfo from a participant-info node, or returns null when the node has no
	 * contributor link; createClientSideReview then skips it. The user id is the contributor URL
	 * after users/, URL-decoded, so ".../users/a%20b" gives "a b".
	 */
	private static ParticipantInfo createClientSideParticipant(Resource resource, ClientSideReview review) {
		if(resource.hasProperty(DC_11.contributor)){
			ParticipantInfo info = new ParticipantInfo(review);
			String userId = resource.getProperty(DC_11.contributor).getResource().getURI();
			try {
				userId = URLDecoder.decode(stripJFSUser(userId) ,"UTF8");
			} catch (UnsupportedEncodingException e) {
				//treat userID as it is
			}
			info.setUserId(userId);
			String userName = userId;
			// The display name is looked up in the project's users only while the workbench runs;
			// otherwise the id is used as the name. Either way it is non-null, which the
			// participant sort in createClientSideReview relies on.
			if(PlatformUI.isWorkbenchRunning()){
				userName = getUserName(review, userId);
			}
			info.setUserName(userName);
			// The role is read without a presence check, so reviewRole must be present on every
			// participant node that has a contributor.
			String type = resource.getProperty(RRMReviews.reviewRole).getString();
			info.setType(ParticipantType.findTypeByID(type));
			if(resource.hasProperty(RRMReviews.isDone)){
				String isDone = resource.getProperty(RRMReviews.isDone).getLiteral().getString();
				// Boolean.parseBoolean yields true only for a case-insensitive "true"; any other
				// text means not done.
				info.setDone(Boolean.parseBoolean(isDone));
			}
			return info;
		}
		return null;
	}

	/**
	 * Builds a ParticipantResult from a participant-result node by matching its decoded user id to
	 * a participant already loaded into the review. The review's participants must therefore be
	 * populated first. Returns null when the node has no participant link or the participant has
	 * left the review.
	 */
	private static ParticipantResult createClientSideParticpantResult(Resource jenaResult, ClientSideReview review) {
		Statement s = jenaResult.getProperty(RRMReviews.hasParticipant);
		if(s == null){
			return null;
		}
		String userId = jenaResult.getProperty(RRMReviews.hasParticipant).getResource().getURI();
		try {
			userId = URLDecoder.decode(stripJFSUser(userId) ,"UTF8");
		} catch (UnsupportedEncodingException e) {
			//treat userID as it is
		}
		ParticipantInfo p = review.getReviewInfo().getParticipant(userId);
		if(p == null){
			//participant is no longer part of the review
			return null;
		}
		ParticipantResult result = new ParticipantResult(review, p);
		String uri = jenaResult.getURI();
		result.setURI(uri);
		// isDone is read without a presence check, unlike in createClientSideParticipant, so a
		// result node must carry it.
		String isDone = jenaResult.getProperty(RRMReviews.isDone).getString();
		result.setDone(Boolean.parseBoolean(isDone));
		List<ArtifactResult> artifactResults = new ArrayList<ArtifactResult>();
		// All properties are walked and only hasArtifactResult ones are kept. Each object is cast
		// to Resource, so such a value must be a node, not a literal.
		StmtIterator resultProperties = jenaResult.listProperties();
		while(resultProperties.hasNext()){
			Statement resultProperty = resultProperties.nextStatement();
			Property predicate = resultProperty.getPredicate();
			RDFNode object = resultProperty.getObject();
			if(predicate.hasURI(RRMReviews.hasArtifactResult.getURI())){
				Resource artifactResultResource = (Resource) object;
				ArtifactResult aResult = createClientSideArtifactResults(artifactResultResource, review);
				// A null here means the artifact left the review, so that artifact's result is
				// dropped rather than kept dangling.
				if(aResult != null){
					artifactResults.add(aResult);
				}
			}
		}
		result.setArtifactResults(artifactResults);
		return result;
	}
	
	/**
	 * Creates a new ClientSideReview keyed by the node's URI and fills it; getReviews uses this
	 * with feed set to true.
	 */
	private static ClientSideReview createClientSideReview(Resource jenaReview, Project project, boolean feed) {
		String uri = jenaReview.getURI();
		ClientSideReview rev = new ClientSideReview(uri, project);
		return createClientSideReview(jenaReview, project, feed, rev );
	}

	/**
	 * Fills rev from a review node. Title and due date are required; the other scalar fields are
	 * copied only when present. Owner and contributor are stripped to user ids and URL-decoded.
	 * Artifacts are added only when feed is false. Participants are always read and sorted by user
	 * name, and collection data comes last.
	 */
	private static ClientSideReview createClientSideReview(Resource jenaReview, Project project, boolean feed, ClientSideReview rev) {
		String name = jenaReview.getProperty(RRMReviews.title).getString();
		rev.getReviewInfo().setName(name);
		if(jenaReview.hasProperty(RRMReviews.owner)) {
			// Owner is read as a string literal, matching createJenaReview, which writes it as a
			// literal; the contributor below is read as a resource.
			String owner = jenaReview.getProperty(RRMReviews.owner).getString();
			try {
				rev.getReviewInfo().setOwner(URLDecoder.decode(stripJFSUser(owner) ,"UTF8"));
			} catch (UnsupportedEncodingException e) {
				//treat owner as it is
			}
		}
		if(jenaReview.hasProperty(RRMReviews.description)) {
			String description = jenaReview.getProperty(RRMReviews.description).getString();
			rev.getReviewInfo().setDescription(description);
		}
		if(jenaReview.hasProperty(RRMReviews.created)) {
			// Every date here is parsed with DateFormatUtil.DATE_FORMAT, the same format
			// createJenaReview writes.
			Date createDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, jenaReview.getProperty(RRMReviews.created).getString());
			rev.getReviewInfo().setCreateDate(createDate);
		}
		if(jenaReview.hasProperty(RRMReviews.modified)) {
			Date modifiedDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, jenaReview.getProperty(RRMReviews.modified).getString());
			rev.getReviewInfo().setLastModifiedDate(modifiedDate);
		}
		if(jenaReview.hasProperty(RRMReviews.contributor)) {
			String contributor = jenaReview.getProperty(RRMReviews.contributor).getResource().getURI().toString();
			try {
				rev.getReviewInfo().setLastModifiedBy(URLDecoder.decode(stripJFSUser(contributor) ,"UTF8"));
			} catch (UnsupportedEncodingException e) {
				//treat contributor as it is
			}
		}
		if(jenaReview.hasProperty(RRMReviews.etag)) {
			String etag = jenaReview.getProperty(RRMReviews.etag).getString();
			rev.getReviewInfo().setETag(etag);
		}	
		if(jenaReview.hasProperty(RRMReviews.resourceContext)) {
			String resourceContext = jenaReview.getProperty(RRMReviews.resourceContext).getResource().getURI().toString();
			rev.getReviewInfo().setResouceContext(resourceContext);
		}	
		// The due date is read without a presence check, so every review node must carry
		// reviewDueDate.
		String dueDate = jenaReview.getProperty(RRMReviews.reviewDueDate).getString();
		Date dueDateDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, dueDate);
		rev.getReviewInfo().setDueDate(dueDateDate);
		if(jenaReview.hasProperty(RRMReviews.reviewInstructions)) {
			String instructions = jenaReview.getProperty(RRMReviews.reviewInstructions).getString();
			rev.getReviewInfo().setInstructions(instructions);
		}
		if(jenaReview.hasProperty(RRMReviews.reviewStatus)) {
			String status = jenaReview.getProperty(RRMReviews.reviewStatus).getString();
			rev.setStatus(ClientSideReviewStatus.findByID(status));
		}
		if(jenaReview.hasProperty(RRMReviews.reviewTimestamp)) {
			String startTimestamp = jenaReview.getProperty(RRMReviews.reviewTimestamp).getString();
			Date startDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, startTimestamp);
			rev.setStartTimestamp(startDate);
		}
		if(jenaReview.hasProperty(RRMReviews.formal)) {
			String formalString = jenaReview.getProperty(RRMReviews.formal).getString();
			rev.getReviewInfo().setFormal(Boolean.valueOf(formalString));
		}	
		if(!feed){
			//only get the artifact info if including the base model
			ResIterator iter = jenaReview.getModel().listSubjectsWithProperty(RDF.type, RRMReviews.reviewArtifactClass);
			List<ArtifactInfo> artifacts = new ArrayList<ArtifactInfo>();
			while (iter.hasNext()) {
				artifacts.add(createClientSideArtifact(iter.nextResource(), rev));
			}
			// Sorting by stored index happens before adding, so ReviewInfo receives artifacts in
			// their saved order.
			sortArtifacts(artifacts);
			rev.getReviewInfo().addArtifacts(artifacts);	
		}

		List<ParticipantInfo> participants = new ArrayList<ParticipantInfo>();
		StmtIterator hasPartIter = jenaReview.listProperties(RRMReviews.hasParticipant);
		while (hasPartIter.hasNext()) {
			ParticipantInfo info = null;
			Statement statement = hasPartIter.next();
			Resource hasParticpantResource = statement.getResource();
			info = createClientSideParticipant(hasParticpantResource, rev);
			if(info != null)
				participants.add(info);
		}
		// Collections.sort is stable, so participants with equal user names keep the order in
		// which the model returned them.
		Collections.sort(participants, new Comparator<ParticipantInfo>() {
			public int compare(ParticipantInfo o1, ParticipantInfo o2) {
				return o1.getUserName().compareTo(o2.getUserName());
			}});
		rev.getReviewInfo().addParticpants(participants);
		// When several collection nodes exist, each one overwrites the same ReviewInfo fields, so
		// the last one iterated is what remains.
		if(jenaReview.hasProperty(RRMReviews.hasCollection)){
			StmtIterator coll = jenaReview.listProperties(RRMReviews.hasCollection);
			while (coll.hasNext()) {
				Statement statement = coll.next();
				Resource collectionResource = statement.getResource();
				if(collectionResource.hasProperty(RRMReviews.collectionName)){
					String collectionName = collectionResource.getProperty(RRMReviews.collectionName).getString();
					// The collection link is read only together with collectionName, and without
					// its own check, so a named collection node must have both.
					String collectionURI = collectionResource.getProperty(RRMReviews.collection).getResource().getURI();
					rev.getReviewInfo().setCollection(collectionURI);
					rev.getReviewInfo().setCollectionName(collectionName);
				}
				
				if(collectionResource.hasProperty(RRMReviews.collectionSnapshot)){
					String snapshot = collectionResource.getProperty(RRMReviews.collectionSnapshot).getString();
					Date snapshotDate = DateFormatUtil.parse(DateFormatUtil.DATE_FORMAT, snapshot);
					rev.getReviewInfo().setCollectionSnapshotDate(snapshotDate);
				}
			}
		}
		return rev;
	}
	
	/**
	 * Reorders the list in place by each artifact's stored index. A snapshot array is taken first
	 * so that set() never reads a slot that was already overwritten. Example: [B(index 1), A(index
	 * 0)] becomes [A, B]. Indexes are expected to be distinct and below the list size, as
	 * createJenaReview writes 0 to n-1.
	 */
	private static void sortArtifacts(List<ArtifactInfo> artifacts){
		ArtifactInfo[] infos = new ArtifactInfo[artifacts.size()];
		artifacts.toArray(infos);
		
		for(int i=0 ; i < infos.length ; i ++){
			int index = infos[i].getIndex();
			if(index != -1){
				artifacts.set(index, infos[i]);
			}
		}
	}
	
	/**
	 * Adds one participant-result node at uri to jenaModel. The participant is written as a user
	 * URL relative to the review URI, looked up by id through the project's users; when no project
	 * user matches, the hasParticipant link is left out. Each artifact result gets an artifactId
	 * relative to the review URI, which createClientSideArtifactResults resolves back.
	 */
	protected static void createJenaResult(Model jenaModel, ParticipantResult clientResult, String uri){
		Resource jenaResult = jenaModel.createResource(uri, RRMReviews.participantResultClass);
		String userId = clientResult.getParticipant().getUserId();
		//if participant no longer exists in review, get userId url via project
		Project project = clientResult.getReview().getReviewInfo().getProject();
		URI reviewURI =  URI.createURI(clientResult.getReview().getReviewInfo().getURI());
		userId = getJFSUser(project, reviewURI, userId);
		if(userId != null){ //TODO: should this be throws exception rather than do nothing?
			jenaResult.addProperty(RRMReviews.hasParticipant, jenaModel.createResource(userId));
		}
		// Only the review URI's last segment is stored as the associated review, not the full URI.
		String reviewURIName = reviewURI.lastSegment();	
		jenaResult.addProperty(RRMReviews.associatedReview, jenaModel.createResource(reviewURIName));
		String role = clientResult.getParticipant().getType().getId();
		jenaResult.addProperty(RRMReviews.reviewRole, role);
		String isDone = String.valueOf(clientResult.isDone());
		jenaResult.addProperty(RRMReviews.isDone, isDone);		
		List<ArtifactResult> artifacts = clientResult.getArtifactResults();
		for(ArtifactResult artifactResult : artifacts){
			ArtifactInfo artifact = artifactResult.getArtifact();
			String artifactId = artifact.getURI();
			artifactId = RelativeUriUtil.deresolve(URI.createURI(artifactId), URI.createURI(clientResult.getReview().getReviewInfo().getURI())).toString();
			// Artifact results are anonymous nodes linked from the result node, so they have no
			// URI of their own.
			Resource artifactResource = jenaModel.createResource(RRMReviews.artifactResultClass);
			jenaResult.addProperty(RRMReviews.hasArtifactResult, artifactResource);
			artifactResource.addProperty(RRMReviews.artifactId, artifactId);	
			ArtifactStatus status = artifactResult.getStatus();
			// The status is written without a null check, so every artifact result must have a
			// status set.
			artifactResource.addProperty(RRMReviews.participantResultStatus, status.getId());
		}
	}
	
	/**
	 * Builds a new RRM model with one review node at url, plus anonymous nodes for artifacts,
	 * participant infos and the collection. Users, artifacts and the collection are written
	 * relative to baseURI so readers can resolve them against the review URI. Throws when a
	 * participant's user id matches no project user.
	 */
	protected static Model createJenaReview(ClientSideReview rev, String url) throws Exception {
		ReviewInfo review = rev.getReviewInfo();
		Model jenaModel = ReviewServiceClient.initialiseRRMModel();
		URI baseURI = null;
		// For a review that has no URI yet, save passes this literal; the base URI is then the
		// repository's reviews URL plus the same last segment, so relative URIs are computed from
		// a path inside the reviews space.
		if(url.equals("http://emptyAboutUrlWorkaround")){
			baseURI = URI.createURI(getInitialWorkaroundReviewURL(rev.getReviewInfo().getProject().getRepository()));
		}
		else{
			baseURI = URI.createURI(url);
		}
		Resource jenaReview = jenaModel.createResource(url, RRMReviews.reviewClass);
		jenaReview.addProperty(RRMReviews.title, review.getName());
		// The owner is written as a relative user URL literal and is left out when the owner is
		// not among the project's users.
		String owner = getJFSUser(review.getProject(), baseURI, review.getOwner());
		if(owner != null){ //TODO: should this be throws exception rather than do nothing?
			jenaReview.addProperty(RRMReviews.owner, owner);
		}
		
		if(review.getDescription() != null){
			jenaReview.addProperty(RRMReviews.description, review.getDescription());
		}
		if(review.getInstructions() != null){
			jenaReview.addProperty(RRMReviews.reviewInstructions, review.getInstructions());
		}
		Date startDate = rev.getStartTimestamp();
		if(startDate != null){
			String startTimestamp = DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, startDate);
			jenaReview.addProperty(RRMReviews.reviewTimestamp, startTimestamp);
		}
			
		// Due date and status are written without null checks, so both must be set before saving.
		String dueDate = DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, rev.getReviewInfo().getDueDate());
		jenaReview.addProperty(RRMReviews.reviewDueDate, dueDate);
		jenaReview.addProperty(RRMReviews.reviewStatus, rev.getStatus().getId());
		boolean formal = review.isFormal();
		jenaReview.addProperty(RRMReviews.formal, Boolean.toString(formal));
		List<ArtifactInfo> artifacts = review.getArtifacts();
		// The loop position is written as artifactIndex, so reading the review back restores this
		// list order through sortArtifacts.
		for(int i = 0; i < artifacts.size(); i++) {
			ArtifactInfo artifactInfo = artifacts.get(i);	
			Resource artifact = jenaModel.createResource(RRMReviews.reviewArtifactClass);
			artifact.addProperty(RRMReviews.title, artifactInfo.getName());
			artifact.addProperty(DC_11.format, artifactInfo.getContentType());
			if(artifactInfo.getLastModifiedBy() != null){
				String lastModifiedBy = getJFSUser(review.getProject(), baseURI, artifactInfo.getLastModifiedBy());
				if(lastModifiedBy != null){ //TODO: should this be throws exception rather than do nothing?
					artifact.addProperty(DC_11.contributor, jenaModel.createResource(lastModifiedBy));
				}
			}
			if(artifactInfo.getLastModifiedDate() != null){
				String lastModified = DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, artifactInfo.getLastModifiedDate());
				artifact.addProperty(DCTerms.modified,  lastModified);
			}
			String artifactURI = RelativeUriUtil.deresolve(URI.createURI(artifactInfo.getURI()), baseURI).toString();
	
			artifact.addProperty(RRMReviews.artifactId, artifactURI);
			// The artifact is written twice: as the artifactId literal and as the artifact
			// resource, which createClientSideArtifact reads.
			artifact.addProperty(RRMReviews.artifact, jenaModel.createResource(artifactURI));
			artifact.addProperty(RRMReviews.artifactIndex, Integer.toString(i));
			jenaReview.addProperty(RRMReviews.hasArtifactReview, artifact);
		}
		List<ParticipantInfo> particpants = review.getParticipants();
		for(ParticipantInfo participant : particpants){
			Resource paricipantInfoResource =jenaModel.createResource(RRMReviews.reviewParticipantInfoClass);
			jenaReview.addProperty(RRMReviews.hasParticipant, paricipantInfoResource);
			String user = getJFSUser(review.getProject(), baseURI, participant.getUserId()); 
			// An unknown participant aborts the whole save; an unknown owner or contributor is
			// only left out.
			if(user == null){
				throw new Exception(MessageFormat.format(Messages.ReviewServerUtil_Review_Save_Failed, MessageFormat.format(UNKNOWN_USER_EXCEPTION, participant.getUserId())));
			}
			paricipantInfoResource.addProperty(DC_11.contributor, jenaModel.createResource(user));
			paricipantInfoResource.addProperty(RRMReviews.reviewRole, participant.getType().getId());
			paricipantInfoResource.addProperty(RRMReviews.isDone, Boolean.toString(participant.isDone()));
		}
		
		if(review.getCollection() != null){
			// The collection node is anonymous, and collectionName is added without a check, so a
			// review with a collection needs a name too.
			Resource collectionResource = jenaModel.createResource();
			jenaReview.addProperty(RRMReviews.hasCollection, collectionResource);	
			
			String collection = review.getCollection();
			collection = RelativeUriUtil.deresolve(URI.createURI(collection), baseURI).toString();
			collectionResource.addProperty(RRMReviews.collection, jenaModel.createResource(collection));
			collectionResource.addProperty(RRMReviews.collectionName, review.getCollectionName());
			if(review.getCollectionSnapshotDate()!= null){
				String snapshotDate = DateFormatUtil.format(DateFormatUtil.DATE_FORMAT, review.getCollectionSnapshotDate());
				collectionResource.addProperty(RRMReviews.collectionSnapshot, snapshotDate);
			}
		}
			
		return jenaModel;
	}

	public static List<ClientSideReview> getAllReviews(Project project){
		// A null resourceURL is passed straight through to ReviewServiceClient.getReviews.
		return getReviews(project, null);
	}

	/**
	 * Returns the cached list when there is one. Otherwise it fetches the review's
	 * participant-result model, converts each node, keeps only the first result per user id, sets
	 * each result's ETag and caches the list. The review's participants must be loaded first
	 * because results are matched to them. The duplicate check scans the list, so n results cost
	 * up to n*(n-1)/2 comparisons.
	 */
	public static List<ParticipantResult> getParticipantResults(ClientSideReview review) throws Exception{
		final String reviewUrl = review.getReviewInfo().getURI();
		List<ParticipantResult> results = null;
		
		// The cache is checked and filled under the review URL. Results are collected into a new
		// list, which is stored in the cache only after the fetch has completed.
		ParticipantResultModel participantResultModel = participantResultCache.get(reviewUrl);
		if(participantResultModel == null){
			results = new ArrayList<ParticipantResult>();
			RestMethodObject rmo = new RestMethodObject();
			Project project = review.getReviewInfo().getProject();
			rmo.setResourceContext(project.getUrl());
			IRequirementsRepository requirementsRepository = project.getRepository();
			Model jenaModel = ReviewServiceClient.getPaticipantResultsByReview(reviewUrl, 
					requirementsRepository, 
					rmo);
			ResIterator iter = jenaModel.listSubjectsWithProperty(RDF.type, RRMReviews.participantResultClass);
			while(iter.hasNext()){
				Resource jenaResult = iter.nextResource();
				ParticipantResult result = createClientSideParticpantResult(jenaResult, review);
				if(result != null) {
					boolean unique = true;
					for (ParticipantResult pResult : results) {
						if (pResult.getParticipant().getUserId().equals(result.getParticipant().getUserId())) {
							unique = false;
							break;
						}
					}
					if (unique) {
						results.add(result);
					}
				}
				
			}	
			setResultsSystemProperties(results, project);
			// The returned list is taken from the model that put returns, not from the local
			// variable, so callers get the list held by the cache.
			results = participantResultCache.put(reviewUrl, new ParticipantResultModel(reviewUrl, results)).results;
		}
		else{
			results = participantResultModel.results;
		}
		return results;
	}

	public static ClientSideReview getReview(Project project, String resourceURL){
		return getReview(project, resourceURL, null);
	}
	/**
	 * Fetches the review model through the caching client and fills rev, or a new review when rev
	 * is null, from the first review node. It then drops stale results, refreshes artifact data
	 * for informal reviews, reads system properties and loads results. Returns null when there is
	 * no model, no review node or an IOException.
	 */
	public static ClientSideReview getReview(Project project, String resourceURL, ClientSideReview rev){
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());
		IRequirementsRepository requirementsRepository = project.getRepository();
		try {
			Model jenaModel = BaseJenaServiceClient.getModel(CachingRRCRestClient.DELEGATE_FOR_BASE_JENA_SERVICE_CLIENT, resourceURL, 
					requirementsRepository, 
					rmo);
			if(jenaModel == null) {
				return null;
			}
			ResIterator iter = jenaModel.listSubjectsWithProperty(RDF.type, RRMReviews.reviewClass);
			if(iter.hasNext()) {
				Resource jenaReview = iter.nextResource();
				//empty model won't give resource
				if(rev == null) {
					String uri = jenaReview.getURI();
					rev = new ClientSideReview(uri, project);	
				}
				ClientSideReview review = createClientSideReview(jenaReview, project, false, rev);
				//clean up results
				cleanResults(review);
				//Get updated versions of attributes (name, lastModifed etc)
				if(!review.getReviewInfo().isFormal()) {
					updateArtifactVersions(review);	
				}
				setSystemProperties(review, project);
				review.loadResults(rev);
				return review;
			}
			return null;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Removes, in place, results whose participant is no longer in the review. Any exception,
	 * including one from fetching the results, leaves the results as they were.
	 */
	private static void cleanResults(ClientSideReview review) {
		try {
			List<ParticipantResult> participantResults = review.getParticipantResults();
			if(participantResults != null){
				for (Iterator<ParticipantResult> iter = participantResults.iterator(); iter.hasNext();) {
					ParticipantResult pResult = iter.next();
					if(review.getReviewInfo().getParticipant(pResult.getParticipant().getUserId()) == null) {
						iter.remove();
					}
				}
			}
		} catch (Exception e) {
			//return results as is
		}
	}
	
	/**
	 * Fetches properties for all artifact URIs in one FetchProperties call, then copies
	 * last-modified-by, last-modified date and short name onto each artifact that has an entry.
	 * Artifacts without an entry keep their stored values.
	 */
	private static final void updateArtifactVersions(ClientSideReview review) {
		List<ArtifactInfo> artifacts = review.getReviewInfo().getArtifacts();
		String[] urls = new String[artifacts.size()];
		for (int i = 0; i < artifacts.size(); i++) {
			ArtifactInfo artifact = artifacts.get(i);
			urls[i] = artifact.getURI();
		}
		Repository repo = review.getReviewInfo().getProject().getRepository();
		FetchProperties.FetchPropertiesMap properties = FetchProperties.fetch(repo, urls);
		for (ArtifactInfo artifact : artifacts) {
			Entry entry = properties.get(artifact.getURI());
			if (entry != null) {
				artifact.setLastModifiedBy(entry.getLastModifiedBy());
				artifact.setLastModifiedDate(entry.getLastModifiedDate());
				artifact.setName(entry.getShortName());
			}
		}
	}

	/**
	 * Lists reviews in feed mode, without artifacts, and primes ProjectUtil's cache with each
	 * review's URI, the project name and the review MIME type. Errors are printed and the reviews
	 * gathered so far are returned, so the list can be partial or empty.
	 */
	public static List<ClientSideReview> getReviews(Project project, String resourceURL) {
		List<ClientSideReview> result = new ArrayList<ClientSideReview>();
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());
		IRequirementsRepository requirementsRepository = project.getRepository();
		try {	
			Model jenaModel = ReviewServiceClient.getReviews(requirementsRepository, rmo, null, null, null, resourceURL);
			ResIterator iter = jenaModel.listSubjectsWithProperty(RDF.type, RRMReviews.reviewClass);
			while(iter.hasNext()){
				Resource jenaReview = iter.nextResource();
				ClientSideReview review = createClientSideReview(jenaReview, project, true);
				result.add(review);
				ProjectUtil.getInstance().primeCache(review.getReviewInfo().getURI(), project.getName(), MimeTypeRegistry.REVIEW.getMimeType());
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return result;		
	}

	/**
	 * Sets each result's ETag from a HEAD request on its URI. A failed request is printed and
	 * leaves that result's ETag unchanged, and the remaining results are still processed.
	 */
	private static void setResultsSystemProperties(List<ParticipantResult> results, Project project) {		
		String[] urls = new String[results.size()];
		for (int i=0 ; i<  results.size()  ; i++){
			ParticipantResult result = results.get(i);
			urls[i] = result.getURI();
		}
		IRequirementsRepository requirementsRepository = project.getRepository();
		for (int i = 0; i < results.size(); i++) {
			ParticipantResult result = results.get(i);
			try {
				RestResponse response = CachingRRCRestClient.INSTANCE.performHead(requirementsRepository, result.getURI());
				result.setETag(response.getETag());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void setSystemProperties(ClientSideReview review, Project project){
		// Two tries means at most one retry, after a 500 ms pause.
		setSystemProperties(review, project, 2);
	}
	
	/**
	 * Queries the reviews space for this review's URI and copies the first entry's system
	 * properties into ReviewInfo. On an empty result, for a review that has no created date, it
	 * uses the updateLocal entry; without one it sleeps and retries with one try fewer. With tries
	 * 2: miss, 500 ms sleep, miss again at tries 1, then an error is logged. A review that already
	 * has a created date is left as it is.
	 */
	private static void setSystemProperties(ClientSideReview review, Project project, int tries){

		Query query = new Query();
		query.setRepository(project.getRepository());
		query.setConditions(
				new QueryParameter[] {
						ResourceParameters.newPartOfParameter(project
								.getRepository().getReviewsUrl(), false),
						ResourceParameters
								.newResourceUrlParameter(new String[] { review
										.getReviewInfo().getURI() }) });
		query.addProperty(new QueryProperty[] {
				ResourceProperties.LAST_MODIFIED,
				ResourceProperties.LAST_MODIFIED_BY,
				ResourceProperties.CREATED_BY, ResourceProperties.CREATED,
				ResourceProperties.ETAG });
		query.setResourceContext(new Project[] { project });

		Results queryResults = query.run();
		if(queryResults != null && !queryResults.getEntries().isEmpty()){
			Entry entry = queryResults.getEntries().get(0);
			setSystemProperties(review.getReviewInfo(), entry);
		}else if(review.getReviewInfo().getCreatedDate() == null){
			// A local entry exists only for reviews created by this client, which covers the delay
			// before the server query can find them.
			Entry entry = localReviews.get(review.getReviewInfo().getURI());
			if(entry != null)
				setSystemProperties(review.getReviewInfo(), entry);
			else if(tries > 1 ){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					//ignore
				}						
				setSystemProperties(review, project, tries -1);
			}	
			else {
				RDMPlatform.log("com.ibm.rdm.review", new RuntimeException("No review info for: "+ (review.getReviewInfo().getURI())));
			}
		}
	
	}
	
	/**
	 * The owner is replaced by the entry's author, so query data overrides the owner read from the
	 * review model.
	 */
	private static void setSystemProperties(ReviewInfo reviewInfo, Entry entry) {
		reviewInfo.setLastModifiedDate(entry.getLastModifiedDate());
		reviewInfo.setLastModifiedBy(entry.getLastModifiedBy());
		reviewInfo.setOwner(entry.getAuthor());
		reviewInfo.setCreateDate(entry.getCreatedDate());
		reviewInfo.setETag(entry.getETag());
	}

	/**
	 * A review without a URI is new: it is serialized under the create-time literal and created.
	 * Otherwise it is serialized under its own URI and updated.
	 */
	public static void save(ClientSideReview review) throws Exception{		
		Model jenaModel = null;
		if(review.getReviewInfo().getURI() == null) {
			jenaModel = createJenaReview(review, "http://emptyAboutUrlWorkaround");
			save(review, jenaModel, true);
		} else {
			jenaModel = createJenaReview(review, review.getReviewInfo().getURI());
			save(review, jenaModel, false);
		}
	}

	/**
	 * When creating, sends the model to the reviews collection, takes the new URI from the
	 * Location header and records a local entry. When updating, sends If-Match with the current
	 * ETag so the server can reject a stale write. A 409 evicts the review from the caching client
	 * and throws. Any status other than 200 or 201 throws with the response text. On success the
	 * new ETag is stored.
	 */
	private static void save(ClientSideReview review, Model jenaModel,
			boolean create) throws Exception {
		Project project = review.getReviewInfo().getProject();
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());
		IRequirementsRepository requirementsRepository = project.getRepository();
		// Plain concatenation, so the repository URL must end with a slash: ".../rm/" gives
		// ".../rm/reviews".
		String reviewsURL = project.getRepository().getUrl().toString() + "reviews";
		
		if(create){
			BaseJenaServiceClient.createModel(requirementsRepository, rmo, reviewsURL, jenaModel, HttpContentTypes.RRCReview.getMimeType());
			String uri = rmo.getResponseHeaderAttributes().get("Location");
			review.getReviewInfo().setURI(uri);
			updateLocal(uri, project, rmo);
		}else{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("If-Match", review.getReviewInfo().getETag());
			rmo.setRequestHeaderAttributes(headers);
			BaseJenaServiceClient.updateModel(requirementsRepository, rmo, review.getReviewInfo().getURI(),HttpContentTypes.RRCReview.getMimeType(), jenaModel);
		}
    	if (rmo.getResponseCode() == 409) {
			if(review != null) {
				ReviewInfo reviewInfo = review.getReviewInfo();
				if(reviewInfo != null) {
					//TODO double check this, looks very odd
					CachingRRCRestClient.INSTANCE.removeFromCache(reviewInfo.getURI().toString());
				}
			}
    		throw new Exception(Messages.ReviewServerUtil_Review_Change_On_Server);
    	} else if (rmo.getResponseCode() != 201 && rmo.getResponseCode() != 200) { //created or altered
    		throw new Exception(NLS.bind(Messages.ReviewServerUtil_Review_Save_Failed, rmo.getResponseText()));
    	}
		// The stored ETag is what later update calls send in If-Match, so it must be refreshed
		// after each successful save.
		String eTag = rmo.getResponseHeaderAttributes().get("ETag");
		review.getReviewInfo().setETag(eTag);
	}

	/**
	 * Builds an entry for a just-created review so setSystemProperties has created and modified
	 * data before the server query returns it. The repository's current user is both creator and
	 * last modifier. The time comes from the response Date header, parsed with a US locale, or
	 * from the local clock when the header is absent. The entry is registered with FetchProperties
	 * and also kept in localReviews.
	 */
	@SuppressWarnings("unchecked")
	private static void updateLocal(String uri, Project project,
			RestMethodObject rmo) {
		String userName = project.getRepository().getUserName();
		User user = getUser(project, userName);
		Date date;
		String dateString = rmo.getResponseHeaderAttributes().get("Date");
		if (dateString == null) {
			date = Calendar.getInstance().getTime();
		} else {
			date = com.ibm.rdm.repository.client.utils.DateFormatUtil.parse("EEE, dd MMM yyyy kk:mm:ss z", dateString, Locale.US);
		}
		String etag = rmo.getResponseHeaderAttributes().get("ETag");
		// The properties and values arrays are matched by position, so their orders must stay
		// aligned.
		QueryProperty[] properties = {
				ResourceProperties.LAST_MODIFIED_BY,
				ResourceProperties.LAST_MODIFIED,
				ResourceProperties.CREATED_BY,
				ResourceProperties.CREATED,
				ResourceProperties.ETAG
		};
		Object [] values = {
				user,
				date, 
				user,
				date,
				etag
		};
		FetchProperties.createLocal(Entry.class, project.getRepository(), uri, properties, values);
	
		localReviews.put(uri, FetchProperties.createEntry(Entry.class, project.getRepository(), uri, properties, values));
	}

	/**
	 * Returns the project user with this id, or a new User holding only the id, so the local entry
	 * always has a creator.
	 */
	private static User getUser(Project project, String userId) {
		for (User user : project.getUsers()) {
			if (user.getUserId().equals(userId)) {
				return user;
			}
		}
		return new User(userId); 
	}

	
	/**
	 * Fetches the resource through the caching client and compares the server's ETag with the
	 * given one. Any status other than 200, or an IOException, counts as a mismatch.
	 */
	public static boolean eTagMatches(Project project, String uri, String eTag) {
		try {
			Repository repo = project.getRepository();
			RestMethodObject rmo = new RestMethodObject();
			rmo.setResourceContext(project.getUrl());
			BaseJenaServiceClient.getModel(CachingRRCRestClient.DELEGATE_FOR_BASE_JENA_SERVICE_CLIENT, uri, repo, rmo);
			if (rmo.getResponseCode() == 200) {
				String eTagOnServer = rmo.getResponseHeaderAttributes().get("ETag");
				return eTagOnServer.equals(eTag);
			}
		} catch (IOException e) {
			//treated as a mismatch
		}
		return false;
	}

	/**
	 * Uses the same create-or-update steps as the review save, against the repository's
	 * reviews/results URL and with the participant-result MIME type. Unlike the review save, a 409
	 * throws without evicting anything from the cache.
	 */
	private static void save(ParticipantResult result, Model jenaModel,
			boolean create) throws Exception {
		Project project = result.getReview().getReviewInfo().getProject();
		RestMethodObject rmo = new RestMethodObject();
		rmo.setResourceContext(project.getUrl());
		IRequirementsRepository requirementsRepository = project
				.getRepository();
		// As with reviews, the repository URL must end with a slash for this concatenation to form
		// a valid path.
		String resultURL =  project.getRepository().getUrl() + "reviews/results";
		if(create){
			BaseJenaServiceClient.createModel(requirementsRepository, rmo, resultURL ,jenaModel, HttpContentTypes.RRCParticipantResult.getMimeType());
			String uri = rmo.getResponseHeaderAttributes().get("Location");
			result.setURI(uri);
		}else{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("If-Match", result.getETag());
			rmo.setRequestHeaderAttributes(headers);
			BaseJenaServiceClient.updateModel(requirementsRepository, rmo, result.getURI(),HttpContentTypes.RRCParticipantResult.getMimeType(), jenaModel);
		}
		if (rmo.getResponseCode() == 409) {
			throw new Exception(Messages.ReviewServerUtil_Results_Changed);
		} else if (rmo.getResponseCode() != 201 && rmo.getResponseCode() != 200 ) { //created or altered
			throw new Exception(Messages.ReviewServerUtil_Result_Save_Failed);
		}
		String eTag = rmo.getResponseHeaderAttributes().get("ETag");
		result.setETag(eTag);	
	}

	/**
	 * A result without a URI is created from a node under the create-time literal; an existing one
	 * is updated under its own URI. The participant's user URL is found through the project's
	 * users, so this works even if the participant has left the review.
	 */
	public static void saveResult(ParticipantResult result) throws Exception {
		Model jenaModel = ReviewServiceClient.initialiseRRMModel();
		if(result.getURI() == null) {
			createJenaResult(jenaModel, result, "http://emptyAboutUrlWorkaround");
			save(result, jenaModel, true);
		} else {
			createJenaResult(jenaModel, result, result.getURI());
			save(result, jenaModel, false);
		}
	}

	/**
	 * Returns the text after the first occurrence of users/, or the input unchanged when that
	 * segment is absent: ".../users/u1" gives "u1" and "u1" stays "u1". A null input throws.
	 */
	private static String stripJFSUser(String userNameURL) {
		int index = userNameURL.indexOf(USERS);
		if(index > -1) {
			userNameURL = userNameURL.substring(index + USERS.length());
		}
		return userNameURL;
	}
	
	/**
	 * Used only as the base URI for a review that has no server URI yet.
	 */
	private static String getInitialWorkaroundReviewURL(Repository repo) {
		return repo.getReviewsUrl() + "/emptyAboutUrlWorkaround"; //$NON-NLS-1$
	}

	/**
	 * Maps a user id to that user's URL, made relative to baseURI, by a linear search over the
	 * project's users. Returns null when no id matches. Callers handle that differently:
	 * participants throw, while owner and contributors are left out.
	 */
	private static String getJFSUser(Project project, URI baseURI, String userName) {
		User[] users = project.getUsers();
		for(int i = 0 ; i < users.length ; i ++){
			if(users[i].getUserId().equals(userName)){
				String userUrl = users[i].getUrl();
				return RelativeUriUtil.deresolve(URI.createURI(userUrl), baseURI).toString();
			}	
		}
		return null; //TODO: Exception?		
	}

	/**
	 * Returns the display name of the project user with this id, or the id itself when none
	 * matches, so the result is never null for a non-null id.
	 */
	public static String getUserName(ClientSideReview review, String userId) {
		User[] users = review.getReviewInfo().getProject().getUsers();
		for(int i = 0 ; i < users.length ; i ++){
			if(users[i].getUserId().equals(userId)){
				return users[i].getName();
			}	
		}
		return userId;	
	}

	/**
	 * Refills the given review in place from the server. getReview's return value is discarded, so
	 * if the fetch fails before parsing, the object keeps its previous data.
	 */
	public static void reloadReview(ClientSideReview review) {
		getReview(review.getReviewInfo().getProject(), review.getReviewInfo().getURI(), review);
	}
}
