/*
 * Handles HTTP requests for reviews and participant results, sitting between clients and a JFS
 * storage server. GET and HEAD have three aggregate cases: named review queries, review feeds and
 * participant-result feeds. Those run SPARQL queries and build RDF/XML bodies locally, and any
 * other request goes to the base class. POST and PUT parse the body into a Jena model, diff it
 * against an empty or stored resource, and validate the diff. They then push a participant's
 * isDone change into its review and recompute the review status before the model is serialized and
 * forwarded. PUTs that storage accepts, and review DELETEs before they are forwarded, trigger
 * notification mail sent to addresses read from user resources in one multipart request.
 */
package com.ibm.rdm.fronting.server.services.reviews.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.diff.IRDFPropertyValueChange;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffService;
import com.ibm.rdm.fronting.server.common.jena.core.Foaf;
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
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.validation.IResourceChangeValidator;
import com.ibm.rdm.fronting.server.common.validation.ValidationError;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.mail.internal.ISendMailService;
import com.ibm.rdm.fronting.server.services.mail.internal.MailServiceUtil;
import com.ibm.rdm.fronting.server.services.process.internal.Member;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reviews.NamedReviewQuery;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;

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
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HTTP;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * The service binding is fixed: getServiceInfo returns the Reviews service for every URI. Storage
 * namespaces and validators are therefore looked up for reviews whether the resource is a review
 * or a participant result.
 */
public class ReviewServiceInternal extends InternalDomainServiceBase
{
	private static Log logger = LogFactory.getLog(ReviewServiceInternal.class);
	/**
	 * Path segment that marks participant-result URLs. It is matched when routing aggregate GETs,
	 * stripped from result URIs during PUT processing and DELETE forwarding, and inserted into
	 * result URLs returned by the aggregate results feed.
	 */
	public static final String URL_PATH_RESULTS_SEGMENT = "results";
	/**
	 * Scheme prefix that picks mailbox values out of all objects of the user model in
	 * createAndSendMail; it is removed to leave the bare address.
	 */
	private static final String FOAF_MBOX_MAILTO_PREFIX = "mailto:";
	/**
	 * Prefix for the Slug header of a new participant result, followed by the decimal hash code of
	 * the review name plus the participant URL.
	 */
	private static final String RESULT_SLUG_PREFIX = "result_";
	/**
	 * Upper bound on retries of the review PUT after a 409 or 412. Counting the first attempt, the
	 * review may be written up to eleven times.
	 */
	private static final int MAX_REVIEW_UPDATE_ATTEMPTS_ON_CONFLICT = 10;
	/**
	 * Pause before each retry. Ten retries add up to ten seconds of sleep on the request thread.
	 */
	private static final int REVIEW_UPDATE_RETRY_MS_INTERVAL_ON_CONFLICT = 1000;
	
	@Override
	public boolean requiresLicenseCheck()
	{
		return true;
	}
	
	/**
	 * Routes GETs by testing the request in a fixed order. A namedQuery parameter wins even on a
	 * path ending with the service name, then the bare service path is tried, then any path ending
	 * in 'results'. Each local branch names the service for the context and sets an RDF/XML
	 * Content-Type after the body has been built; every other GET goes to the base class.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		if (isNamedReviewQueryRequest(context))
		{
			context.setServiceName("getNamedQueryReviews");
			getReviewFromNamedQuery(context);
			context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		}
		else if (isAggregateReviewRequest(context))
		{
			context.setServiceName("getAggregateReviews");
			getReviews(context);
			context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		}
		else if (isAggregateParticipantResultsRequest(context))
		{
			context.setServiceName("getAggregateParticipantResults");
			getParticipantResults(context);
			context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		}
		else
		{
			super.doGetInternal(context);
		}
	}
	
	/**
	 * For the two aggregate feeds this method sends nothing to storage. It raises a 401 that is
	 * already present on the context response, and otherwise answers 200 with an RDF/XML type.
	 * Other HEADs go to the base class.
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		if (isAggregateReviewRequest(context) || isAggregateParticipantResultsRequest(context))
		{
			HttpResponse jfsResponse = context.getResponse();
			// A 401 already on the response is thrown as an exception instead of being overwritten
			// with 200.
			if (jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				throw new UnexpectedResponseException(jfsResponse);
			}
			
			//aggregate HEAD requests are answered locally with an RDF/XML Content-Type and 200
			jfsResponse.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());			
			jfsResponse.setStatusCode(HttpStatus.SC_OK);
		}
		else
		{
			super.doHeadInternal(context);
		}
	}
	
	/**
	 * Creates a review or a participant result. The body is read fully into bytes and parsed into
	 * a model with a placeholder base URI. It is described as a creation diff, validated and
	 * propagated to the related review. It is then reserialized, so the forwarded body is the
	 * normalized RDF rather than the client's original bytes.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		HttpRequest frontingServerRequest = context.getRequest();
		// Requires a Content-Type header. The full value, parameters included, is passed to
		// getDiffServiceForContentType, which strips the parameters itself.
		String contentType = frontingServerRequest.getFirstHeader(HTTP.CONTENT_TYPE).getValue();

		// Start- get the resource content in read from client
		byte[] createdResourceBytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest) frontingServerRequest).getEntity().getContent());

		//create rrm model 
		Model updatedReviewModel = initialiseRRMModel();

		// The placeholder base lets relative URIs in the new resource parse before storage has
		// assigned a real location. The same base is used when the model is written back out.
		String requestURI = RequestUtils.getBaseUriWithPlaceholder(context);
		// Only the media type before the first ';' is used for the participant-result check. For
		// example, 'type/sub; charset=UTF-8' gives 'type/sub'.
		String[] contentTypeSegments = contentType.split(";");
		String contentTypeSegment = contentTypeSegments[0];
		// A null language makes Jena use its default syntax, RDF/XML.
		updatedReviewModel.read(new ByteArrayInputStream(createdResourceBytes), requestURI, null);

		//validate and apply server side updates for the created resource
		IResourceDiffService diffService = getDiffServiceForContentType(contentType);
		if (diffService != null)
		{
			// Diffs the new model on its own, so the same validation and related-resource updates
			// as in PUT run on the resulting descriptor.
			IResourceDiffDescriptor resourceDiffs = diffService.getCreationDescriptor(updatedReviewModel);
			validateResourceDiffs(context, requestURI, resourceDiffs);
			// If the creation diff holds an isDone change for a participant result, that value is
			// written into the associated review in storage before the result itself is created.
			applyServerSideUpdatesToRelatedResources(context, updatedReviewModel, requestURI, contentType, resourceDiffs);
		}
		
		//participant results get a Slug derived from the review name and participant
		if(contentTypeSegment.equals(HttpContentTypes.RRCParticipantResult.getMimeType()))
		{
			// Adds the Slug header to the request before the request is forwarded below.
			generateUniqueSlugForResult(context, updatedReviewModel);
		}
		
		//write output to byte[]
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		RRMReviews.getUpdateWriter(updatedReviewModel).write(updatedReviewModel, bos, requestURI);

		// Passes the reserialized bytes to the overload that takes the body, inherited from the
		// base class.
		doPostInternal(context, bos.toByteArray());
	}
	
	/**
	 * Creates an empty Jena model with the dc, dcterms, RRM base and JFS prefixes registered, so
	 * models written by this class share the same namespace prefixes.
	 */
	public static Model initialiseRRMModel()
	{
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.RRMBase.getPrefix(),
				XmlNamespaces.RRMBase.getURL());

