/*
 * Serves the REST interface for reviews and their participant results, and turns each request into
 * calls on the storage service. GET chooses among a named-query feed, an aggregate review feed,
 * aggregate participant results, or one stored resource. HEAD, POST, PUT and DELETE map to the
 * storage CHECK, CREATE, UPDATE and DELETE calls. Writes parse the body into an RDF model, diff it
 * against stored state by content type and validate the diff. A participant result's isDone change
 * is then copied into its associated review, whose completion status is recomputed under
 * etag-guarded retries. PUT holds a per-review lock for its whole run, and deleting a review first
 * mails notifications built from the stored copy.
 */
package com.ibm.rdm.fronting.server.services.reviews.internal;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.ResourceUtils;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reviews.ParticipantResult;
import com.ibm.rdm.fronting.server.common.reviews.ParticipantResultDiffService;
import com.ibm.rdm.fronting.server.common.reviews.ReviewApprovalNotificationBuilder;
import com.ibm.rdm.fronting.server.common.reviews.ReviewDiffService;
import com.ibm.rdm.fronting.server.common.reviews.ReviewNotification;
import com.ibm.rdm.fronting.server.common.reviews.ReviewRole;
import com.ibm.rdm.fronting.server.common.reviews.ReviewStatus;
import com.ibm.rdm.fronting.server.common.reviews.SAXParticipantResultResourceHandler;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.IValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.mail.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.MailServiceUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reviews.NamedReviewQuery;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Each do*Internal method receives an execution context that carries the incoming request, the
 * outgoing response and the storage parameters, and every storage call below starts from those
 * context parameters.
 */
public class ReviewServiceInternal extends InternalDomainServiceBase
{
	private static Log logger = LogFactory.getLog(ReviewServiceInternal.class);

	/**
	 * Path segment that marks participant results under the reviews service. It is inserted into
	 * Location headers and result URLs, and stripped out again when a result URI is mapped back
	 * onto the review storage path.
	 */
	public static final String URL_PATH_RESULTS_SEGMENT = "results";
	/**
	 * Prefix of the storage name given to a new participant result; the signed String hash is
	 * appended to it, so a name can look like result_-1234567.
	 */
	private static final String RESULT_SLUG_PREFIX = "result_";
	/**
	 * Caps the retry counter in updateReviewBasedOnResultSetToDone. The counter starts at 1 and
	 * the loop continues while it is at most 10, so one conflict can lead to at most ten retries,
	 * eleven update attempts in all.
	 */
	private static final int MAX_REVIEW_UPDATE_ATTEMPTS_ON_CONFLICT = 10;
	/**
	 * Pause before each retry after a conflict, so ten retries wait about ten seconds in total
	 * before the loop gives up.
	 */
	private static final int REVIEW_UPDATE_RETRY_MS_INTERVAL_ON_CONFLICT = 1000;

	public ReviewServiceInternal() {
	}

	
	/**
	 * Returns true for every request, whatever its method or path.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}

	/**
	 * The branch tests run in a fixed order: a namedQuery parameter wins even when the path also
	 * ends with the reviews service name; a path ending with that name is next, a path ending with
	 * the results segment after that, and anything else is read as a single stored resource.
	 */
	public void doGetInternal(InternalHttpExecutionContext context) throws Exception{
		if(isNamedReviewQueryRequest(context)){
			// Each of the three feed branches names the service and sets the vvc.dontversion
			// request parameter before it runs its query.
			context.setServiceName("getNamedQueryReviews"); //$NON-NLS-1$
			context.getRequest().getParams().setBooleanParameter("vvc.dontversion", true); //$NON-NLS-1$
			getReviewFromNamedQuery(context);
			//Set content-type explicitly, also for an empty query response
	    	context.getResponse().setHeader("Content-Type",HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
		}
		else if(isAggregateReviewRequest(context)){
			context.setServiceName("getAggregateReviews"); //$NON-NLS-1$
			context.getRequest().getParams().setBooleanParameter("vvc.dontversion", true); //$NON-NLS-1$
			getReviews(context);
	    	//Set content-type explicitly, also for an empty query response
	    	context.getResponse().setHeader("Content-Type",HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
		}
		else if(isAggregateParticipantResultsRequest(context)){
			context.setServiceName("getAggregateParticipantResults"); //$NON-NLS-1$
			context.getRequest().getParams().setBooleanParameter("vvc.dontversion", true); //$NON-NLS-1$
			getParticipantResults(context);
	    	//Set content-type explicitly, also for an empty query response
	    	context.getResponse().setHeader("Content-Type",HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
		}
		else {
			// Single-resource read: the request URI is mapped to its storage location, and the
			// stored body is fetched and rewritten to carry the URI the client asked for.
			String uri = context.getRequest().getRequestLine().getUri();
			String baseUri = RequestUtils.getBaseUri(uri, false);
			String loc = getStorageLocation(uri);

			logger.debug("Doing a GET for this review: " + loc); //$NON-NLS-1$
			IServiceResponse response =IStorageService.RETRIEVE.create(context.getStorageParams().setURI(loc)).execute();
			// transform the redirection info (if necessary)
			transformEntity(response, context, uri);

			// While a ReviewPutTask is still registered for this review, its task URI is exposed
			// in a Task-Tracker header, so a client reading mid-save can follow the pending save.
			String taskUri = ReviewPutTask.getTaskForReview(baseUri);
			if (taskUri != null) {
				logger.warn("Found an existing review saving task for review '" + baseUri + "' and task '" + taskUri + "'");
				context.getResponse().addHeader("Task-Tracker", taskUri);
			}

			// Relays the storage response to the caller after transformEntity has already set the
			// rewritten entity and Content-Length.
			RRSRestServiceBase.passthru(response,context.getResponse());
		}
	}
	
	/**
	 * Rewrites the stored body so the client sees its own request URI in place of the storage URI.
	 * The storage resource is renamed, the model is re-serialized as UTF-8, and the bytes replace
	 * the response entity. Content-Length is set to the serialized length. Throwables.propagate
	 * always throws, so any failure surfaces as an unchecked exception.
	 */
	private void transformEntity(IServiceResponse response, InternalHttpExecutionContext context, String requestURI){
	    try {
	    	Optional<String> contentTypeHeader = Optional.fromNullable(response.getContentType());
	    	// When storage reports no content type, the RDF/XML MIME type is used.
	    	String contentType = contentTypeHeader.or(HttpContentTypes.RdfXml.getMimeType());

	    	Model reviewModel = (Model)response.getAdapter(Model.class);

	    	String storageLocation = response.getServerPathURI();
			Resource resource = reviewModel.getResource(storageLocation);
			
			// renameResource rewrites every statement that has the storage URI as subject or
			// object, so references inside the body follow the rename as well.
			ResourceUtils.renameResource(resource, requestURI);

			byte[] byteArray = transformModelToBytes(reviewModel,requestURI, true);

			BasicHttpEntity outEntity = new BasicHttpEntity();
			outEntity.setContent(new ByteArrayInputStream(byteArray));
			outEntity.setContentType(contentType);
			context.getResponse().setEntity(outEntity);
			context.getResponse().setHeader("Content-Length", byteArray.length+""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			Throwables.propagate(e);
		}
	}
	
	
	/**
	 * Serializes a review model as UTF-8 bytes through a fresh copy that starts with the standard
	 * RRM prefixes and then takes the source's own prefixes, so the source model is never renamed.
	 * With toURI false the resource at requestUri is renamed to the empty URI before writing,
	 * which is the form the storage update in attemptReviewUpdateInJfs sends.
	 */
	protected byte[] transformModelToBytes(Model reviewModel, String requestUri, boolean toURI){
		try {
			Model modelCopy = initialiseRRMModel();
			Map<String, String> origPrefixMap = reviewModel.getNsPrefixMap();
			modelCopy.setNsPrefixes(origPrefixMap);
			modelCopy = modelCopy.add(reviewModel);

			if (!toURI) {
				Resource resource = modelCopy.getResource(requestUri);
				if (resource != null) {
					ResourceUtils.renameResource(resource, ""); //$NON-NLS-1$
				}
			}
			byte[] serializeModelToUTF8 = RDFWriterUtil.serializeModelToUTF8(modelCopy, ""); //$NON-NLS-1$

			return serializeModelToUTF8;
		} catch (Exception e) {
			throw Throwables.propagate(e);
		}
	}
	
	/**
	 * Aggregate HEAD requests make no storage call: a 401 already present on the response becomes
	 * an RRSException, and otherwise the RDF/XML content type is added and the status is forced to
	 * 200. Any other path is answered by a storage CHECK on the mapped location.
	 */
	@Override
	public void doHeadInternal(InternalHttpExecutionContext context) throws Exception {
		if(isAggregateReviewRequest(context) || isAggregateParticipantResultsRequest(context)){
			HttpResponse jfsResponse = context.getResponse();
			
	        if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == 401) {
	            throw new RRSException(jfsResponse);
	        }
	        
	    	//Set content-type explicitly, also for an empty query response
	        jfsResponse.addHeader("Content-Type",HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
	        jfsResponse.setStatusCode(200); //resetting to successful, since exception still thrown above if otherwise
		} else {
			String uri = context.getRequest().getRequestLine().getUri();
			String storageURI = getStorageLocation(uri);
			IServiceResponse response = IStorageService.CHECK.create(context.getStorageParams().setURI(storageURI)).execute();
			RRSRestServiceBase.passthru(response,context.getResponse());
		}
	}

	/**
	 * Creates a review or a participant result. The body is parsed with the request URI as base,
	 * and a creation diff is built and validated. Any related review is updated, and only then is
	 * the resource stored under the service namespace. Because of this order, a participant
	 * result's isDone value reaches its associated review before the result itself is created.
	 */
	@Override
	public void doPostInternal(InternalHttpExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = (HttpRequest)context.getRequest();

		String contentType = frontingServerRequest.getFirstHeader("Content-Type").getValue(); //$NON-NLS-1$
		byte[] createdResourceBytes = StreamUtil.toBytes(
				((HttpEntityEnclosingRequest)frontingServerRequest).getEntity().getContent());
		
		Model updatedReviewModel = initialiseRRMModel();
		String requestURI = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), true);

		// Only the media type before the first ';' is kept for the equality tests below; for
		// example "type; charset=UTF-8" becomes "type".
		String[] contentTypeSegments = contentType.split(";"); //$NON-NLS-1$
		String contentTypeSegment = contentTypeSegments[0];
				
		// A null language lets Jena read the bytes as RDF/XML, its default syntax.
		updatedReviewModel.read(new ByteArrayInputStream(createdResourceBytes),requestURI,null);

		// An unsupported content type throws a bad-request exception here, before any validation
		// or storage call.
		IResourceDiffService diffService = getDiffServiceForContentType(contentType);
		
		if (diffService != null){
			IResourceDiffDescriptor resourceDiffs = diffService.getCreationDescriptor(updatedReviewModel);
			validateResourceDiffs(context, requestURI, resourceDiffs);
			applyServerSideUpdatesToRelatedResources(context, updatedReviewModel, requestURI,contentType, resourceDiffs);
		}
		
		// clear the URI on the updated resource, setting it to "", so that the
				// storage service sets the url correctly based on the params.
		Resource resource = updatedReviewModel.getResource(requestURI);
		if (resource != null) {
			ResourceUtils.renameResource(resource, ""); //$NON-NLS-1$
		}
		
		// The target is the storage collection, the configured storage URL followed by the service
		// namespace, not an individual resource URI.
		String storageURI = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()))
		.append(getServiceInfo(requestURI).getNamespace()).toString();

		StorageParams params = (StorageParams)((StorageParams)context.getStorageParams()).init(new StorageParams());

		params.setModel(updatedReviewModel);
		params.setContentType(contentType);
		params.setURI(storageURI);
		
		// Participant results get a name derived from the review and participant, so the same pair
		// always maps to the same storage name.
		if(contentTypeSegment.equals(HttpContentTypes.RRCParticipantResult.getMimeType())){
			generateUniqueSlugForResult(params,updatedReviewModel);
		}
		
		IServiceResponse response = IStorageService.CREATE.create(params).execute();

		RRSRestServiceBase.passthru(response,context.getResponse());
		
		// The storage Location has no results segment, so it is inserted before the last path
		// segment; for example ".../S/result_1" becomes ".../S/results/result_1". String.replace
		// rewrites every occurrence of that name in the location.
		if(contentTypeSegment.equals(HttpContentTypes.RRCParticipantResult.getMimeType())){
			String loc = context.getResponse().getFirstHeader("Location").getValue(); //$NON-NLS-1$
			String name = loc.substring(loc.lastIndexOf("/") + 1);
			loc = loc.replace(name,URL_PATH_RESULTS_SEGMENT + "/" + name); //$NON-NLS-1$
			context.getResponse().setHeader("Location", loc); //$NON-NLS-1$
		}
	}
	