		PrefixMapping JFSPrefixMapping = rrmModel
				.setNsPrefix(XmlNamespaces.Jfs.getPrefix(),
						XmlNamespaces.Jfs.getURL());

		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.Dc.getPrefix(), DC.getURI());
		
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);

		return rrmModel;
	}

	/**
	 * Updates a review or a result in storage, in a fixed order. Permissions are checked on the
	 * raw body, then the stored version is fetched and diffed against the new one, and the diff is
	 * validated. Next, a result's isDone change is pushed into its review, the review's own status
	 * is recomputed, and only then is the model serialized and PUT.
	 */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// The last path segment is the storage name; for example, '.../reviews/abc' gives 'abc'.
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);		
		String contentType = frontingServerRequest.getFirstHeader(HTTP.CONTENT_TYPE).getValue();
		
		// The body is re-encoded as UTF-8 bytes, which are then used for the permission check, for
		// parsing and as the PUT body after reserialization.
		String updatedContent = StreamUtil.inputStreamToString(((BasicHttpEntityEnclosingRequest)frontingServerRequest).getEntity().getContent());

		byte[] updatedresourceBytes = updatedContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());

		// The storage address is the configured storage root plus the service namespace and the
		// name. It is used both to read the current version for the diff and to PUT the update.
		String updateURL = Config.getInstance().getJFSStorageUrl() + getServiceInfo(requestURI).getNamespace() + '/' + name;
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		HttpResponse jfsStorageResponse = null;
		
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		// Checked before any parsing or storage traffic, so permissions are evaluated before the
		// stored version is read.
		checkPermissions(context, projectContext, updatedresourceBytes);
		
		Model updatedReviewModel = initialiseRRMModel();
		String baseUri = RequestUtils.getBaseUri(context, false);
		// Unlike POST, the updated body is parsed against the request's base URI rather than a
		// placeholder.
		updatedReviewModel.read(new ByteArrayInputStream(updatedresourceBytes), baseUri);
		
		IResourceDiffService diffService = getDiffServiceForContentType(contentType);
		// The diff-service lookup runs first and throws a bad-request error for an unknown content
		// type before any read. The stored version is then fetched, a 401 from storage raises an
		// exception, and it is diffed against the update.
		IResourceDiffDescriptor resourceDiffs = getResourceDiffs(context, updateURL, httpClient, updatedReviewModel, diffService);
				
		validateResourceDiffs(context, requestURI, resourceDiffs);
		
		// The related-resource step acts only on participant-result diffs and the in-place step
		// only on review diffs, so in any one PUT at most one of them changes anything.
		applyServerSideUpdatesToRelatedResources(context, updatedReviewModel, requestURI, contentType, resourceDiffs);
		applyServerSideResourceChangesToTheUpdatedResource(context, updatedReviewModel, requestURI, contentType, resourceDiffs);
		
		//write output to byte[]
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The reserialized model, not the client's bytes, is what storage receives.
		RRMReviews.getUpdateWriter(updatedReviewModel).write(updatedReviewModel, bos, requestURI);
		updatedresourceBytes = bos.toByteArray();
		
		Header ifMatchHeader = frontingServerRequest.getFirstHeader("If-Match");

		try
		{
			// With If-Match, the client's ETag goes to storage, so a change made by someone else
			// in the meantime is rejected there rather than overwritten. Without it, the PUT is
			// unconditional.
			if (ifMatchHeader != null)
			{
				String eTag = ifMatchHeader.getValue();
				jfsStorageResponse = httpClient.putResource(updateURL,
						                                updatedresourceBytes,
						                                updatedresourceBytes.length,
						                                contentType,
						                                eTag,
						               					frontingServerRequest);
			}
			else
			{
				jfsStorageResponse = httpClient.putResource(updateURL,
		                                updatedresourceBytes,
		                                updatedresourceBytes.length,
		                                contentType,
		               					frontingServerRequest);
			}
			
			// Only 200 counts as success. Any other status, including other 2xx codes, becomes an
			// UnexpectedResponseException and no mail is sent.
			if (HttpStatus.SC_OK != jfsStorageResponse.getStatusLine().getStatusCode())
			{
				throw new UnexpectedResponseException(jfsStorageResponse);
			}
				
            // Copies storage's response headers onto the client response, with the request URI
            // supplied, then takes over storage's status line.
            HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsStorageResponse, requestURI);
			frontingServerResponse.setStatusLine(jfsStorageResponse.getStatusLine());
			// Runs only after storage accepted the update. An exception from mail building or
			// sending still reaches the caller, although the change is already stored.
			sendReviewUpdateNotification(context, resourceDiffs);
		}
		finally
		{
			// Releases the storage response on success and on exceptions alike.
			httpClient.finalizeResponse(jfsStorageResponse);			
		}
	}

	/**
	 * Asks the default validators service for a validator that matches the Reviews service and
	 * this diff; with none, the change passes. All error messages are joined with no separator
	 * into one method-forbidden exception, so 'A.' and 'B.' become 'A.B.'.
	 */
	private void validateResourceDiffs(IInternalHttpServiceExecutionContext context, String requestURI, IResourceDiffDescriptor resourceDiffs) throws Exception, RRSException
	{
		IValidatorsService validatorsService = new DefaultValidatorsService();
		IResourceChangeValidator validator = validatorsService.getValidatorForResourceChanges(context, getServiceInfo(requestURI), resourceDiffs);
		//first step validate that the resource was changed according to the custom required logic
		if (validator != null)
		{
			List<ValidationError> errors = validator.validateChanges(resourceDiffs);
			if (errors.size() > 0)
			{
				StringBuilder errorMsgBuilder = new StringBuilder();
				for (ValidationError validationError : errors)
				{
					errorMsgBuilder.append(validationError.getMessage());
				}
				throw RRSException.newMethodForbiddenException(errorMsgBuilder.toString());
			}
		}
	}
	
	/**
	 * Derives a deterministic Slug from the last path segment of the first associatedReview object
	 * and the first hasParticipant object. For name 'ab' and participant 'c' the hashed string is
	 * 'abc', whose hashCode 96354 gives 'result_96354'. Hash codes can be negative, which gives a
	 * slug such as 'result_-123'. The same review and participant always produce the same slug.
	 */
	private void generateUniqueSlugForResult(IInternalHttpServiceExecutionContext context, Model updatedReviewModel) throws Exception
	{
		NodeIterator nodeIter = updatedReviewModel.listObjectsOfProperty(RRMReviews.associatedReview);
		// A result with no associated review, or with no participant below, is rejected with
		// IllegalArgumentException; both checks use the same message.
		if (nodeIter.hasNext() == false)
		{
			throw new IllegalArgumentException(ServerMessages.Reviews_Error_ParticpantResult_No_Associated_Review);
		}
		
		String reviewUrl = nodeIter.nextNode().toString();
		String name = reviewUrl.substring(reviewUrl.lastIndexOf("/") + 1);
		
		nodeIter = updatedReviewModel.listObjectsOfProperty(RRMReviews.hasParticipant);
		if (nodeIter.hasNext() == false)
		{
			throw new IllegalArgumentException(ServerMessages.Reviews_Error_ParticpantResult_No_Associated_Review);
		}
		
		String participantUrl = nodeIter.nextNode().toString();
		
		String resultHash = RESULT_SLUG_PREFIX + Integer.toString((name + participantUrl).hashCode());
		
		context.getRequest().addHeader("Slug", resultHash);
	}

	/**
	 * Loops over the property changes in the diff. Each change is passed on only for
	 * participant-result diffs, and handleResultUpdate ignores every property except isDone.
	 */
	private void applyServerSideUpdatesToRelatedResources(IInternalHttpServiceExecutionContext context, Model updatedReviewModel, String requestURI, String contentType, IResourceDiffDescriptor diffs) throws Exception
	{
		for (IRDFPropertyValueChange propertyChange : diffs.getChanges(IRDFPropertyValueChange.class))
		{
			if (RRMReviews.participantResultClass.getURI().equals(diffs.getResourceTypeUri()))
			{
				// handle the case of changing ParticipantResult.isDone
				handleResultUpdate(context, updatedReviewModel, requestURI, propertyChange);
			}
		}
	}
	
	/**
	 * Recomputes Complete or Started only for review diffs, looking the review up in the updated
	 * model under the normalized request URI.
	 */
	private void applyServerSideResourceChangesToTheUpdatedResource(IInternalHttpServiceExecutionContext context, Model updatedReviewModel, String requestURI, String contentType, IResourceDiffDescriptor resourceDiffs) throws Exception 
	{
		// Strips '/results' only when the path has the results segment directly after the service
		// name.
		requestURI = getNormalizedResultUri(context, requestURI);
		//if we are updating the Review we need to check whether the review state moves to or from complete:
		//Review.reviewStatus=Complete only when ALL of the participants that are approvers or required reviewers
		//have isDone = true
		//If even one of them has isDone=false, a Complete review goes back to Started
		if (RRMReviews.reviewClass.getURI().equals(resourceDiffs.getResourceTypeUri()))
		{
			updateReviewModelCompletedState(requestURI, updatedReviewModel, updatedReviewModel.getResource(requestURI));
		}
				
	}

	/**
	 * Acts only when the changed property is isDone, and the result must carry associatedReview.
	 * The new value is read with Boolean.parseBoolean, so any value other than a case-insensitive
	 * 'true' counts as false.
	 */
	private void handleResultUpdate(IInternalHttpServiceExecutionContext context, Model reviewApprovalModel, String requestURI, IRDFPropertyValueChange propertyChange) throws IOException, Exception, UnexpectedResponseException 
	{
		if (propertyChange.getPropertyUri().equals(RRMReviews.isDone.getURI()))
		{
			//get participant result  
			Resource updatedResultResource = reviewApprovalModel.getResource(requestURI);
			Statement assocReviewStmt = updatedResultResource.getProperty(RRMReviews.associatedReview);
			
			//get associated review
			String associatedReviewUrl = assocReviewStmt.getObject().toString();
			
			//Get isDone value from updated result;
			boolean updatedIsDoneValue = Boolean.parseBoolean(propertyChange.getTo());
			
			//Update the Review's participant isDone prop
			updateReviewBasedOnResultSetToDone(updatedIsDoneValue, context, updatedResultResource, associatedReviewUrl);
		}
	}
	
	/**
	 * Writes the new isDone into the associated review in storage. When storage answers 409, or
	 * 412 as a conditional PUT gets when its ETag is stale, the whole read-modify-write is
	 * retried. Any other non-200 answer to the first attempt raises UnexpectedResponseException.
	 */
	private void updateReviewBasedOnResultSetToDone(boolean updatedIsDoneValue, IInternalHttpServiceExecutionContext context, Resource updatedResultResource, String associatedReviewUrl) throws Exception, UnexpectedResponseException, IOException
	{
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsPutReviewResponse = null;
		
		jfsPutReviewResponse = this.attemptReviewUpdateInJfs(updatedIsDoneValue, context, updatedResultResource, associatedReviewUrl);
		
		if (jfsPutReviewResponse == null || HttpStatus.SC_OK != jfsPutReviewResponse.getStatusLine().getStatusCode())
		{
			//check for a 409 or 412 Conflict on the Review PUT and retry the whole update
			if (HttpStatus.SC_CONFLICT == jfsPutReviewResponse.getStatusLine().getStatusCode() || HttpStatus.SC_PRECONDITION_FAILED == jfsPutReviewResponse.getStatusLine().getStatusCode())
			{
				// The first retry counts as 1. The loop stops when a retry returns something other
				// than 409 or 412, or after ten retries, when attempts reaches 11.
				int attempts = 1;
				do
				{
					logger.debug(String.format("Review Update Conflict while updating associated result: attempt %d, retrying ...", attempts));
					if (jfsPutReviewResponse != null)
					{
						httpClient.finalizeResponse(jfsPutReviewResponse);
					}
					//wait, then re-read the review with its current etag and update it again
					Thread.sleep(ReviewServiceInternal.REVIEW_UPDATE_RETRY_MS_INTERVAL_ON_CONFLICT);
					jfsPutReviewResponse = this.attemptReviewUpdateInJfs(updatedIsDoneValue, context, updatedResultResource, associatedReviewUrl);
					attempts++;
				}
				while ((HttpStatus.SC_CONFLICT == jfsPutReviewResponse.getStatusLine().getStatusCode() || HttpStatus.SC_PRECONDITION_FAILED == jfsPutReviewResponse.getStatusLine().getStatusCode())
							&& attempts <= ReviewServiceInternal.MAX_REVIEW_UPDATE_ATTEMPTS_ON_CONFLICT);
			}
			else
			{
				// Unexpected response
				throw new UnexpectedResponseException(jfsPutReviewResponse);
			}
		}
	}
	
	/**
	 * Runs one read-modify-write pass on the associated review. It GETs the stored copy and its
	 * ETag, sets isDone on each participant entry whose dc:contributor equals the result's
	 * hasParticipant, and recomputes the review status. It then serializes the review and PUTs it
	 * with If-Match. The returned response has already been finalized, so callers read only its
	 * status line.
	 */
	private HttpResponse attemptReviewUpdateInJfs(boolean updatedIsDoneValue, IInternalHttpServiceExecutionContext context, Resource updatedResultResource, String associatedReviewUrl) throws Exception, UnexpectedResponseException, IOException, UnsupportedEncodingException 
	{
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		Statement resultParticipantProperty = updatedResultResource.getProperty(RRMReviews.hasParticipant);
		String resultParticipantUrl = resultParticipantProperty.getObject().toString();
		
		//1) Get the associated review model
		Model associatedReviewModel = RRMReviews.initialiseRRMModel();
		// Maps the review's fronting URL to its storage location; both the GET and the PUT go
		// there.
		String reviewJfsLocation = getStorageLocation(context, associatedReviewUrl);
		HttpResponse jfsResponse = null;
		String etag = null;
		try
		{
			jfsResponse = httpClient.getResource(reviewJfsLocation, context.getRequest());
			
			// A missing ETag header ends the pass with a RuntimeException before the body is read.
			Header etagHeader = jfsResponse.getFirstHeader("ETag");
			if (etagHeader == null)
			{
				throw new RuntimeException("No etag returned from Review request on JFS Storage.");
			}
			etag = etagHeader.getValue();	
			
			if (jfsResponse == null || HttpStatus.SC_OK != jfsResponse.getStatusLine().getStatusCode())
			{
				String msg = NLS.bind(ServerMessages.Reviews_Error_Updating_Review_JFS, reviewJfsLocation);
				throw new UnexpectedResponseException(msg, jfsResponse);
			}
			
			HttpEntity entity = jfsResponse.getEntity();
			// Parses the stored review with its fronting URL as the base, so that the resource is
			// found below under associatedReviewUrl.
			associatedReviewModel.read(entity.getContent(), associatedReviewUrl);		
		}
		finally
		{
			if (jfsResponse != null)
			{
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		
		
		//2) update the hasParticipant properties in it
		//Find the hasParticipant properties
		Resource associatedReviewResource = associatedReviewModel.getResource(associatedReviewUrl);
		
		// Every participant entry whose contributor matches is updated, so duplicate entries for
		// one user all receive the same value. Each entry must be a resource with a
		// dc:contributor.
		StmtIterator hasParticipantProps = associatedReviewResource.listProperties(RRMReviews.hasParticipant);
		while (hasParticipantProps.hasNext())
		{
			Statement hasParticipantProp = hasParticipantProps.nextStatement();
			Resource participantInfoResource = hasParticipantProp.getResource();
			
			//For each participant get the contributor url
			Statement contributorProperty = participantInfoResource.getProperty(DC.contributor);
			String contributorUrl = contributorProperty.getObject().toString();
			
			if (contributorUrl.equals(resultParticipantUrl))
			//Compare urls
			{
				Statement isDoneProperty = participantInfoResource.getProperty(RRMReviews.isDone);
				// An entry that had no isDone gets one added; otherwise the first existing value
				// is replaced in place.
				if (isDoneProperty == null)
				{
					participantInfoResource.addProperty(RRMReviews.isDone, String.valueOf(updatedIsDoneValue));
				}
				else
				{
					isDoneProperty.changeObject(String.valueOf(updatedIsDoneValue));
				}
				
				//overwrite the isDone property in the associated Review with the isDone property from the updated result
			}
		}
		// loop through the participant and check if all are done;
		//if they are ALL done, change Review.reviewStatus-> Complete
		// Otherwise if they not all done change Review.reviewStatus-> Started
		updateReviewModelCompletedState(associatedReviewUrl, associatedReviewModel, associatedReviewResource);
		
		//update associated Review
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Serializes against the review URL, so the review keeps that address in the written RDF.
		RRMReviews.getUpdateWriter(associatedReviewModel).write(associatedReviewModel, bos, associatedReviewUrl);
		byte[] modelContentBytes = bos.toByteArray();
		
		HttpResponse jfsPutReviewResponse = null;
		try
		{
			if (etag == null)
			{
				//do not use etag
				jfsPutReviewResponse = httpClient.putResource(reviewJfsLocation, modelContentBytes, modelContentBytes.length, HttpContentTypes.RRCReview.getMimeType(), context.getRequest());
			}
			else
			{
				//use etag
				jfsPutReviewResponse = httpClient.putResource(reviewJfsLocation, modelContentBytes, modelContentBytes.length, HttpContentTypes.RRCReview.getMimeType(), etag, context.getRequest());
			}
			
		}
		finally
		{
			if (jfsPutReviewResponse != null)
			{
				httpClient.finalizeResponse(jfsPutReviewResponse);
			}
		}
		return jfsPutReviewResponse;
	}

	/**
	 * Recomputes the review status from its participants, and a Finalized review is left alone.
	 * Only Approver and RequiredReviewer entries count, and each needs isDone parsed as true. If
	 * all counted entries are done, any status except Draft or Complete becomes Complete; if one
	 * is not done, Complete falls back to Started. For example, a Complete review with an approver
	 * at true and a required reviewer lacking isDone becomes Started. With no counted entries the
	 * review counts as done.
	 */
	private void updateReviewModelCompletedState(String associatedReviewUrl, Model associatedReviewModel, Resource reviewResource) 
			throws UnsupportedEncodingException 
	{
		// Requires a reviewStatus property on the review resource.
		String currentReviewStatusString = reviewResource.getProperty(RRMReviews.reviewStatus).getString();
		ReviewStatus currentReviewStatus = ReviewStatus.parseString(currentReviewStatusString);
		
		//if review status is finalized no status transitions are allowed
		if (ReviewStatus.Finalized == currentReviewStatus)
		{
			return;
		}
		
		boolean isReviewDone = true;
		StmtIterator hasParticipantProps = reviewResource.listProperties(RRMReviews.hasParticipant);
		while (hasParticipantProps.hasNext())
		{
			Statement hasParticipantProp = hasParticipantProps.nextStatement();
			Resource participantInfoResource = hasParticipantProp.getResource();
			
			if (participantInfoResource.hasProperty(RRMReviews.reviewRole) == false)
			{
				//participant reviewInfo does not have ReviewRole
				//this Participant cannot make this completed
				continue;
			}
			Statement particpantRoleProp = participantInfoResource.getProperty(RRMReviews.reviewRole);
			// The role is compared through the node's string form, which for a plain literal is
			// its lexical text.
			String reviewRole = particpantRoleProp.getObject().toString();
			
			//only Approver and RequiredReviewer participants influence the status
			if (reviewRole.equals(ReviewRole.Approver.getText()) || reviewRole.equals(ReviewRole.RequiredReviewer.getText()))
			{
				//if this participant does not have isDone then it is not done
				if (participantInfoResource.hasProperty(RRMReviews.isDone) == false)
				{
					isReviewDone = false;
					// The first counted participant who is not done settles the outcome, so the
					// loop stops there.
					break;
				}
				
				Statement isDoneProperty = participantInfoResource.getProperty(RRMReviews.isDone);
				
				String isDoneValue = isDoneProperty.getObject().toString();
				boolean isParticipantDone = Boolean.parseBoolean(isDoneValue);
				if (isParticipantDone == false)
				{
					isReviewDone = false;
					break;
				}
			}
		}
		//If this Review is Done reviewStatus-> Complete
		//But if this Review is already at Complete or Draft don't change it
		if (isReviewDone == true 
				&& currentReviewStatus != ReviewStatus.Complete
				&& currentReviewStatus != ReviewStatus.Draft)
		{
			// changeObject replaces the value of that statement in place rather than adding a
			// second status.
			reviewResource.getProperty(RRMReviews.reviewStatus).changeObject( ReviewStatus.Complete.getText() );
		}
		else if (isReviewDone == false && currentReviewStatus == ReviewStatus.Complete)
		//a Complete review that is no longer done goes back to Started
		{
			//change state to started
			reviewResource.getProperty(RRMReviews.reviewStatus).changeObject( ReviewStatus.Started.getText() );
		}
	}
	
	/**
	 * Returns requestURI unchanged unless the path, with the configured front-side context path
	 * removed, has exactly four segments with the service name followed by 'results'. For example,
	 * '/<service>/results/abc' splits into '', the service name, 'results' and 'abc', and then
	 * every '/results' in the URI is removed.
	 */
	private  String getNormalizedResultUri(IInternalHttpServiceExecutionContext context, String requestURI) 
	throws MalformedURLException
	{
		String frontingAppContextPath = getFrontingUrlContextPath(context);
		
		String path = getRequestPathFromContext(context);
		// String.replace removes the context path wherever it occurs, not only at the start.
		path = path.replace(frontingAppContextPath, "");
		
		String[] pathSegments = path.split("/");
		if (pathSegments.length == 4
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1]))
		{//this PUT is to a ParticipantResult so we need to modify the resource URI being passed to the diff service
			//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results/{reviewUUID}
			//NOT -->http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results/{reviewUUID}/results
			
			//ONLY if this is NOT an aggregate PUT
			if (RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
					&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[2]))
			{
				requestURI = requestURI.replace("/" + URL_PATH_RESULTS_SEGMENT, "");
			}
		}
		return requestURI;
	}

	/**
	 * Any URI containing '/results' is treated as a participant result: every occurrence is
	 * removed so that storage is addressed by the plain resource URL, and no mail is sent. Other
	 * URIs are reviews. Their deletion notifications are sent before the delete is forwarded,
	 * while the stored review can still be read.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception
	{
		HttpRequest frontingServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);

		//review URLs look like this with results: http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results/{reviewUUID}
		//with results, but we want to
		//use them without results before passing them to JFS
		if (-1 != requestURI.indexOf("/" + URL_PATH_RESULTS_SEGMENT))
		{
			requestURI = requestURI.replace("/" + URL_PATH_RESULTS_SEGMENT, "");
		}
		else
		//only do notification when we deleting a Review rather than a ParticipantResult
		{
			sendReviewDeleteNotification(context);
		}
		
		//ensure above normalized requestURI is used to build JFS delete request url
		frontingServerRequest.setHeader("Request-URI",  requestURI);
		super.doDeleteInternal(context);
	}
	
	/**
	 * Builds notifications from the update diff and the current user's URL, then mails each
	 * notification separately.
	 */
	private void sendReviewUpdateNotification(
			IInternalHttpServiceExecutionContext context,
			IResourceDiffDescriptor resourceDiffs) throws Exception 
	{
		
		IProjectAreaService projectAreaSrervice = context.getService(IProjectAreaService.class); 
		String currentUser =projectAreaSrervice.getCurrentUser(context);
		List<ReviewNotification> notifications  = ReviewApprovalNotificationBuilder.buildNotification(resourceDiffs, currentUser);
		
		for (ReviewNotification reviewNotification: notifications)
		{
			createAndSendMail(context, reviewNotification);
		}
	}
	
	/**
	 * Rebuilds the review's storage URL the same way doPutInternal does and diffs the stored
	 * review with itself to get a descriptor. It then mails each review-deleted notification built
	 * from that descriptor.
	 */
	private void sendReviewDeleteNotification(IInternalHttpServiceExecutionContext context) throws Exception 
	{
		HttpRequest frontingServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
			
		String name = requestURI.substring(requestURI.lastIndexOf("/") + 1);		
		String updateURL = Config.getInstance().getJFSStorageUrl() + getServiceInfo(requestURI).getNamespace() + '/' + name;

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		IResourceDiffService diffService = getDiffServiceForContentType(HttpContentTypes.RRCReview.getMimeType());
		IResourceDiffDescriptor resourceDiffs = getResourceDiffs(context, updateURL, httpClient, null, diffService);

		List<ReviewNotification> notifications  = ReviewApprovalNotificationBuilder.buildReviewDeletedNotification(resourceDiffs);
		
		for (ReviewNotification reviewNotification: notifications)
		{
			createAndSendMail(context, reviewNotification);
		}
	}
	
	/**
	 * Fetches the current stored resource and returns the diff from it to updatedReviewModel, and
	 * a 401 from storage becomes UnexpectedResponseException. The response is released before
	 * parsing because the body has already been copied into a byte array.
	 */
	private IResourceDiffDescriptor getResourceDiffs(IInternalHttpServiceExecutionContext context, String updateURL, IHttpClientWrapperService httpClient, Model updatedReviewModel, IResourceDiffService diffService) throws Exception 
	{
		byte[] currentReviewBytes = null;
		HttpResponse currentReviewJFSResponse = null;
		
		try
		{
			currentReviewJFSResponse = httpClient.getResource(updateURL, context.getRequest());
			if (currentReviewJFSResponse != null && currentReviewJFSResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED)
			{
				throw new UnexpectedResponseException(currentReviewJFSResponse);
			}
			
			InputStream currentContentInputStream = currentReviewJFSResponse.getEntity().getContent();
			String currentContent = StreamUtil.inputStreamToString(currentContentInputStream);
			currentReviewBytes = currentContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		}
		finally
		{
			if(currentReviewJFSResponse != null)
			{
				httpClient.finalizeResponse(currentReviewJFSResponse);
			}
		}
		
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		Model currentReviewModel = initialiseRRMModel();
		currentReviewModel.read(new ByteArrayInputStream(currentReviewBytes), requestURI, null);
		
		//without an updated model, compare the current resource with itself
		if (updatedReviewModel == null)
		{
			updatedReviewModel = initialiseRRMModel();
			String baseUri = RequestUtils.getBaseUri(context, false);
			updatedReviewModel.read(new ByteArrayInputStream(currentReviewBytes), baseUri);
		}
		
		return diffService.getDiffDescriptor(currentReviewModel, updatedReviewModel);
	}

	/**
	 * Resolves recipient URLs to mail addresses and sends one plain-text UTF-8 message to all of
	 * them. An empty recipient list is logged with its subject and content, and nothing is sent.
	 * User resources are fetched in one multipart request and parsed into a single model. A failed
	 * lookup for one user is logged as a warning, and any exception in the batch is logged and
	 * swallowed, so mail still goes to the addresses read so far.
	 */
	private void createAndSendMail(IInternalHttpServiceExecutionContext context, ReviewNotification notification) throws Exception
	{
		String messageSubject = notification.getSubject();
		String messageContent = notification.getContent();
		
		List<String> messageRecipients = notification.getRecipients();
		List<String> recpientEmails = new ArrayList<String>();
		
		if (messageRecipients.size() == 0)
		{
			StringBuilder msgBuilder = new StringBuilder();
			msgBuilder.append("[createAndSendMail]No Recipients for Notification:");
			msgBuilder.append("\nSubject:\n" + messageSubject);
			msgBuilder.append("\nContent:\n" + messageContent);
			logger.warn(msgBuilder.toString());
			return;
		}
		Model userModel = initialiseRRMModel();
		PrefixMapping foafMapping = userModel.setNsPrefix(
												XmlNamespaces.Foaf.getPrefix(), 
												Foaf.getURI());
		
		userModel.setNsPrefixes(foafMapping);
		
		//Multiget the user resources of all recipients
		HashMap<String,HttpRequestPart> multiJFSRequests = new HashMap<String, HttpRequestPart>();
		for (String recipientUrl: messageRecipients)
		{
			HttpRequestPart bp = getJfsRequestPart(recipientUrl);
			multiJFSRequests.put(bp.getContentID(), bp);
		}
		
		//submit the request only if it is not empty
		if (multiJFSRequests.isEmpty() == false)
		{
			IHttpClientWrapperService httpClientService = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			try { 								
				jfsResponse = httpClientService.postMultiRequest(context.getRequest(), 
																 multiJFSRequests.values(),
																 new HashMap<String, String>());	
				MultiResponseEntityParser mre = new MultiResponseEntityParser(jfsResponse);
				while (mre.hasNext())
				{
					IResponsePartDescriptor rp = mre.next();
					HttpResponse jfsGetResponse = rp.getResponse();
					
					HttpRequestPart httpRequestPart = multiJFSRequests.get(rp.getContentID());
					HttpRequestPartBody body = (HttpRequestPartBody) httpRequestPart.getBody();
					HttpRequest request = body.getRequest();
					// The recipient URL is recovered from the part's request line and serves as
					// the base URI when parsing.
					String recipientUrl = request.getRequestLine().getUri();
					
					 if (jfsGetResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					 {
						 String msg = NLS.bind(ServerMessages.Reviews_Warn_Mail_Notifictaion_User_Not_Found_In_JFS, recipientUrl, jfsGetResponse.getStatusLine().getStatusCode());
						 logger.warn(msg);
					 }
					 else
					 { 
						 if (jfsGetResponse.getEntity() != null)
						 {
							 //Read the response entity stream into the userModel
							 InputStream content = jfsGetResponse.getEntity().getContent();
							 // A null language means RDF/XML; all users accumulate in the same
							 // model.
							 userModel.read(content, recipientUrl, null);
						 }
					 }
				}
			} catch (Exception e)
			{
				logger.error(e);
			}
			finally
			{
				if (jfsResponse != null)
				{
					httpClientService.finalizeResponse(jfsResponse);
				}
			}
		}
		
		//collect the mailto: objects from the user model
		NodeIterator mboxNodes = userModel.listObjects();
		
		while (mboxNodes.hasNext())
		{
			String mbox = mboxNodes.nextNode().toString();
			if (mbox.startsWith(FOAF_MBOX_MAILTO_PREFIX))
			{
				String mailAddress = mbox.replace(FOAF_MBOX_MAILTO_PREFIX, "");
				mailAddress = Member.decodeAsciiInEmailAddress(mailAddress);
				recpientEmails.add(mailAddress);
			}
		}
		
		
		// No mail is built when no address was found, for example when every user lookup failed.
		if (recpientEmails.size() > 0)
		{
			String message = MailServiceUtil.getSMTPContents(Member.getEmptyMember(), //FROM
					recpientEmails, //TO
					messageSubject,
					messageContent,
					"text/plain; charset=\"UTF-8\";");
		
			ISendMailService sendMailService = context.getService(ISendMailService.class);
			sendMailService.sendMail(message, context, false);
		}
	}	

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) 
	{
		return RRCConstants.Service.Reviews;
	}
	
	/**
	 * True for any request path ending in 'results', with or without a review segment before it.
	 * Query strings are outside the URL path and do not affect the test.
	 */
	private boolean isAggregateParticipantResultsRequest(IInternalHttpServiceExecutionContext context) 
	throws MalformedURLException 
	{
		//if we are GETing the url
		//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results
		//OR
		//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/{reviewUUID}/results
		//this an aggregate ParticipantResult request that will do a
		//server-side join
		String path = getRequestPathFromContext(context);
		return path.endsWith("results");
	}
	
	/**
	 * True when the query string has a namedQuery parameter, whatever its value.
	 */
	private boolean isNamedReviewQueryRequest(IInternalHttpServiceExecutionContext context)
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		
		Map <String, String> queryParameters = RequestUtils.buildQueryParamsMap(requestURI);
		
		if (queryParameters.get("namedQuery") != null)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Maps the namedQuery parameter to a NamedReviewQuery, builds its SPARQL for the current user
	 * and runs it scoped to the request's resource context.
	 */
	private void getReviewFromNamedQuery(IInternalHttpServiceExecutionContext context) throws Exception
	
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		
		//handle request params
		Map <String, String> queryParameters = RequestUtils.buildQueryParamsMap(requestURI);
		String namedQueryLiteral = queryParameters.get("namedQuery");
		
		NamedReviewQuery namedQuery = NamedReviewQuery.findByLiteralValue(namedQueryLiteral);
		
		//Get the current user
		String currentUserUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
		
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		
		//build named query
		String namedQueryString = NamedQueryMaker.makeQuery(namedQuery, currentUserUrl);
		
		doQuery(context, resourceContext, namedQueryString, currentUserUrl);
	}
	
								
	/**
	 * For example, '.../<service>?aggregate=full' is cut at the first '?' to '.../<service>',
	 * which ends with the service name.
	 */
	private boolean isAggregateReviewRequest(IInternalHttpServiceExecutionContext context)
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		
		//split off request path from query string
		StringTokenizer uriSplitter = new StringTokenizer(requestURI, "?");
		
		String requestPath = uriSplitter.nextToken();
		
		return requestPath.endsWith(RRCConstants.Service.Reviews.getName());
	}
	
	private String getAggregateFormat(HttpRequest httpRequest)
	{
		return RequestUtils.getFirstParameterValue(httpRequest, "aggregate");
	}
	
	private String getResourceContextId(HttpRequest httpRequest)
	{
		return RequestUtils.getResourceContext(httpRequest);
	}
	
	private String getUserId(HttpRequest httpRequest)
	{
		return RequestUtils.getFirstParameterValue(httpRequest, "userId");
	}
	
	/**
	 * Returns all values of the repeated 'state' parameter. getReviews only checks whether any
	 * were given.
	 */
	private String[] getReviewStates(HttpRequest httpRequest)
	{
		return RequestUtils.getParameterValues(httpRequest, "state");
	}
	
	private String getRequestPathFromContext(IInternalHttpServiceExecutionContext context) 
	throws MalformedURLException
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		URL requestUriAsURL = new URL(requestURI);
		return requestUriAsURL.getPath();
	}
	
	/**
	 * A missing aggregate parameter, or the value 'full', selects the server-side join. Any other
	 * value, such as 'none', hands the query to the base class.
	 */
	private boolean isFullAggregateQuery(HttpRequest httpRequest)
	{
		String aggregateFormat = getAggregateFormat(httpRequest);
		boolean isFullAggregateQuery = false;
		if (aggregateFormat == null || aggregateFormat.equals("full"))
		{
			isFullAggregateQuery = true; 
		}
		
		return isFullAggregateQuery;
	}
	
	/**
	 * Runs the review feed query: AllActiveReviews when at least one 'state' parameter is given,
	 * otherwise AllReviews. Only the presence of states matters; their values are not put into the
	 * query.
	 */
	private void getReviews(IInternalHttpServiceExecutionContext context) throws Exception
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		
		//Get the current user
		String currentUserUrl = context.getService(IProjectAreaService.class).getCurrentUser(context);
		
		String[] reviewStates = getReviewStates(incomingFrontServerRequest);
		
		
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		String namedQueryString = null;
		if (reviewStates != null && reviewStates.length > 0)
		{
			namedQueryString = NamedQueryMaker.makeQuery(NamedReviewQuery.AllActiveReviews, currentUserUrl);
		}
		else
		{
			namedQueryString = NamedQueryMaker.makeQuery(NamedReviewQuery.AllReviews, currentUserUrl);
		}
		doQuery(context, resourceContext, namedQueryString, currentUserUrl);
	}

	/**
	 * Runs the SPARQL query and turns each result row into a review description in a fresh feed
	 * model. The model is written as RDF/XML into the buffered response body, and the buffer is
	 * made repeatable before the body is set.
	 */
	private void doQuery(IInternalHttpServiceExecutionContext context, String resourceContext, String queryString, String currentUserUrl) throws Exception 
	{
		// Build query parameters
		Map<String, String[]> params = new HashMap<String, String[]>();
		if (resourceContext != null && resourceContext.length() > 0)
		{ // Specify the resource context as query param
			// Only a non-empty resource context is sent, as the 'context' parameter; otherwise the
			// query runs without it.
			params.put("context", new String[] { resourceContext });
		}
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, params, true);
		
		IHttpRepeatableContentProvider responseBuffer = context.getBufferedContentProvider();
		responseBuffer.ensureRepeatableResponse();
				
		Model reviewFeedModel = initialiseReviewsFeedPrefixes();
		for(com.ibm.rdm.fronting.server.common.query.Result result : queryResults.getResults())
		{
			//Mandatory bindings		
			Binding uriBinding = validateAndReturnBinding(result, "uri", Binding.BINDING_TYPE.URI);
			Binding creatorBinding = validateAndReturnBinding(result, "creator", Binding.BINDING_TYPE.URI);
			Binding lastModifiedByBinding = validateAndReturnBinding(result, "lastModifiedBy", Binding.BINDING_TYPE.URI);
			Binding modifiedBinding = validateAndReturnBinding(result, "modified", Binding.BINDING_TYPE.LITERAL);
			Binding reviewStateBinding = validateAndReturnBinding(result, "reviewState", Binding.BINDING_TYPE.LITERAL);
			Binding titleBinding = validateAndReturnBinding(result, "title", Binding.BINDING_TYPE.LITERAL);
			Binding dueDateBinding = validateAndReturnBinding(result, "dueDate", Binding.BINDING_TYPE.LITERAL);
			Binding resourceContextBinding = validateAndReturnBinding(result, "resourceContext", Binding.BINDING_TYPE.URI);
			
			//Optional bindings
			Binding reviewRoleBinding = result.getBindingByName("reviewRole");
			Binding isDoneBinding = result.getBindingByName("isDone");
			
			// Rows with the same review URI all add their properties to the same resource in the
			// model.
			Resource reviewDesc = reviewFeedModel.createResource(uriBinding.getUri());
			reviewDesc.addProperty(RDF.type, RRMReviews.reviewClass); 
			reviewDesc.addProperty(DCTerms.creator, reviewFeedModel.createResource(creatorBinding.getUri()));
			reviewDesc.addProperty(DCTerms.contributor,reviewFeedModel.createResource(lastModifiedByBinding.getUri()));
			reviewDesc.addProperty(JFSFoundationVocabulary.resourceContext, reviewFeedModel.createResource(resourceContextBinding.getUri()));
			// Keeps the datatype of the modified literal, while the other literals are added as
			// plain strings.
			reviewDesc.addLiteral(DCTerms.modified, reviewFeedModel.createTypedLiteral(modifiedBinding.getLiteral().getContent(), modifiedBinding.getLiteral().getDatatype() ));
			reviewDesc.addProperty(RRMReviews.reviewStatus, reviewStateBinding.getLiteral().getContent());
			reviewDesc.addProperty(DCTerms.title, titleBinding.getLiteral().getContent());
			reviewDesc.addProperty(RRMReviews.reviewDueDate, dueDateBinding.getLiteral().getContent());			
			
			// Participant info is added only when the row bound reviewRole as a literal. The
			// contributor is always the current user, since the named queries bind roles only for
			// that user's entry.
			if (reviewRoleBinding != null && reviewRoleBinding.getBindingType() == Binding.BINDING_TYPE.LITERAL)
			{ //add participantInfo with Role
				//Add hasParticipant blank node with reviewRole and contributor props
				Resource hasParicipantNode = reviewFeedModel.createResource();
				hasParicipantNode.addProperty(RRMReviews.reviewRole, reviewRoleBinding.getLiteral().getContent());
				hasParicipantNode.addProperty(DC.contributor, reviewFeedModel.createResource(currentUserUrl));
				if (isDoneBinding != null)
				{
					 // isDone is copied only when bound, and it is read as a literal without
					 // checking its binding type.
					 hasParicipantNode.addProperty(RRMReviews.isDone, isDoneBinding.getLiteral().getContent());
				}
				reviewDesc.addProperty(RRMReviews.hasParticipant, hasParicipantNode);
			}
		}
		ByteArrayOutputStream mergedContentStream = new ByteArrayOutputStream();
		// Model.write with no language given writes RDF/XML.
		reviewFeedModel.write(mergedContentStream);
		
		responseBuffer.setResponseBody(mergedContentStream.toByteArray(), HttpContentTypes.RdfXml.getMimeType());
	}
	
	/**
	 * Returns the named binding of a row. It throws a RuntimeException if the binding is absent or
	 * of another kind, for example a literal where a URI is required.
	 */
	private Binding validateAndReturnBinding(com.ibm.rdm.fronting.server.common.query.Result result, String expectedBindingName, Binding.BINDING_TYPE expectedBindingType)
	{
		Binding binding = result.getBindingByName(expectedBindingName);
		if (binding == null)
		{
			throw new RuntimeException(String.format("Binding [%s] was null. This binding should be in the result.", expectedBindingName));
		}
		
		if (expectedBindingType != binding.getBindingType())
		{
			throw new RuntimeException(String.format("Binding [%s] was not of the expected type. This binding should of type %s.", expectedBindingName, expectedBindingType.name()));
		}
		
		return binding;
	}
	
	/**
	 * Registers the same four prefix names as initialiseRRMModel, except that the RRM base prefix
	 * name is bound to the RRMReviews namespace URL.
	 */
	private static Model initialiseReviewsFeedPrefixes()
	{
		Model rrmModel = ModelFactory.createDefaultModel();
		PrefixMapping RRMPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.RRMBase.getPrefix(),
				XmlNamespaces.RRMReviews.getURL());

		PrefixMapping JFSPrefixMapping = rrmModel
				.setNsPrefix(XmlNamespaces.Jfs.getPrefix(),
						XmlNamespaces.Jfs.getURL());

		PrefixMapping DCTermsPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.DcTerms.getPrefix(), DCTerms.getURI());
		PrefixMapping DCPrefixMapping = rrmModel.setNsPrefix(
				XmlNamespaces.Dc.getPrefix(), DC.getURI());
		
		rrmModel.setNsPrefixes(DCPrefixMapping);
		rrmModel.setNsPrefixes(DCTermsPrefixMapping);
		rrmModel.setNsPrefixes(RRMPrefixMapping);
		rrmModel.setNsPrefixes(JFSPrefixMapping);

		return rrmModel;
	}
	
	/**
	 * Dispatches an aggregate results GET by the shape of its path once the configured context
	 * path is removed. '/<service>/results' lists a user's results, and '/<service>/{id}/results'
	 * lists one review's results. Fewer than three segments is a bad request; other shapes match
	 * neither branch and write nothing here.
	 */
	private void getParticipantResults(IInternalHttpServiceExecutionContext context) throws Exception 
	{
		//if we are GETing the url
		//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results
		//OR
		//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/{reviewUUID}/results
		//we want the aggregated version of the urls
		
		String frontingAppContextPath = getFrontingUrlContextPath(context);
		
		String path = getRequestPathFromContext(context);
		path = path.replace(frontingAppContextPath, "");
		
		// The leading '/' makes segment 0 empty, so '/<service>/results' splits into three
		// segments.
		String[] pathSegments = path.split("/");
		if (pathSegments.length < 3)
		{
			//invalid URL: bad path to reviews aggregate feed
			String msg = NLS.bind(ServerMessages.Reviews_Error_Participant_Result_Request_Bad_Path, path);
			throw RRSException.newBadRequestException(msg);
		}
		else if (pathSegments.length == 3
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
				&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[2]))
		{//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/results
			getResultsForUser(context);
		}
		else if (pathSegments.length == 4
				&& RRCConstants.Service.Reviews.getName().equals(pathSegments[1])
				&& URL_PATH_RESULTS_SEGMENT.equals(pathSegments[3]))
		{
			//http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/{reviewUUID}/results
			getResultsForReview(context);
		}
	}

	private String getFrontingUrlContextPath(IInternalHttpServiceExecutionContext context) throws MalformedURLException 
	{
		IConfig config = context.getService(IConfig.class);
		URL frontingAppUrl = new URL(config.getRDMFrontSideURL());
		return frontingAppUrl.getPath();
	} 
	
	/**
	 * Requires a userId parameter, which is matched against the results' hasParticipant URL in the
	 * query. Without it, the request is a bad request whose message names the request URI.
	 */
	private void getResultsForUser(IInternalHttpServiceExecutionContext context) throws Exception 
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		
		//handle request params
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		String userId = getUserId(incomingFrontServerRequest);
		if (userId == null)
		{
			String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);   
			String message = NLS.bind(ServerMessages.Reviews_Error_Participant_Result_Request_No_UserId, requestURI);
			throw RRSException.newBadRequestException(message);
		}
		
		//the userId may come in URL-encoded; decode it before it is used in the query
		userId = URLDecoder.decode(userId);

		String queryString = buildResultsForUserQuery(resourceContext, userId);
		
		executeParticipantResultsQuery(context, incomingFrontServerRequest,
				queryString, resourceContext);
	}
	
	private void getResultsForReview(IInternalHttpServiceExecutionContext context) throws Exception
	{  //http://host:port/tracks/rdm/rrs/project/{projUUID}/reviews/{reviewUUID}/results
		
		HttpRequest incomingFrontServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		String resourceContext = getResourceContextId(incomingFrontServerRequest);
		
		// Drops the query string and then the final segment, so '.../abc/results?x=1' becomes
		// '.../abc', the review URL that the results point to.
		String[] pathQuerySplit = requestURI.split("\\?");
		requestURI = pathQuerySplit[0];
		//get rid of /results at the end
		String reviewUri = requestURI.substring(0, requestURI.lastIndexOf("/"));
		
		String queryString = buildResultsForReviewQuery(resourceContext, reviewUri);
		
		executeParticipantResultsQuery(context, incomingFrontServerRequest,
				queryString, resourceContext);
	}

	/**
	 * Full aggregation fetches and embeds every result here. Otherwise the same query goes to the
	 * base class's query handling.
	 */
	private void executeParticipantResultsQuery(
			IInternalHttpServiceExecutionContext context,
			HttpRequest incomingFrontServerRequest, String queryString,
			String resourceContext) throws Exception
	{
		if (isFullAggregateQuery(incomingFrontServerRequest))
		{
			getAggregateParticipantResults(context, queryString, resourceContext);
		}
		else
		{
			super.doQueryInternal(context, queryString, resourceContext);
		}
	}	
	
	/**
	 * Wraps a GET of the storage URI as one part of a multipart batch request. Callers use the
	 * part's content ID to pair responses with requests.
	 */
	public static HttpRequestPart getJfsRequestPart(String storageResourceUri)
    throws Exception
	{
		HttpUriRequest multiRequest = new HttpGet(storageResourceUri);
				
		HttpRequestPartBody body = new HttpRequestPartBody(multiRequest);
		return new HttpRequestPart(body);
	}	

	/**
	 * Builds the ReviewResults RDF/XML by hand. It queries result URIs, fetches them from storage
	 * in one multipart request and parses each with a SAX handler. Each parsed result gets its
	 * results-style fronting URL and its storage ETag, and its XML is appended. A failed part
	 * throws out of the loop and the outer catch only logs it, so later parts are skipped but the
	 * envelope is still closed and 200 returned.
	 */
	private void getAggregateParticipantResults(IInternalHttpServiceExecutionContext context, String queryString, String resourceContext) throws Exception, UnexpectedResponseException, IOException, SAXException
	{
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingResponse = context.getResponse();
		
		Map<String, String[]> paramMap = null;
		// The 'context' parameter is sent only when a resource context is known; otherwise
		// paramMap stays null.
		if (resourceContext != null)
		{
			paramMap = new HashMap<String, String[]>();
			String[] value = { resourceContext };
			paramMap.put("context", value);
		}
		
		QueryResults queryResults = QueryServiceUtil.querySparql(queryString, context, paramMap, true);
		
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		//ignore query parameters of the request URL
		String[] pathQuerySplit = requestURI.split("\\?");
		requestURI = pathQuerySplit[0];
		
		StringBuilder responseContentBuilder = new StringBuilder();
		// The about-URI is the request URI without its query string, inserted into the XML
		// unchanged.
		responseContentBuilder.append(
			new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<rdf:RDF\n" +
			"\txmlns:rrmReview=\"" + XmlNamespaces.RRMReviews.getURL() + "\"\n" +
			"\txmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n" +
			"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n" +
			"\n" +
			"\t\t<rrmReview:ReviewResults rdf:about=\"" + requestURI + "\">\n").toString());
		
		//Multiget resources from jfs with above result uris
		HashMap<String,HttpRequestPart> multiJFSRequests = new HashMap<String, HttpRequestPart>();
		IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		for(Result result : queryResults.getResults())
		{
			//Mandatory bindings		
			Binding uriBinding = result.getBindingByName("uri");
			String resultUri = uriBinding.getUri();
			
			// Query results hold fronting URIs; each one is translated to its storage location
			// before it is fetched.
			String storageUri = getStorageLocation(context, resultUri);
			
			HttpRequestPart bp = getJfsRequestPart(storageUri);
			multiJFSRequests.put(bp.getContentID(), bp);
		}
		// An empty result set skips storage entirely and yields an envelope with no results.
		if (!multiJFSRequests.isEmpty()) 
		{
			IHttpClientWrapperService httpClientService = context
					.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			try {
				jfsResponse = httpClientService.postMultiRequest(
						context.getRequest(), 
						multiJFSRequests.values(),
						new HashMap<String, String>());
				MultiResponseEntityParser mre = new MultiResponseEntityParser(
						jfsResponse);
				while (mre.hasNext()) {
					IResponsePartDescriptor rp = mre.next();
					HttpResponse jfsGetResponse = rp.getResponse();

					HttpRequestPart httpRequestPart = multiJFSRequests
							.get(rp.getContentID());
					HttpRequestPartBody body = (HttpRequestPartBody) httpRequestPart
							.getBody();
					HttpRequest request = body.getRequest();
					String storageUri = request.getRequestLine().getUri();
					String resultUri = storageUri;
					// Storage URIs are mapped back to fronting URLs; when no mapping is found, the
					// storage URI itself is used.
					IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(storageUri, false);
					if (resourceMapping != null)
					{
						resultUri = resourceMapping.getRRSFrontingResourceUrl();
					}
					
					//parse each result before adding it to the response
					ParticipantResult parsedResult = null;
					InputStream reviewStream = null;
					try
					{
						if (HttpStatus.SC_OK != jfsGetResponse.getStatusLine().getStatusCode())
						{
							throw new UnexpectedResponseException(jfsGetResponse);
						}
						// get review data
						reviewStream = jfsGetResponse.getEntity().getContent();

						SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
						SAXParticipantResultResourceHandler reviewHandler = new SAXParticipantResultResourceHandler();
						saxParser.parse(reviewStream, reviewHandler);
						parsedResult = reviewHandler.getParsedParticipantResult();
						
					} catch (Exception ex) {
						logger.error(ex);
						throw ex;
					}
					
					String etagHeaderValue = jfsGetResponse.getFirstHeader(
							"ETag").getValue();
					
					// Inserts the results segment, so '.../reviews/abc' becomes
					// '.../reviews/results/abc', the URL form that doPutInternal and
					// doDeleteInternal strip again. Every occurrence of 'reviews/' is replaced.
					parsedResult.setResourceURL(resultUri.replace("reviews/", "reviews/results/"));
					parsedResult.setETag(etagHeaderValue);
					
					responseContentBuilder.append("\t\t\t<rrmReview:hasParticipantResult>\n");
					responseContentBuilder.append(parsedResult.getXmlString(true));
					responseContentBuilder.append("\t\t\t</rrmReview:hasParticipantResult>\n");
				}
			} catch (Exception e) {
				logger.error(e);
			} finally {
				if (jfsResponse != null) {
					httpClientService.finalizeResponse(jfsResponse);
				}
			}
		}
		
		
		responseContentBuilder.append("\t\t</rrmReview:ReviewResults>\n");
		responseContentBuilder.append("</rdf:RDF>");
		
		String responseContent = responseContentBuilder.toString();
		// Creating an entity to hold the response content
		byte[] responseContentBytes = responseContent.getBytes(CharSet.Utf8.getJavaNioCanonicalForm());
		
		// The body is set as a stream entity. No Content-Type is set here; doGetInternal adds it
		// after this method returns.
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outgoingResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(responseContentBytes));

		outgoingResponse.setStatusCode(HttpStatus.SC_OK);
		outgoingResponse.setReasonPhrase("OK");
	}

	/**
	 * Chooses the diff service from the media type, dropping the text from the last ';' on, so
	 * 'type/sub;charset=UTF-8' gives 'type/sub'. Review and participant-result types each get
	 * their own diff service. Any other type is a bad request, so this method never returns null.
	 */
	private IResourceDiffService getDiffServiceForContentType(String contentType) throws RRSException
	{
		IResourceDiffService diffService = null;
		int charsetIndex = contentType.lastIndexOf(";");
		if (charsetIndex > 0)
		{
			contentType = contentType.substring(0, charsetIndex);
		}
		
		if (HttpContentTypes.RRCReview.getMimeType().equals(contentType))
		{
			diffService = new ReviewDiffService();
		}
		else if (HttpContentTypes.RRCParticipantResult.getMimeType().equals(contentType))
		{
			diffService = new ParticipantResultDiffService();
		}
		else
		{
			String msg = NLS.bind(ServerMessages.Reviews_Error_Diff_Service_Unknown_ContentType, contentType);
			throw RRSException.newBadRequestException(msg);
		}
		return diffService;
	}
	
	// Percent-encodes characters that could close an IRI reference inside a SPARQL query
	private static String escapeIri(String iri)
	{
		if (iri == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : iri.toCharArray())
		{
			// Space and control characters, code 32 or below, and the listed delimiters become
			// %XX, so 'a b>' becomes 'a%20b%3E'. Other characters, non-ASCII included, pass
			// through unchanged.
			if (c <= ' ' || "<>\"{}|^`\\".indexOf(c) >= 0)
			{
				escaped.append(String.format("%%%02X", (int) c));
			}
			else
			{
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Selects the URIs of participant results linked to the given review within the given resource
	 * context, in any named graph. Both IRIs are escaped before insertion.
	 */
	public static String buildResultsForReviewQuery(String resourceContext,
			String reviewUrl) {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX rrm: <" + XmlNamespaces.RRMReviews.getURL()
				+ ">\n");
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n");
		queryBuilder.append("SELECT ?uri\n");
		queryBuilder.append("WHERE { GRAPH ?g { ?uri rdf:type rrm:ParticipantResult;\n");
		queryBuilder.append("\t\t\t\trrm:associatedReview <" + escapeIri(reviewUrl) + ">;");
		queryBuilder.append("\t\t\t\tjfs:resourceContext <" + escapeIri(resourceContext) + ">");
		queryBuilder.append(" .}\n}");
	
		return queryBuilder.toString();
	}
	
	/**
	 * Same shape as buildResultsForReviewQuery, but results are matched by their hasParticipant
	 * user URL instead of their review.
	 */
	private String buildResultsForUserQuery(String resourceContext,
			String userUrl) 
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		queryBuilder.append("PREFIX rrm: <" + XmlNamespaces.RRMReviews.getURL() + ">\n");
		queryBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n\n");
		queryBuilder.append("SELECT ?uri\n");
		queryBuilder.append("WHERE { GRAPH ?g {\n");
		queryBuilder.append("?uri rdf:type rrm:ParticipantResult;\n");
		queryBuilder.append("\t\t\t\trrm:hasParticipant <" + escapeIri(userUrl) + ">;");
		queryBuilder.append("\t\t\t\tjfs:resourceContext <" + escapeIri(resourceContext) + ">");
		queryBuilder.append(" .}\n}");
	
		return queryBuilder.toString();
	}
	
	/**
	 * Builds the SPARQL text for each NamedReviewQuery with the current user URL inserted. All
	 * three queries select the variables that doQuery requires, plus reviewRole and isDone, which
	 * doQuery treats as optional.
	 */
	private static class NamedQueryMaker
	{
		public static String makeQuery(NamedReviewQuery namedQuery, String currentUser)
		{
			switch (namedQuery)
			{
				case MyActiveReviews:
					return makeActiveTasksQuery(currentUser);
				case AllActiveReviews:
					return makeAllActiveReviewsQuery(currentUser);
				case AllReviews:
					return makeAllReviewsQuery(currentUser);
				// Any other enum value yields a null query string.
				default:
					return null;
			
			}	
		}
		
		/*
		 * select Reviews where
			(
				type=Review and
				creator=currentUser and
				state = Draft, Started, Paused, In Progress, Complete
			) OR
			 (
				type=Review and
				state = Started, Paused, In Progress, Complete and
				hasParticipant contains blank node where 
					isDone=false
					contributor=currentUser
		     )
		 */
		private static String makeActiveTasksQuery(String currentUser) {
			// The second branch of the union needs an isDone value of exactly "false", so
			// participant entries without isDone are not matched. DISTINCT drops identical rows.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n");
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n");
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");

			stringBuilder.append("SELECT DISTINCT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone\n");
			stringBuilder.append("\tWHERE { \n");
			stringBuilder.append("\t\t{ \n");
			//active reviews created by the current user
			stringBuilder.append("\t  GRAPH ?g1 { \n");
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n");
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n");
			stringBuilder.append("\t  \tdcterms:title ?title ;\n");
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n");
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n");
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n");
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n");
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n");
			stringBuilder.append("\t  \tdcterms:creator <" + currentUser + "> .\n");
			stringBuilder.append("\t  } \n");
			// The creator branch includes Draft reviews and the participant branch does not, so a
			// draft is listed only to its creator.
			stringBuilder.append("\t  FILTER ( ?reviewState = \"Draft\" || ?reviewState = \"Started\" ");
			stringBuilder.append("    || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\" )\n");
			stringBuilder.append("\t}\n");
			stringBuilder.append("\tUNION\n");
			stringBuilder.append("\t{ \n");
			//active reviews where the current user is a participant who is not done yet
			stringBuilder.append("\t  GRAPH ?g2 { \n");
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review .\n");
			stringBuilder.append("\t  \t?uri dcterms:modified ?modified .\n");
			stringBuilder.append("\t  \t?uri dcterms:title ?title .\n");
			stringBuilder.append("\t  \t?uri dcterms:contributor ?lastModifiedBy .\n");
			stringBuilder.append("\t  \t?uri dcterms:creator ?creator .\n");
			stringBuilder.append("\t  \t?uri rrm:reviewDueDate ?dueDate .\n");
			stringBuilder.append("\t  \t?uri jfs:resourceContext ?resourceContext .\n");
			stringBuilder.append("\t  \t?uri rrm:reviewStatus ?reviewState .\n");
			stringBuilder.append("\t  \t?uri rrm:hasParticipant _:p .\n");
			stringBuilder.append("\t  \t_:p rrm:reviewRole ?reviewRole .\n");
			stringBuilder.append("\t  \t_:p dc:contributor <" + currentUser + ">  .\n");
			stringBuilder.append("\t  \t_:p rrm:isDone ?isDone . \n");
			stringBuilder.append("\t  } \n");
			stringBuilder.append("\t  FILTER ( (?reviewState = \"Started\" ");
			stringBuilder.append("    || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\") && ?isDone=\"false\")\n");
			stringBuilder.append("\t}\n");
			stringBuilder.append("}\n");
			
			return stringBuilder.toString();
		}
		
		/*
		 * select active Reviews (Started, Paused, In Progress, Complete),
		 * with the current user's participant info where present
		 */
		private static String makeAllActiveReviewsQuery(String currentUser) {
			// OPTIONAL keeps reviews for which the current user has no full participant entry.
			// Those rows leave reviewRole and isDone unbound, and doQuery then adds no participant
			// node. The filter drops Draft and any status not listed.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n");
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n");
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
			stringBuilder.append("SELECT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone \n");
			stringBuilder.append("\tWHERE { \n");
			stringBuilder.append("\t  GRAPH ?g1 { \n");
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n");
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n");
			stringBuilder.append("\t  \tdcterms:title ?title ;\n");
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n");
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n");
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n");
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n");
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n");
			stringBuilder.append("\t  \tOPTIONAL {\n");
			stringBuilder.append("\t  \t\t?uri rrm:hasParticipant _:p .\n");
			stringBuilder.append("\t  \t\t_:p rrm:reviewRole ?reviewRole .\n");
			stringBuilder.append("\t  \t\t_:p dc:contributor <" + currentUser + ">  .\n");
			stringBuilder.append("\t  \t\t_:p rrm:isDone ?isDone . \n");
			stringBuilder.append("\t  \t} \n");
			stringBuilder.append("\t  \tFILTER ( ?reviewState = \"Started\" || ?reviewState = \"Paused\" || ?reviewState = \"In Progress\" || ?reviewState = \"Complete\" )\n");
			stringBuilder.append("\t  } \n");
			stringBuilder.append("}\n");
			return stringBuilder.toString();
		}

		private static String makeAllReviewsQuery(String currentUser) 
		{
			// Same as the active-reviews query but without the status filter, so reviews in every
			// status, Draft included, are returned.
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
			stringBuilder.append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/reviews/1.0/>\n");
			stringBuilder.append("PREFIX dc: <http://purl.org/dc/elements/1.1/>\n");
			stringBuilder.append("PREFIX dcterms: <http://purl.org/dc/terms/>\n");
			stringBuilder.append("PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n");
			stringBuilder.append("SELECT ?uri ?reviewState ?modified ?title ?lastModifiedBy ?dueDate ?creator ?reviewRole ?resourceContext ?isDone \n");
			stringBuilder.append("\tWHERE { \n");
			stringBuilder.append("\t  GRAPH ?g1 { \n");
			stringBuilder.append("\t  \t?uri rdf:type rrm:Review ;\n");
			stringBuilder.append("\t  \tdcterms:modified ?modified ;\n");
			stringBuilder.append("\t  \tdcterms:title ?title ;\n");
			stringBuilder.append("\t  \tdcterms:contributor ?lastModifiedBy ;\n");
			stringBuilder.append("\t  \tdcterms:creator ?creator ;\n");
			stringBuilder.append("\t  \trrm:reviewDueDate ?dueDate ;\n");
			stringBuilder.append("\t  \tjfs:resourceContext ?resourceContext ;\n");
			stringBuilder.append("\t  \trrm:reviewStatus ?reviewState ;\n");
			stringBuilder.append("\t  \tOPTIONAL {\n");
			stringBuilder.append("\t  \t\t?uri rrm:hasParticipant _:p .\n");
			stringBuilder.append("\t  \t\t_:p rrm:reviewRole ?reviewRole .\n");
			stringBuilder.append("\t  \t\t_:p dc:contributor <" + currentUser + ">  .\n");
			stringBuilder.append("\t  \t\t_:p rrm:isDone ?isDone . \n");
			stringBuilder.append("\t  \t} \n");
			stringBuilder.append("\t  } \n");
			stringBuilder.append("}\n");
			return stringBuilder.toString();
		}
		
	}

	
}