	/**
	 * Builds an empty default model with the RRM base, JFS, Dublin Core terms and Dublin Core
	 * prefixes registered, so serialized output uses those short prefixes. It is public and
	 * static, and it is shared by the POST, PUT and diff paths as well as transformModelToBytes.
	 */
	public static Model initialiseRRMModel(){
		Model rrmModel = ModelFactory.createDefaultModel();
		
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMBase.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DC.getURI());
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);
		
		return rrmModel;
	}
	
	/**
	 * Updates a review or participant result. Permissions are checked first, and then the review
	 * lock is taken. With the lock held, the stored copy is diffed and the diff validated; isDone
	 * changes go to the associated review, and the review's own completion state is recomputed. A
	 * ReviewPutTask then performs the storage write while this thread blocks, and its response is
	 * relayed with Location set to the request URI. The lock is released in the finally block.
	 */
	@Override
	public void doPutInternal(InternalHttpExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		// Set to true only after lockReview returns, so a failure in checkPermissions or
		// lockReview never triggers an unlock of a lock this request does not hold.
		boolean unlockNeeded = false;

		//------------------------
		//Initialized values
		//------------------------
		String reviewUri = RequestUtils.getRequestURI(frontingServerRequest);
		String contentType = frontingServerRequest.getFirstHeader("Content-Type").getValue(); //$NON-NLS-1$
		StorageParams storageParams = (StorageParams)((StorageParams)context.getStorageParams()).init(new StorageParams());
		// The body is read once as text and re-encoded as UTF-8 bytes; those bytes are used both
		// for the permission check and for parsing the model.
		String updatedContent = StreamUtil.inputStreamToString(((HttpEntityEnclosingRequest)frontingServerRequest).getEntity().getContent());
		byte[] updatedResourceBytes = updatedContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		IServiceResponse jfsStorageResponse;
		//------------------------

		logger.debug("Entering PUT code for review: " + reviewUri); //$NON-NLS-1$
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);

		// Runs before the lock is taken, so a refused request never holds up other writers of the
		// same review.
		checkPermissions(context,projectContext,updatedResourceBytes);

		ReviewPutTask.lockReview(reviewUri);
		unlockNeeded = true;
		
		logger.debug("Lock acquired for review: " + reviewUri); //$NON-NLS-1$

		try{
			Model updatedReviewModel = initialiseRRMModel();
			
			String baseUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
			// The last path segment is the resource id; for example ".../S/results/r1" yields
			// "r1".
			String reviewId = reviewUri.substring(reviewUri.lastIndexOf("/") + 1); //$NON-NLS-1$
			
			//build review is JFS storage context url (lacks results segment).
			String updateUri = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()))
			.append(getServiceInfo(reviewUri).getNamespace())
			.append("/") //$NON-NLS-1$
			.append(reviewId).toString();
			
			// Parsing happens inside the try so that a malformed body still reaches the finally
			// block and releases the lock.
			updatedReviewModel.read(new ByteArrayInputStream(updatedResourceBytes), baseUri);
			IResourceDiffService diffService = getDiffServiceForContentType(contentType);
			// Diffs the incoming model against the copy stored at updateUri, which never contains
			// the results segment, so a result PUT compares against the stored result itself.
			IResourceDiffDescriptor resourceDiffs = getResourceDiffs(context, updateUri, updatedReviewModel, diffService);
			validateResourceDiffs(context, reviewUri, resourceDiffs);
			applyServerSideUpdatesToRelatedResources(context, updatedReviewModel, reviewUri,contentType, resourceDiffs);
			// Must run after the related-resource updates, because it rewrites reviewStatus in the
			// incoming model from the participants' isDone values just before the model is stored.
			applyServerSideResourceChangesToTheUpdatedResource(context, updatedReviewModel, reviewUri, contentType, resourceDiffs);

			ReviewPutTask task = new ReviewPutTask(this, context, updatedReviewModel, reviewUri,
					resourceDiffs, frontingServerRequest, updatedResourceBytes, updateUri, contentType, storageParams);

			// block and wait for the rest of the PUT to finish
			logger.debug("Not a start/finalize of a formal review, will block and wait for rest of PUT to complete."); //$NON-NLS-1$
			jfsStorageResponse = task.runTaskAndBlock();

			logger.debug("Rest of review PUT completed, passing back storage response to caller."); //$NON-NLS-1$

			RRSRestServiceBase.passthru(jfsStorageResponse, frontingServerResponse);
			frontingServerResponse.setHeader("Location", reviewUri); //$NON-NLS-1$

			// try to fixup any "Content-Location" header
			Header contentLocation = frontingServerResponse.getFirstHeader("Content-Location");
			// Storage may return a Content-Location in its own address form; it is normalised
			// against the front-end review URI before being returned.
			if(contentLocation != null){
				String normalised = HttpClientUtil.normaliseContentLocation(reviewUri, contentLocation.getValue());
				frontingServerResponse.setHeader("Content-Location", normalised);
			}
		}finally {
			if (unlockNeeded){
				logger.debug("Finally block reached, unlocking review: " + reviewUri); //$NON-NLS-1$
				ReviewPutTask.unlockReview(reviewUri);
			}
		}
	}

	/**
	 * Asks the default validators service for a validator that fits this service and diff; when
	 * none is returned, the change is accepted unchecked. Every error message is concatenated
	 * without separators into one forbidden exception, so errors "A." and "B." give "A.B.".
	 */
	private void validateResourceDiffs(InternalHttpExecutionContext context,
			String requestURI, IResourceDiffDescriptor resourceDiffs)
			throws Exception, RRSException {
		IValidatorsService validatorsService = new DefaultValidatorsService();
		IResourceChangeValidator validator = validatorsService.getValidatorForResourceChanges(context, getServiceInfo(requestURI), resourceDiffs);
		if(validator != null)
		{
			List<ValidationError> errors = validator.validateChanges(resourceDiffs);

			if(errors.size() > 0)
			{
				StringBuilder errorMsgBuilder = new StringBuilder();
				for (ValidationError validationError : errors) {
					errorMsgBuilder.append(validationError.getMessage());
				}
				throw RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
			}
		}
	}
	
	/*
	 * As a prerequisite for this algorithm, there can be 1 and only 1 RRMParticipantResult for each 
	 * Review, Participant pair.
	 * 
	 * 1. Get the associated review.
	 * 2. Get the participant.
	 * 3. Generate unique slug (hashcode of review name + participant url)
	 */
	private void generateUniqueSlugForResult(StorageParams params, Model updatedReviewModel) throws Exception{
		NodeIterator nodeIter = updatedReviewModel.listObjectsOfProperty(RRMReviews.associatedReview);
		String name = null;
		
		//Extract associated review url from sent resource
		if(nodeIter.hasNext())
		{
			String reviewUrl = nodeIter.nextNode().toString();
			name = reviewUrl.substring(reviewUrl.lastIndexOf("/") + 1);
		}
		else
		{
			throw new IllegalArgumentException(RRSNLS.getNLS(ServerMessages.class).Reviews_Error_ParticpantResult_No_Associated_Review);
		}
		
		//extract participant url
		nodeIter = updatedReviewModel.listObjectsOfProperty(RRMReviews.hasParticipant);
		if(nodeIter.hasNext()){
			String participantUrl = nodeIter.nextNode().toString();
			name += participantUrl;
		}
		else
		{
			throw new IllegalArgumentException(RRSNLS.getNLS(ServerMessages.class).Reviews_Error_ParticpantResult_No_Associated_Review);
		}
		
		//Generate resource name
		String resultHash =  RESULT_SLUG_PREFIX + Integer.toString(name.hashCode());
		
		params.setName(resultHash);
	}

	/**
	 * Acts only when the diff describes a participant result; each property change is passed to
	 * handleResultUpdate, which ignores everything except isDone. For a review diff this method
	 * does nothing.
	 */
	private void applyServerSideUpdatesToRelatedResources(InternalHttpExecutionContext context, Model updatedReviewModel, String requestURI, String contentType, IResourceDiffDescriptor diffs) throws Exception
	{
		for(IRDFPropertyValueChange propertyChange : diffs.getChanges(IRDFPropertyValueChange.class))
		{
			if(RRMReviews.participantResultClass.getURI().equals(diffs.getResourceTypeUri()))
			{
				handleResultUpdate(context, updatedReviewModel, requestURI, propertyChange);
			}
		}
	}
	/**
	 * The results segment is stripped first so that the subject looked up in the model matches the
	 * review URI. Only review diffs are handled, and their status is recomputed in place on the
	 * model about to be stored.
	 */
	private void applyServerSideResourceChangesToTheUpdatedResource(
			InternalHttpExecutionContext context,
			Model updatedReviewModel, String requestURI, String contentType, IResourceDiffDescriptor resourceDiffs)
			throws Exception {
		requestURI = getNormalizedResultUri(context, requestURI);
		if(RRMReviews.reviewClass.getURI().equals(resourceDiffs.getResourceTypeUri()))
		{
			updateReviewModelCompletedState(requestURI, updatedReviewModel, updatedReviewModel.getResource(requestURI));
		}
		
	}
	
	/**
	 * @param context
	 * @param reviewApprovalModel
	 * @param requestURI
	 * @param propertyChange the 'isDone' value in the result has changed, so the associated review
	 * must be synchronized with it
	 * @throws IOException
	 * @throws Exception
	 * @throws RRSException
	 */
	private void handleResultUpdate(InternalHttpExecutionContext context, Model reviewApprovalModel, String requestURI, IRDFPropertyValueChange propertyChange) throws IOException, Exception, RRSException
	{
		// Boolean.parseBoolean turns any new value other than "true" (ignoring case) into false,
		// so a removed or malformed isDone counts as not done in the review.
		if(propertyChange.getPropertyUri().equals(RRMReviews.isDone.getURI())){
			//get associated review and update the person's section to match the updated value.
			Resource updatedResultResource = reviewApprovalModel.getResource(requestURI);
			Statement assocReviewStmt = updatedResultResource.getProperty(RRMReviews.associatedReview);
			String associatedReviewUrl = assocReviewStmt.getObject().toString();
			boolean updatedIsDoneValue = Boolean.parseBoolean(propertyChange.getTo());
			
			updateReviewBasedOnResultSetToDone(
					updatedIsDoneValue, 
					context, 
					updatedResultResource, 
					associatedReviewUrl);
		}
	}

	/**
	 * Makes one update attempt. On a ConflictException or PreconditionFailedException it sleeps
	 * and retries, each time with a fresh read of the review and so a fresh etag. Any other
	 * RRSException, on the first try or a retry, is rethrown at once. After the counter passes
	 * MAX_REVIEW_UPDATE_ATTEMPTS_ON_CONFLICT the loop ends and the method returns without
	 * throwing.
	 */
	private void updateReviewBasedOnResultSetToDone(boolean updatedIsDoneValue,
			InternalHttpExecutionContext context,
			Resource updatedResultResource, String associatedReviewUrl)
			throws Exception, RRSException, IOException {
		try
		{
			attemptReviewUpdateInJfs(updatedIsDoneValue, context,
					updatedResultResource, associatedReviewUrl);
		}
		catch (RRSException e)
		{
			/*
				for brittle environments and possible concurrency issues, 
				provide protection against concurrent modifications of the associated review
			*/
			if (e instanceof ConflictException || e instanceof PreconditionFailedException)
			{
				int attempts = 1;
				boolean done = false;
				do{
					try
					{
						logger.debug(String.format(
								"Review Update Conflict while updating associated result: attempt %d, retrying ...", 
								attempts));
						Thread.sleep(REVIEW_UPDATE_RETRY_MS_INTERVAL_ON_CONFLICT);
						
						attemptReviewUpdateInJfs(updatedIsDoneValue, 
								context, updatedResultResource, associatedReviewUrl
								);
						done = true;
					}
					catch(RRSException e2)
					{
						if (!(e2 instanceof ConflictException || e2 instanceof PreconditionFailedException))
						{
							throw e2;
						}
					}
					finally
					{
						// The counter is incremented in finally, so it advances on both success
						// and conflict and the loop guard sees the new value.
						attempts++;
					}
					
				}while(!done && attempts <= MAX_REVIEW_UPDATE_ATTEMPTS_ON_CONFLICT);
			}
			else
			{
				throw e;
			}
		}
	}

	private boolean areUsersEqual(String user1, String user2){
		URIUtil.ParsedURI parse1 = URIUtil.parse(user1);
		URIUtil.ParsedURI parse2 = URIUtil.parse(user2);
		
		return Strings.nullToEmpty(parse1.toLastSegment()).equals(parse2.toLastSegment());
	}
	
	/**
	 * A read-modify-write guarded by the stored etag. It reads the associated review and sets
	 * isDone on every participant entry whose contributor matches the result's participant. It
	 * then recomputes the overall status and writes the review back with If-Match. A concurrent
	 * change makes the write fail with the conflict or precondition exception that
	 * updateReviewBasedOnResultSetToDone retries on. If no entry matches, only the status is
	 * recomputed.
	 */
	private IServiceResponse attemptReviewUpdateInJfs(boolean updatedIsDoneValue,
			InternalHttpExecutionContext context,
			Resource updatedResultResource, String associatedReviewUrl)
			throws Exception, RRSException, IOException,
			UnsupportedEncodingException {

		Statement resultParticipantProperty = updatedResultResource.getProperty(RRMReviews.hasParticipant);
		String resultParticipantUrl = resultParticipantProperty.getObject().toString();

		//GET currently saved associated review
		Model associatedReviewModel = RRMReviews.initialiseRRMModel();

		String reviewJfsLocation = getStorageLocation(associatedReviewUrl);
		
		IServiceResponse jfsResponse = null;
		String etag = null;
		StorageParams params = (StorageParams)((StorageParams)context.getStorageParams()).init(new StorageParams());
		jfsResponse = IStorageService.RETRIEVE.create(params.setURI(reviewJfsLocation)).execute();
		etag = jfsResponse.getEtag();

		// check to see if we got an etag to work with (should be here...)
		if (etag == null) {
			throw new RuntimeException("No etag returned from Review request on JFS Storage."); //$NON-NLS-1$
		}

		InputStream stream = (InputStream)jfsResponse.getAdapter(InputStream.class);
		associatedReviewModel.read(stream,associatedReviewUrl);
		
		Resource associatedReviewResource = associatedReviewModel.getResource(associatedReviewUrl);
		
		//update the 'isDone' for the associated participant section.
		StmtIterator hasParticipantProps = associatedReviewResource.listProperties(RRMReviews.hasParticipant);
		while (hasParticipantProps.hasNext()) {
			Statement hasParticipantProp = hasParticipantProps.nextStatement();
			Resource participantInfoResource = hasParticipantProp.getResource();
			Statement contributorProperty = participantInfoResource.getProperty(DC.contributor);
			String contributorUrl = contributorProperty.getObject().toString();
			// The loop does not stop at the first match, so a user listed in several participant
			// entries has all of them updated.
			if (areUsersEqual(contributorUrl, resultParticipantUrl)) {
				Statement isDoneProperty = participantInfoResource.getProperty(RRMReviews.isDone);
				// A missing isDone is added as a plain string literal; an existing one has its
				// object replaced, so each entry keeps exactly one value.
				if (isDoneProperty == null) {
					participantInfoResource.addProperty(RRMReviews.isDone, String.valueOf(updatedIsDoneValue));
				}
				else {
					isDoneProperty.changeObject(String.valueOf(updatedIsDoneValue));
				}
			}
		}

		//update overall review status based on sections.
		updateReviewModelCompletedState(associatedReviewUrl, associatedReviewModel,
				associatedReviewResource);
		
		// The resource is renamed to the empty URI in the serialized copy, while the storage
		// location itself goes into putParams.
		byte[] modelContentBytes = transformModelToBytes(associatedReviewModel, associatedReviewUrl, false);
		
		IServiceResponse jfsPutReviewResponse = null;
		StorageParams putParams = (StorageParams)((StorageParams)params).init(new StorageParams());
		putParams.setURI(reviewJfsLocation)
				.setStream(StreamUtil.toStream(modelContentBytes))
				.setContentType(HttpContentTypes.RRCReview.getMimeType());
		putParams.setIfMatches(etag);
		jfsPutReviewResponse = IStorageService.UPDATE.create(putParams).execute();
		return jfsPutReviewResponse;
	}

	/**
	 * Recomputes reviewStatus from the participants. Finalized reviews are never touched. Only
	 * Approver and RequiredReviewer entries count; entries without a role are skipped, and a
	 * missing isDone counts as not done. Example: two approvers with true and false in a Started
	 * review leaves it Started; when both are true it becomes Complete. With no counted
	 * participants, the review is treated as done.
	 */
	private void updateReviewModelCompletedState(String associatedReviewUrl,
			Model associatedReviewModel, Resource reviewResource)
			throws UnsupportedEncodingException {

		String currentReviewStatusString = reviewResource.getProperty(RRMReviews.reviewStatus).getString();
		ReviewStatus currentReviewStatus = ReviewStatus.parseString(currentReviewStatusString);

		if(ReviewStatus.Finalized == currentReviewStatus)
		{
			// no updates for finalized reviews
			return;
		}

		boolean isReviewDone = true;
		StmtIterator hasParticipantProps = reviewResource.listProperties(RRMReviews.hasParticipant);
		while(hasParticipantProps.hasNext())
		{
			Statement hasParticipantProp = hasParticipantProps.nextStatement();
			Resource participantInfoResource = hasParticipantProp.getResource();

			if(!participantInfoResource.hasProperty(RRMReviews.reviewRole))
			{
				// no review role, which is illegal; skip this participant
				continue;
			}

			Statement particpantRoleProp = participantInfoResource.getProperty(RRMReviews.reviewRole);
			String reviewRole = particpantRoleProp.getObject().toString();

			if(!reviewRole.equals(ReviewRole.Approver.getText()) && !reviewRole.equals(ReviewRole.RequiredReviewer.getText()))
			{
				// We now care about only required reviewer or approver roles
				continue;
			}

			if(!participantInfoResource.hasProperty(RRMReviews.isDone))
			{
				isReviewDone = false;
				break;
			}

			Statement isDoneProperty = participantInfoResource.getProperty(RRMReviews.isDone);
			String isDoneValue = isDoneProperty.getObject().toString();
			boolean isParticipantDone = Boolean.parseBoolean(isDoneValue);
			if(!isParticipantDone){
				isReviewDone = false;
				break; //no point continuing
			}
		}

		// Draft reviews are never promoted, even when everyone is done, and an already Complete
		// review is left as is.
		if(isReviewDone
				&& currentReviewStatus != ReviewStatus.Complete
				&& currentReviewStatus != ReviewStatus.Draft)
		{
			// mark review as complete (i.e. everyone's done their bit)
			reviewResource
			.getProperty(RRMReviews.reviewStatus)
			.changeObject(ReviewStatus.Complete.getText());
		}
		else if(!isReviewDone && currentReviewStatus == ReviewStatus.Complete)
		{
			// In the off case the review goes from completed back to another state
			// (e.g. someone reopends, or adds another approver/reviewer)
			// we need to clear the complete status
			reviewResource
			.getProperty(RRMReviews.reviewStatus)
			.changeObject(ReviewStatus.Started.getText());
		}
	}

	/**
	 * @param context
	 * @param requestURI
	 * @return resource uri normalized to strip away the '/results' segment if it's present
	 * @throws MalformedURLException
	 */
	private String getNormalizedResultUri(
			InternalHttpExecutionContext context, String requestURI)
			throws MalformedURLException {
		// Removes the fronting context path and splits what is left on '/'. For
		// "/ctx/S/results/r1" the remainder "/S/results/r1" splits into "", "S", "results", "r1".
		// Four segments with the service name and results in place mean a result URI, and every
		// "/results" in requestURI is removed; any other shape returns requestURI unchanged.
		String frontingAppContextPath = getFrontingUrlContextPath(context);
		String path = getRequestPathFromContext(context);

		path = path.replace(frontingAppContextPath, ""); //$NON-NLS-1$
		String [] pathSegments = path.split("/"); //$NON-NLS-1$
		if (pathSegments.length == 4 
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
				&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[2])) 
		{
			//result requested
			requestURI = requestURI.replace("/" + URL_PATH_RESULTS_SEGMENT, ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return requestURI;
	}

	
	/**
	 * A URI containing "/results" is a participant result: the segment is stripped and no mail is
	 * sent. Any other URI is a review, and the deletion notification is sent first, since it needs
	 * the stored review that the DELETE removes. The storage location is derived from the request
	 * line, not from the rewritten Request-URI header.
	 */
	public void doDeleteInternal(InternalHttpExecutionContext context) throws Exception{
		//////////////////////////////
		// Declare and initialize variables
		//////////////////////////////
		HttpRequest frontingServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);

		if(-1 != requestURI.indexOf("/" + URL_PATH_RESULTS_SEGMENT)){
			requestURI = requestURI.replace("/"+URL_PATH_RESULTS_SEGMENT, ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		//non-result case
		else {
			sendReviewDeleteNotification(context);
		}

		frontingServerRequest.setHeader("Request-URI", requestURI); //$NON-NLS-1$
		String uri = context.getRequest().getRequestLine().getUri();
		String storageLoc = getStorageLocation(uri);
		// Unlike the other methods, this uses the context's StorageParams directly rather than an
		// initialised copy, so setURI changes the context's own parameters.
		StorageParams params = (StorageParams)context.getStorageParams();
		params.setURI(storageLoc);
		IServiceResponse response = IStorageService.DELETE.create(params).execute();

		RRSRestServiceBase.passthru(response,context.getResponse());
	}
	
	/**
	 * Builds notifications from a review diff on behalf of the current user and mails each one;
	 * any mail failure propagates and stops the remaining notifications.
	 */
	protected void sendReviewUpdateNotification(InternalHttpExecutionContext context, IResourceDiffDescriptor reviewDiffs)throws Exception
	{
		IProjectAreaService projectAreaSrervice = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
		String currentUser = projectAreaSrervice.getCurrentUser();

		List<ReviewNotification> notifications = ReviewApprovalNotificationBuilder.buildNotification(reviewDiffs, currentUser);
		for(ReviewNotification reviewNotification : notifications)
		{
			createAndSendMail(context, reviewNotification);
		}
		
	}
	
	/**
	 * Uses the same storage URL form as PUT: the storage URL, the namespace and the review's last
	 * path segment.
	 */
	private void sendReviewDeleteNotification(InternalHttpExecutionContext context)throws Exception
	{
		HttpRequest frontingServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		
		//Build JFS context request url.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);
		String updateURL = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()))
			.append(getServiceInfo(requestURI).getNamespace())
			.append("/") //$NON-NLS-1$
			.append(name).toString();
		
		
		IResourceDiffService diffService = getDiffServiceForContentType(HttpContentTypes.RRCReview.getMimeType());
		// Passing a null model makes getResourceDiffs diff the stored review against a second
		// parse of itself; the descriptor then carries the review's details for the deletion
		// message.
		IResourceDiffDescriptor resourceDiffs = getResourceDiffs(context, updateURL, null, diffService);
		
		List<ReviewNotification> notifications = ReviewApprovalNotificationBuilder.buildReviewDeletedNotification(resourceDiffs);
		for(ReviewNotification reviewNotification : notifications)
		{
			createAndSendMail(context, reviewNotification);
		}
	}

	/**
	 * @param context
	 * @param updateURL
	 * @param updatedReviewModel : optional; when null, the stored review is read again as the updated model
	 * @param diffService
	 * @return the differences between the stored review and the updated model
	 * @throws Exception
	 */
	private IResourceDiffDescriptor getResourceDiffs(
			InternalHttpExecutionContext context, String updateURL,
			Model updatedReviewModel, IResourceDiffService diffService)
			throws Exception {
		byte[] currentReviewBytes = (byte[])null;

		// issue jfs GET
		IServiceResponse currentReviewJFSResponse = null;

		StorageParams params = (StorageParams)((StorageParams)context.getStorageParams()).init(new StorageParams());
		currentReviewJFSResponse = IStorageService.RETRIEVE.create(params.setURI(updateURL)).execute();

		currentReviewBytes = StreamUtil.inputStreamToString(
				(InputStream)currentReviewJFSResponse.getAdapter(InputStream.class))
				.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());

		// convert review GET response to RRMmodel
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		Model currentReviewModel = initialiseRRMModel();
		currentReviewModel.read(new ByteArrayInputStream(currentReviewBytes),requestURI,null);

		if (updatedReviewModel == null){
			updatedReviewModel = initialiseRRMModel();
			String baseUri = RequestUtils.getBaseUri(context.getRequest().getRequestLine().getUri(), false);
			updatedReviewModel.read(new ByteArrayInputStream(currentReviewBytes),baseUri);
		}
		// perform the diff
		return diffService.getDiffDescriptor(currentReviewModel, updatedReviewModel);
	}

	/**
	 * Resolves each recipient to a member and an email address. The owner is added when missing
	 * and is then copied rather than addressed directly. A line naming the creator is appended,
	 * and one SMTP message is sent. A recipient that cannot be resolved is logged and skipped. No
	 * mail is sent at all when no To address results, even when the owner's cc address exists.
	 */
	private void createAndSendMail(InternalHttpExecutionContext context, ReviewNotification notification) throws Exception 
	{
		String messageSubject = notification.getSubject();
		String messageContent = notification.getContent();
		List<String> messageRecipients = notification.getRecipients();
		String owner = notification.getOwner();
		boolean ccOwner = false;
		
		// The owner is added to the notification's own recipient list; for example recipients [a,
		// b] and owner c become [a, b, c] with ccOwner true, so c lands in cc.
		if( owner != null && ! messageRecipients.contains(owner))
		{
			//we need to notify the owner (author)
			ccOwner = true;
			messageRecipients.add(owner);
		}
		
		List<String> recipientEmails = new ArrayList<String>();
		List<String> ccEmails = new ArrayList<String>();
		
		if(messageRecipients.size() == 0)
		{
			//No Recipients
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("[createAndSendMail]No Recipients for Notification:"); //$NON-NLS-1$
			msgBuilder.append("\nSubject:\n" + messageSubject); //$NON-NLS-1$
			msgBuilder.append("\nContent:\n" + messageContent); //$NON-NLS-1$
			logger.warn(msgBuilder.toString());
			return;
		}
		
		
		Member directedToMember = null;
		for(String userRecipientUrl : messageRecipients)
		{
			try{
				if (userRecipientUrl != null){
					// Three recipient forms are accepted: a URL under the configured users URL, a
					// bare user id with no '/', or a relative URL resolved against the comment
					// URL.
					if(userRecipientUrl.startsWith(Config.getInstance().getJFSUsersUrl()))
					{
						directedToMember = Member.createMember(userRecipientUrl);
					}
					else if(!userRecipientUrl.contains("/"))    // assume a user id //$NON-NLS-1$
					{
						directedToMember = Member.createMemberFromUserId(userRecipientUrl);
					} else {
						String absoluteUserUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), userRecipientUrl);
						directedToMember = Member.createMember(absoluteUserUrl);
					}
				}
				if(directedToMember == null)
				{
					String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS, userRecipientUrl);
					logger.warn(msg);
					continue;
				}
				
				String emailAddress = null;
				if(directedToMember.getEmailAddress() != null)
				{
					// Member email addresses may be URL-encoded; they are decoded as UTF-8 before
					// being put into the mail headers.
					emailAddress = URLDecoder.decode(directedToMember.getEmailAddress(),CharSet.Utf8.toString());
					
					//Move author to cc instead of recipient
					if(owner != null
							&& owner.equals(userRecipientUrl)
							&& ccOwner)
					{
						ccEmails.add(emailAddress);
					}
					else
					{
						recipientEmails.add(emailAddress);
					}
				}
			}catch(Exception e)
			{
				String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS, userRecipientUrl, e.getCause());
				String str = e.getLocalizedMessage();
				msg = msg + ": " + str; //$NON-NLS-1$
				logger.warn(msg);
			}
		}
		//---------------------------------------
		//Send Mail
		//---------------------------------------
		if(owner != null)
		{
			directedToMember = Member.createMember(owner);
		}
		if(directedToMember != null)
		{
			String name = directedToMember.getUserName();
			messageContent += "<br>" + NLS.bind(RRSNLS.getNLS(CommonMessages.class).Review_Created_By, new String[]{name}); //$NON-NLS-1$
		}
		
		if(recipientEmails.size() > 0)
		{
			// The sender passed to the SMTP builder is the empty member, and the message text goes
			// to the mail service as a plain-text stream.
			String message = MailServiceUtil.getSMTPContents(Member.getEmptyMember(), recipientEmails, ccEmails, messageSubject, messageContent);

			ISendMailService sendMailService = (ISendMailService)Activator.getInstance().getService(ISendMailService.class);
			try {
				RestParams mailParams = (RestParams)((RestParams)context.getRestParams()).init(new RestParams());
				mailParams.setContentType(HttpContentTypes.TextPlain.getMimeType()).setStream(StreamUtil.stringToUTFByteStream(message));
				sendMailService.sendMail(mailParams,false);
			} catch (Exception e) {
				logger.error(e);
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns the reviews service for every URI, so namespace and storage mapping never depend on
	 * the path.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Reviews;
	}
	
	/**
	 * Test whether the request corresponds to a request for aggregate participant results.
	 * @param context
	 * @return
	 * @throws MalformedURLException 
	 */
	private boolean isAggregateParticipantResultsRequest(
			InternalHttpExecutionContext context) throws MalformedURLException {
		//get path
		String path = getRequestPathFromContext(context);

		// Matches both "/S/results", all results of a user, and "/S/r1/results", results of one
		// review; getParticipantResults tells them apart.
		return path.endsWith(URL_PATH_RESULTS_SEGMENT);
	}

	/**
	 * Test whether the request corresponds to a request for a named query review.
	 * This means that the request url has a query parameter named namedQuery.
	 * @param context
	 * @return
	 */
	private boolean isNamedReviewQueryRequest(InternalHttpExecutionContext context) {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		
		Map<String,String> queryParameters = RequestUtils.buildQueryParamsMap(requestURI);
		// Any non-null namedQuery value selects the named-query branch, even one that maps to no
		// known query.
		if (queryParameters.get("namedQuery") != null){ //$NON-NLS-1$
			return true;
		}

		return false;
	}
	
	/**
	 * Maps the namedQuery literal to a NamedReviewQuery, builds its SPARQL for the current user
	 * and runs it through doQuery within the request's resource context.
	 */
	private void getReviewFromNamedQuery(InternalHttpExecutionContext context) throws Exception{
		HttpRequest incomingFrontServerRequest = context.getRequest();

		// get the namedQuery param
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		
		Map<String,String> queryParameters = RequestUtils.buildQueryParamsMap(requestURI);
		String namedQueryLiteral = queryParameters.get("namedQuery"); //$NON-NLS-1$
		
		NamedReviewQuery namedQuery = NamedReviewQuery.findByLiteralValue(namedQueryLiteral);
		
		String currentUserUrl = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getCurrentUser();
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		
		String namedQueryString = NamedQueryMaker.makeQuery(namedQuery, currentUserUrl);
		
		doQuery(context, resourceContext, namedQueryString, currentUserUrl);
	}

	/**
	 * Test whether the request corresponds to a request for all reviews
	 * This means that the request path ends with the reviews service name (not sure that below test is sufficient)
	 * @param context
	 * @return
	 */
	private boolean isAggregateReviewRequest(InternalHttpExecutionContext context) {
		// Only the part before the first '?' is tested, so query parameters never affect the
		// match.
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		StringTokenizer uriSplitter = new StringTokenizer(requestURI, "?"); //$NON-NLS-1$
		
		String requestPath = uriSplitter.nextToken();
		
		boolean isAggregateRequest = requestPath.endsWith(RRCConstants.Service.Reviews.getName());

		return isAggregateRequest;
	}
	
	/**
	 * Return the first value of aggregate in the query string.
	 * @param httpRequest
	 * @return
	 */
	private String getAggregateFormat(HttpRequest httpRequest){
		return RequestUtils.getFirstParameterValue(httpRequest, "aggregate"); //$NON-NLS-1$
	}
	
	private String getResourceContextId(HttpRequest httpRequest){
		return RequestUtils.getResourceContext(httpRequest);
	}

	private String getUserId(HttpRequest httpRequest) {
		return RequestUtils.getFirstParameterValue(httpRequest, "userId"); //$NON-NLS-1$
	}
	
	private String[] getReviewStates(HttpRequest httpRequest){
		return RequestUtils.getParameterValues(httpRequest, "state"); //$NON-NLS-1$
	}
	
	private String getRequestPathFromContext(InternalHttpExecutionContext context) throws MalformedURLException{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		URL requestUriAsURL = new URL(requestURI);
		return requestUriAsURL.getPath();
	}
	
	/**
	 * Is this a 'full' aggregate query?
	 * @param httpRequest 
	 * @return true if aggregate query should include writing out result full extent
	 */
	private boolean isFullAggregateQuery(HttpRequest httpRequest){
		String aggregateFormat = getAggregateFormat(httpRequest);
		
		boolean isFullAggregateQuery = false;
		
		if(aggregateFormat == null || aggregateFormat.equals("full")){ //$NON-NLS-1$
			isFullAggregateQuery = true;
		}
		
		return isFullAggregateQuery;
	}
	
	/**
	 * The values of the state parameters are not inspected: any state parameter selects the
	 * all-active-reviews query, and its absence selects the all-reviews query.
	 */
	private void getReviews(InternalHttpExecutionContext context) throws Exception {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		
		String currentUserUrl = ((IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class)).getCurrentUser();
		String[] reviewStates = getReviewStates(incomingFrontServerRequest);
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		
		String namedQueryString = null;
		if(reviewStates != null && reviewStates.length > 0){
			namedQueryString = NamedQueryMaker.makeQuery(NamedReviewQuery.AllActiveReviews, currentUserUrl);
		}else{
			namedQueryString = NamedQueryMaker.makeQuery(NamedReviewQuery.AllReviews, currentUserUrl);
		}
		doQuery(context, resourceContext, namedQueryString, currentUserUrl);
	}
	
	/**
	 * Runs the SPARQL, with a context parameter only when one is present and non-empty, and builds
	 * one feed resource per result row. Required bindings that are missing or of the wrong kind
	 * throw. Rows with the same uri merge into one resource, since createResource returns the same
	 * node. The model is written in Jena's default syntax, RDF/XML, into the repeatable response
	 * buffer.
	 */
	private void doQuery(InternalHttpExecutionContext context,
			String resourceContext, String queryString, String currentUserUrl) throws Exception {

		Map<String,String[]> params = new HashMap<>();
		if(resourceContext != null && resourceContext.length() > 0){
			params.put("context", new String[] {resourceContext}); //$NON-NLS-1$
		}
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString,context, params, true, false);
		
		IHttpRepeatableContentProvider responseBuffer = context.getBufferedContentProvider();
		// The buffer is made repeatable before the body is set, so the body written here is what
		// the response carries.
		responseBuffer.ensureRepeatableResponse();

		Model reviewFeedModel = initialiseReviewsFeedPrefixes();

		for(Result result : queryResults.getResults()){

			Binding uriBinding = validateAndReturnBinding(result,"uri",Binding.BINDING_TYPE.URI); //$NON-NLS-1$
			Binding creatorBinding = validateAndReturnBinding(result, "creator",Binding.BINDING_TYPE.URI); //$NON-NLS-1$
			Binding modifiedByBinding = validateAndReturnBinding(result, "lastModifiedBy",Binding.BINDING_TYPE.URI); //$NON-NLS-1$
			Binding modifiedBinding = validateAndReturnBinding(result, "modified",Binding.BINDING_TYPE.LITERAL); //$NON-NLS-1$
			Binding reviewStateBinding = validateAndReturnBinding(result, "reviewState",Binding.BINDING_TYPE.LITERAL); //$NON-NLS-1$
			Binding titleBinding = validateAndReturnBinding(result, "title",Binding.BINDING_TYPE.LITERAL); //$NON-NLS-1$
			Binding reviewDueDateBinding = validateAndReturnBinding(result, "dueDate",Binding.BINDING_TYPE.LITERAL); //$NON-NLS-1$
			Binding resourceContextBinding = validateAndReturnBinding(result, "resourceContext",Binding.BINDING_TYPE.URI); //$NON-NLS-1$
			Binding reviewRoleBinding = result.getBindingByName("reviewRole"); //$NON-NLS-1$
			Binding isDoneBinding = result.getBindingByName("isDone"); //$NON-NLS-1$

			Resource reviewDesc = reviewFeedModel.createResource(uriBinding.getUri());

			reviewDesc.addProperty(RDF.type, RRMReviews.reviewClass);
			reviewDesc.addProperty(DCTerms.creator, reviewFeedModel.createResource(creatorBinding.getUri()));
			reviewDesc.addProperty(DCTerms.contributor, reviewFeedModel.createResource(modifiedByBinding.getUri()));
			reviewDesc.addProperty(JFSFoundationVocabulary.resourceContext, reviewFeedModel.createResource(resourceContextBinding.getUri()));
			reviewDesc.addLiteral(DCTerms.modified, reviewFeedModel.createTypedLiteral(modifiedBinding.getLiteral().getContent(), modifiedBinding.getLiteral().getDatatype()));
			reviewDesc.addProperty(RRMReviews.reviewStatus, reviewStateBinding.getLiteral().getContent());
			reviewDesc.addProperty(DCTerms.title, titleBinding.getLiteral().getContent());
			reviewDesc.addProperty(RRMReviews.reviewDueDate, reviewDueDateBinding.getLiteral().getContent());
			
			//optional in query. optional in response. 
			/*
			 * Ensure isDone is specific to the current user, again so that the front side can load it quickly, and the
			 * server can control it in the typical JFS way (since modifying the hasParticipant property in any other way is 
			 * an error at the JFS level).
			 */
			if(reviewRoleBinding != null && reviewRoleBinding.getBindingType() == Binding.BINDING_TYPE.LITERAL){
				Resource hasParicipantNode = reviewFeedModel.createResource()
					.addProperty(RRMReviews.reviewRole, reviewRoleBinding.getLiteral().getContent())
					.addProperty(DC.contributor, reviewFeedModel.createResource(currentUserUrl));
				//optional for all users except current as well due to above reasoning
				if(isDoneBinding != null){
					hasParicipantNode.addProperty(RRMReviews.isDone, isDoneBinding.getLiteral().getContent());
				}
				reviewDesc.addProperty(RRMReviews.hasParticipant, hasParicipantNode);
			}
		}

		ByteArrayOutputStream mergedContentStream = new ByteArrayOutputStream();
		reviewFeedModel.write(mergedContentStream);
		
		responseBuffer.setResponseBody(mergedContentStream.toByteArray(),HttpContentTypes.RdfXml.getMimeType());
	}
	
	/**
	 * Returns the named binding only when it is present and of the expected kind; otherwise it
	 * throws an unchecked exception naming the binding, which aborts the whole feed.
	 */
	private Binding validateAndReturnBinding(Result result, String expectedBindingName, Binding.BINDING_TYPE expectedBindingType){
		Binding binding = result.getBindingByName(expectedBindingName);
		if(binding == null){
			throw new RuntimeException(String.format("Binding [%s] was null. This binding should be in the result.",expectedBindingName)); //$NON-NLS-1$
		}

		if(expectedBindingType != binding.getBindingType()){
			throw new RuntimeException(String.format("Binding [%s] was not of the expected type. This binding should of type %s.", expectedBindingName, expectedBindingType.name()));	 //$NON-NLS-1$
		}

		return binding;
	}
	
	/**
	 * Same four prefixes as initialiseRRMModel, except that the RRM prefix is bound to the reviews
	 * namespace rather than the base namespace, so the feed's review terms are written with that
	 * prefix.
	 */
	private static Model initialiseReviewsFeedPrefixes(){
		Model rrmModel = ModelFactory.createDefaultModel();
		
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.RRMBase.getPrefix(), XmlNamespaces.RRMReviews.getURL());
		PrefixMapping JFSPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Jfs.getPrefix(), XmlNamespaces.Jfs.getURL());
		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(XmlNamespaces.Dc.getPrefix(), DC.getURI());
		
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);

		return rrmModel;
	}
	
	/**
	 * The method determines what type of query needs to be done
	 * for the results.
	 * @param context
	 * @throws Exception
	 */
	private void getParticipantResults(InternalHttpExecutionContext context) throws Exception {
		//get server name context url
		String frontingAppContextPath = getFrontingUrlContextPath(context);
		
		//get path
		String path = getRequestPathFromContext(context);

		path = path.replace(frontingAppContextPath, ""); //$NON-NLS-1$
		String [] pathSegments = path.split("/"); //$NON-NLS-1$

		if(pathSegments.length < 3){
			String message = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Error_Participant_Result_Request_Bad_Path, path);
			throw RRSException.newBadRequestException(message);
		}

		if (pathSegments.length == 3
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
				&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[2])) 
		{
			//results for user requested
			getResultsForUser(context);
		}
		else if (pathSegments.length == 4 
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
				&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[3])) 
		{
			//results for review requested
			getResultsForReview(context);
		}
	}
	
	/**
	 * Get the path for the server component of the front-end service URL 
	 * e.g. for 'http://example.com:8080/rdmfront/cmmapi' returns '/rdmfront'
	 * 
	 * @param context
	 * @return the path of the front-end server context
	 * @throws MalformedURLException
	 */
	private String getFrontingUrlContextPath(IDoNothingInterface context) throws MalformedURLException {
		IConfig config = (IConfig)Activator.getInstance().getService(IConfig.class);

		URL frontingAppUrl = new URL(config.getRDMFrontSideURL());
		return frontingAppUrl.getPath();
	}

	/**
	 * Request details for all results of a user.
	 * @param context
	 * @throws Exception
	 */
	private void getResultsForUser(InternalHttpExecutionContext context) throws Exception {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		String userId = getUserId(incomingFrontServerRequest);
		String queryString = null;

		if(userId == null){
			String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
			String message = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Error_Participant_Result_Request_No_UserId, requestURI);
			throw RRSException.newBadRequestException(message);
		}

		userId = URLDecoder.decode(userId);
		queryString = buildResultsForUserQuery(resourceContext, userId);

		executeParticipantResultsQuery(context, incomingFrontServerRequest, queryString,resourceContext);
	}

	/**
	 * Request details for all result for a review.
	 * @param context
	 * @throws Exception
	 */
	private void getResultsForReview(InternalHttpExecutionContext context) throws Exception {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		String queryString = null;

		String[] pathQuerySplit = requestURI.split("\\?"); //$NON-NLS-1$
		requestURI = pathQuerySplit[0];

		//get review url from request uri
		//strip results segment from url
		String reviewUri = requestURI.substring(0, requestURI.lastIndexOf("/"));  //$NON-NLS-1$

		queryString = buildResultsForReviewQuery(resourceContext, reviewUri);

		executeParticipantResultsQuery(context, incomingFrontServerRequest, queryString, resourceContext);
	}

	/**
	 * for aggregate, uses sax materialization to provide content in response
	 * @param context
	 * @param incomingFrontServerRequest
	 * @param queryString
	 * @param resourceContext
	 * @throws Exception 
	 */
	private void executeParticipantResultsQuery(
			InternalHttpExecutionContext context,
			HttpRequest incomingFrontServerRequest, String queryString,
			String resourceContext) throws Exception {
		if(isFullAggregateQuery(incomingFrontServerRequest)){
			getAggregateParticipantResults(context, queryString,resourceContext);
		}else {
			super.doQueryInternal(context,queryString, null, resourceContext, true);
		}
	}

	/**
	 * Builds an RDF/XML document by hand, with the request URI minus its query as the
	 * ReviewResults subject. Each query result's body is fetched through one bulk storage call,
	 * parsed with the SAX handler and appended as a hasParticipantResult. The result carries the
	 * front-end URL with the results segment and the stored etag. An exception in the bulk call or
	 * in parsing is logged, and the document is closed with the entries appended so far and sent
	 * with status 200.
	 */
	private void getAggregateParticipantResults(InternalHttpExecutionContext context, String queryString, String resourceContext) 
			throws Exception, RRSException, IOException,
			SAXException {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingResponse = context.getResponse();
		Map<String,String[]> paramMap = null;

		if (resourceContext != null)
		{
			paramMap = new HashMap<>();
			String[] value = {resourceContext};
			paramMap.put("context", value); //$NON-NLS-1$
		}

		QueryResults queryResults = QueryServiceUtil.querySparql(queryString,context, paramMap, true, false);
		
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		String[] pathQuerySplit = requestURI.split("\\?"); //$NON-NLS-1$
		requestURI = pathQuerySplit[0];
		
		//Start building response string
		StringBuilder responseContentBuilder = new StringBuilder();

		responseContentBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rdf:RDF\n" + //$NON-NLS-1$
				"\txmlns:rrmReview=\"" + XmlNamespaces.RRMReviews.getURL() + "\"\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"\txmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n" + //$NON-NLS-1$
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" + //$NON-NLS-1$
				"\n" + //$NON-NLS-1$
				"\t\t<rrmReview:ReviewResults rdf:about=\"" + requestURI + "\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		
		List<IServiceRequest> multiRequests = new ArrayList<>();
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
		
		//Build list of service requests.
		for(Result result : queryResults.getResults())
		{
			Binding uriBinding = result.getBindingByName("uri"); //$NON-NLS-1$
			String resultUri = uriBinding.getUri();
			String storageUri = getStorageLocation(resultUri);
			StorageParams params = (StorageParams)((StorageParams)context.getStorageParams()).init(new StorageParams());
			IServiceRequest isr = IStorageService.RETRIEVE.create(params.setURI(storageUri));
			multiRequests.add(isr);
		}
		
		//Execute bulk request
		CoreParams coreParams = new CoreParams();
		try{
			List<IServiceExchange> exchanges = CoreServices.bulk(coreParams, multiRequests);

			for(IServiceExchange exchange : exchanges){
				IServiceResponse jfsGetResponse = exchange.getResponse();
				IServiceRequest request = exchange.getRequest();
				//get request params
				String storageUri = ((StorageParams)request.getParameters()).getURI();
				
				String resultUri = storageUri;
				
				//get front end uri
				IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(storageUri, false);
				if(resourceMapping != null){
					resultUri = resourceMapping.getRRSFrontingResourceUrl();
				}
				
				// parse response extracting participant result
				ParticipantResult parsedResult = null;
				InputStream reviewStream = null;
				try {
					reviewStream = (InputStream)jfsGetResponse.getAdapter(InputStream.class);
					// must have a stream to parse here
					
					SAXParser saxParser = SAXParserUtil.getSAXParser();
	
					// setup the handler for the sax parser
					SAXParticipantResultResourceHandler reviewHandler = new SAXParticipantResultResourceHandler();
	
					// parse the stream and report errors (if any)
					saxParser.parse(reviewStream,reviewHandler);
					parsedResult = reviewHandler.getParsedParticipantResult();
	
				} catch (Exception ex) {
					logger.error(ex);
					throw ex;
				}
				
				String etagHeaderValue = jfsGetResponse.getEtag();
				
				// Inserts the results segment after every "reviews/"; for example
				// ".../reviews/result_1" becomes ".../reviews/results/result_1".
				parsedResult.setResourceURL(resultUri.replace("reviews/", "reviews/" + URL_PATH_RESULTS_SEGMENT + "/")); //$NON-NLS-1$ //$NON-NLS-2$
				parsedResult.setETag(etagHeaderValue);
				
				responseContentBuilder.append("\t\t\t<rrmReview:hasParticipantResult>\n"); //$NON-NLS-1$
				responseContentBuilder.append(parsedResult.getXmlString(true));
				responseContentBuilder.append("\t\t\t</rrmReview:hasParticipantResult>\n"); //$NON-NLS-1$
			}
		}catch(Exception e){
			logger.error(e);
		}

		//Finish building response string
		responseContentBuilder.append("\t\t</rrmReview:ReviewResults>\n"); //$NON-NLS-1$
		responseContentBuilder.append("</rdf:RDF>");  //$NON-NLS-1$
		
		String responseContent = responseContentBuilder.toString();
		byte[] responseContentBytes = responseContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		
		BasicHttpEntity outEntity = new BasicHttpEntity();
		
		// Setting the content after attaching the entity is harmless, since both refer to the same
		// entity object. The Content-Type is set by doGetInternal after this method returns.
		outgoingResponse.setEntity(outEntity);
		
		outEntity.setContent(new ByteArrayInputStream(responseContentBytes));
		outgoingResponse.setStatusCode(200);
		outgoingResponse.setReasonPhrase("OK"); //$NON-NLS-1$
	}
	
	/**
	 * Get the appropriate diff service given the supplied content type.
	 * @param contentType - the Content-Type header value to map to a diff service
	 * @return an IResourceDiffService appropriate for diffing rrm resource
	 * @throws RRSException, thrown if given Content-Type cannot be mapped
	 */
	private IResourceDiffService getDiffServiceForContentType(String contentType) throws RRSException{
		IResourceDiffService diffService = null;

		int charsetIndex = contentType.lastIndexOf(";"); //$NON-NLS-1$

		if(charsetIndex > 0){
			contentType = contentType.substring(0,charsetIndex);
		}

		if(HttpContentTypes.RRCReview.getMimeType().equals(contentType))
		{
			diffService = new ReviewDiffService();
		}else if(HttpContentTypes.RRCParticipantResult.getMimeType().equals(contentType))
		{
			diffService = new ParticipantResultDiffService();
		}
		else {
			String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).Reviews_Error_Diff_Service_Unknown_ContentType,contentType);
			throw RRSException.newBadRequestException(msg);
		}

		return diffService;
	}
	
	/**
	 * Percent-encodes the characters that are not allowed inside a SPARQL IRI reference.
	 */
	private static String escapeIri(String iri) {
		if (iri == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(iri.length());
		for (int i = 0; i < iri.length(); i++) {
			char c = iri.charAt(i);
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0) { //$NON-NLS-1$
				escaped.append(String.format("%%%02X", (int) c)); //$NON-NLS-1$
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Matches participant results inside any named graph, since the pattern sits in GRAPH ?g, that
	 * name the given review and resource context; only ?uri is selected.
	 */
	public static String buildResultsForReviewQuery(String resourceContext, String reviewUrl)
	{		
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		queryBuilder.append("PREFIX rrm: <" + XmlNamespaces.RRMReviews.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(QueryServiceUtil.getDcTermsNamespace());
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n"); //$NON-NLS-1$
		
		queryBuilder.append("SELECT ?uri\n"); //$NON-NLS-1$
		queryBuilder.append("WHERE { GRAPH ?g { ?uri rdf:type rrm:ParticipantResult;\n"); //$NON-NLS-1$
		queryBuilder.append("        rrm:associatedReview <" + escapeIri(reviewUrl) +">;\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("        jfs:resourceContext <" + escapeIri(resourceContext) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("    .}\n"); //$NON-NLS-1$
		queryBuilder.append("}"); //$NON-NLS-1$
		
		return queryBuilder.toString();
	}
	
	/**
	 * Unlike the review query, this pattern has no GRAPH clause, so it matches against the default
	 * graph only.
	 */
	private String buildResultsForUserQuery(String resourceContext,
			String userUrl) {
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		queryBuilder.append("PREFIX rrm: <" + XmlNamespaces.RRMReviews.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n"); //$NON-NLS-1$
		
		queryBuilder.append("SELECT ?uri\n"); //$NON-NLS-1$
		queryBuilder.append("WHERE { ?uri rdf:type rrm:ParticipantResult;\n"); //$NON-NLS-1$
		queryBuilder.append("  rrm:hasParticipant <" + escapeIri(userUrl) + ">;\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append("  jfs:resourceContext <" + escapeIri(resourceContext) + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		queryBuilder.append(".}\n"); //$NON-NLS-1$
		
		return queryBuilder.toString();
	}
	
	/**
	 * Maps each supported NamedReviewQuery to its SPARQL text for the given user; any other
	 * constant yields null.
	 */
	private static class NamedQueryMaker {
		public static String makeQuery(NamedReviewQuery namedQuery, String currentUser){
			switch(namedQuery){
				case MyActiveReviews:
					return makeActiveTasksQuery(currentUser);
				case AllActiveReviews:
					return makeAllActiveReviewsQuery(currentUser);
				case AllReviews:
					return makeAllReviewsQuery(currentUser);
				default:
					return null;
			}
		}

		/**
		 * A union of two sets. The first holds reviews created by the user in Draft, Started,
		 * Paused, In Progress or Complete. The second holds reviews where the user is a
		 * participant whose isDone is the literal "false" in any of those states except Draft.
		 * DISTINCT removes rows found by both branches.
		 */
		private static String makeActiveTasksQuery(String currentUser){
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");  //$NON-NLS-1$
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("SELECT DISTINCT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone\n"); //$NON-NLS-1$
			stringBuilder.append("\tWHERE { \n"); //$NON-NLS-1$
			stringBuilder.append("\t\t{ \n");  //$NON-NLS-1$
			stringBuilder.append("\t  GRAPH ?g1 {\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:title ?title ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:creator <" + currentUser + "> .\n"); //$NON-NLS-1$ //$NON-NLS-2$
			stringBuilder.append("\t  }\n"); //$NON-NLS-1$
			stringBuilder.append("\t  FILTER ( ?reviewState = \"Draft\" || ?reviewState = \"Started\" "); //$NON-NLS-1$
			stringBuilder.append("    || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\")\n");  //$NON-NLS-1$
			stringBuilder.append("\t}\n"); //$NON-NLS-1$
			stringBuilder.append("\tUNION\n"); //$NON-NLS-1$
			stringBuilder.append("\t{ \n"); //$NON-NLS-1$
			stringBuilder.append("\t  GRAPH ?g2 {\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri dcterms:modified ?modified .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri dcterms:title ?title .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri dcterms:contributor ?lastModifiedBy .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri dcterms:creator ?creator .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rrm:reviewDueDate ?dueDate .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri jfs:resourceContext ?resourceContext .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rrm:reviewStatus ?reviewState .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rrm:hasParticipant _:p .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t_:p rrm:reviewRole ?reviewRole .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t_:p dc:contributor <" + currentUser + ">  .\n"); //$NON-NLS-1$ //$NON-NLS-2$
			stringBuilder.append("\t  \t_:p rrm:isDone ?isDone . \n"); //$NON-NLS-1$
			stringBuilder.append("\t  }\n"); //$NON-NLS-1$
			stringBuilder.append("\t  FILTER ( (?reviewState = \"Started\" "); //$NON-NLS-1$
			stringBuilder.append("    || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\") && ?isDone=\"false\")\n"); //$NON-NLS-1$
			stringBuilder.append("\t}\n"); //$NON-NLS-1$
			stringBuilder.append("}\n"); //$NON-NLS-1$
			return stringBuilder.toString();
		}
		/**
		 * Selects reviews in Started, Paused, In Progress or Complete. The OPTIONAL block binds
		 * reviewRole and isDone only when the current user has a participant entry with both a
		 * role and an isDone value; otherwise those variables stay unbound.
		 */
		private static String makeAllActiveReviewsQuery(String currentUser){
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");  //$NON-NLS-1$
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("SELECT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone \n"); //$NON-NLS-1$
			stringBuilder.append("\tWHERE { \n"); //$NON-NLS-1$
			stringBuilder.append("\t  GRAPH ?g1 {\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:title ?title ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tOPTIONAL {\n");  //$NON-NLS-1$
			stringBuilder.append("\t  \t\t?uri rrm:hasParticipant _:p .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t\t_:p rrm:reviewRole ?reviewRole .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t\t_:p dc:contributor <" + currentUser + ">  .\n"); //$NON-NLS-1$ //$NON-NLS-2$
			stringBuilder.append("\t  \t\t_:p rrm:isDone ?isDone . \n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t} \n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tFILTER ( ?reviewState = \"Started\" || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\" )\n"); //$NON-NLS-1$
			stringBuilder.append("\t  }\n"); //$NON-NLS-1$
			stringBuilder.append("}\n"); //$NON-NLS-1$
			return stringBuilder.toString();
		}
		/**
		 * Same shape as the active query but without any status filter, so reviews in every state
		 * are returned.
		 */
		private static String makeAllReviewsQuery(String currentUser){
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n"); //$NON-NLS-1$
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");  //$NON-NLS-1$
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
			stringBuilder.append("SELECT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone \n"); //$NON-NLS-1$
			stringBuilder.append("\tWHERE { \n"); //$NON-NLS-1$
			stringBuilder.append("\t  GRAPH ?g1 {\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:title ?title ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \tOPTIONAL {\n");  //$NON-NLS-1$
			stringBuilder.append("\t  \t\t?uri rrm:hasParticipant _:p .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t\t_:p rrm:reviewRole ?reviewRole .\n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t\t_:p dc:contributor <" + currentUser + ">  .\n"); //$NON-NLS-1$ //$NON-NLS-2$
			stringBuilder.append("\t  \t\t_:p rrm:isDone ?isDone . \n"); //$NON-NLS-1$
			stringBuilder.append("\t  \t} \n"); //$NON-NLS-1$
			stringBuilder.append("\t  }\n"); //$NON-NLS-1$
			stringBuilder.append("}\n"); //$NON-NLS-1$
			return stringBuilder.toString();
		}
	}
}
