/*
 * Handles HTTP requests for comment resources: POST, PUT, GET and DELETE go through the base
 * service to the backing storage, and HEAD is passed straight to it. Before a POST or PUT is
 * stored, its XHTML body is validated and its links are made relative to a placeholder base URI.
 * After a successful write or delete, the handlers record a change-log entry, update the
 * per-resource comments feeds and the updated-comments cache, queue a recent-comments feed item
 * and, for writes, send mail notifications. A GET result is rewritten back to absolute links and
 * then run through XHTML response processing. Writes store the parsed comment in the context under
 * COMMENT so that context copies passed to the cache helper carry it.
 */
package com.ibm.rdm.fronting.server.services.comments.internal;

import com.ibm.rdm.fronting.server.IServerHelper;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.history.ChangeEntry;
import com.ibm.rdm.fronting.server.common.history.IChangeLogGenerator;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.changeevents.ChangeEventsUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.BufferHttpResponseCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlResponseProcessorCommand;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.rrs.content.ValidationCommandHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.comments.ICommentsFeedHelper;
import com.ibm.rdm.fronting.server.services.comments.ICommentsHelper;
import com.ibm.rdm.fronting.server.services.history.ChangeLogGeneratorCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.CommentRecentFeedItem;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.CommentsRecentFeedsWorker;
import com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsCacheHelper;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * HTTP service implementation of requests made to Comments.
 */
public class CommentsServiceInternal extends InternalDomainServiceBase {

	/**
	 * Used only for the debug trace of single-comment GET requests.
	 */
	private static Log logger =
			LogFactory.getLog(CommentsServiceInternal.class);

	/**
	 * Key used to store <code>CommentEntry</code> instances in the service execution context 
	 */
	public static final Object COMMENT = "COMMENT"; 
	
	/**
	 * Get information about the RRS service.
	 * @param requestURI The request URI
	 * @return The service information.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The same service is returned for every request URI; the argument is not consulted.
		return RRCConstants.Service.Comments;
	}
	
	/**
	 * Handler for post or append method.
	 * @param context The service execution context
	 * @throws Exception
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		//get params
		String resourceURI = null;

		// The resourceURI query parameter names the artifact the comment is attached to; it is
		// null when the parameter is absent.
		resourceURI = RequestUtils.getFirstParameterValue(context.getRequest(), "resourceURI");
		
		if(resourceURI != null){
			// The parameter arrives URL-encoded, so it is decoded as UTF-8 before being resolved;
			// for example "%2Fres%2F1" becomes "/res/1".
			resourceURI = URLDecoder.decode(resourceURI, CharSet.Utf8.getJavaNioCanonicalForm());
		}

		
		//first make sure resource to update comment against actually exists
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		HttpResponse jfsResponse = null;
		if(resourceURI != null){
			// The artifact URI is resolved against the comment service URL, so a relative artifact
			// path still yields an absolute URL for the existence check.
			String absoluteResUrl = RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(),
					resourceURI);
			// The HEAD response stays open until the finally block hands it back to
			// finalizeResponse.
			jfsResponse = httpClient.headResource(absoluteResUrl, context.getRequest());

		}

		// Stays empty unless the comment is created with status 201, so any other outcome ends
		// with an empty response body.
		StringBuffer commentdNumberXML = new StringBuffer();
		HttpResponse frontingServerResponse = context.getResponse();
		try {
			// Only a 401 from the existence check aborts the POST; a 404 or any other status lets
			// the comment be stored anyway.
			if ( jfsResponse != null && jfsResponse.getStatusLine().getStatusCode() == 401){
				throw new UnexpectedResponseException(jfsResponse);
			}

			if (resourceURI == null ) {
				if(jfsResponse != null &&   404 != jfsResponse.getStatusLine().getStatusCode()) {
					jfsResponse.getStatusLine().getStatusCode();
				}
			}
			
		     // The validation style must be in the context before processXhtmlRequest runs; the
		     // validated and transformed body is left in the response entity.
		     context.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);
			 ValidationCommandHelper.processXhtmlRequest(context, this);
			 int validationStatus = context.getResponse().getStatusLine().getStatusCode();
		        byte[] bytes = (byte[]) null;
		        // A 403 from validation returns at once and keeps the validator's response as it
		        // is. The finally block still releases the HEAD response, but the comment-number
		        // body below is never written.
		        if (403 == validationStatus)
		        {
		            return;
		        } 
			//do a post because appending the comment back
			byte[] bytes1 = transformContentUrlsToRelative(context.getResponse().getEntity()
					.getContent(), context);
			// The validated body was only staged in the response, so it is cleared before the base
			// class fills the response from the storage call.
			context.getResponse().setEntity(null);
			
			// The relative-link bytes are what get stored. The status read afterwards comes from
			// the response object captured before this call.
			super.doPostInternal(context, bytes1);

			//handling local cache of updated comments list
			HttpRequest frontingServerRequest = context.getRequest();
			// The project context comes from the incoming request and supplies the owning context
			// URL for the cache and the feed queue.
			ProjectContext projContext= new ProjectContext(frontingServerRequest);
		
			int rc = frontingServerResponse.getStatusLine().getStatusCode();
			// The follow-up work runs only when the storage answers 201 Created.
			if (rc == 201){ 

				List<String> resourceUris = null;  
				CommentEntry commentEntry = null;
				// The stored bytes are parsed again after relativisation with the placeholder
				// base, and only the first entry is used; with no entries, resourceUris stays
				// null.
				List<CommentEntry> commentEntries =  RecentFeedsUtil.deserializeCommentEntries(CommentsHelper.processCommentResourceForURLRelativisation(new ByteArrayInputStream(bytes1),RequestUtils.getBaseUriWithPlaceholder(context)));
				if (commentEntries != null && !commentEntries.isEmpty()) {
					commentEntry = commentEntries.get(0);
					Comment comment = commentEntry.getContent().getComment();
					// Stored under COMMENT so that copyContext below hands the parsed comment to
					// the cache helper.
					context.putObject(COMMENT, commentEntry);
					resourceUris = comment.getResourceUri();
				}

				ChangeSet changeSet = null;
				// The change-log entry is ADDED and lists the artifacts the comment is attached
				// to.
				IChangeLogGenerator changeLogGenerator = new CommentChangeLogGenerator(context,
						frontingServerResponse, ChangeEntry.ChangeType.ADDED, resourceUris);
				ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context,
						this, changeLogGenerator, changeSet);
				// call() runs the change-log generation on this thread, before the feeds are
				// updated.
				changeLogGeneratorCommand.call();

				//updating comments map
				Header locHeader = frontingServerResponse.getFirstHeader("Location");
				
				// The Location header carries the new comment's URL. The returned number is the
				// comment's position in the artifact's comments feed.
				int commentNumber = context.getService(ICommentsFeedHelper.class).createOrUpdateResourceCommentsFeed(locHeader.getValue(), context, projContext,
						resourceURI);
				
				// Builds a small RDF/XML reply around the number; for a number of 3 the body holds
				// <commentsfeed:commentNumber>3</commentsfeed:commentNumber>.
				commentdNumberXML = new StringBuffer("<?xml version=\"1.0\"?>");
				commentdNumberXML.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:commentsfeed=\"http://com.ibm.rdm/commentsfeed#\">\n");
				commentdNumberXML.append("<commentsfeed:commentNumber>");
				commentdNumberXML.append(commentNumber);
				commentdNumberXML.append("</commentsfeed:commentNumber>");
				commentdNumberXML.append("</rdf:RDF>\n");


				// Request headers whose lowercased names start with the prefix tested below are
				// copied under their original names. A repeated header name keeps only its last
				// value.
				Map<String, String> additionalHeaders = new HashMap<String, String>();

				Header[] headers = frontingServerRequest.getAllHeaders();
				for (int i = 0; i < headers.length; i++) {
					if (headers[i].getName().toLowerCase().startsWith("x-jazz")) {
						additionalHeaders.put(headers[i].getName(), headers[i].getValue());
					}
				}
				// The creator of a new comment is the currently logged-in user. A failure to look
				// it up becomes an RRSException.
				IProjectAreaService paService = context.getService(IProjectAreaService.class);
				String creator = null;
				try {
					creator =  paService.getCurrentUser(context);
				} catch (Exception e) {
					throw new RRSException("Problem obtaining the currently logged in user");
				}

				// The cache receives the comment URL, the stored bytes, the creator, the project
				// URL and a context copy that includes COMMENT.
				UpdatedCommentsCacheHelper.INSTANCE.commentAdded(locHeader.getValue(),bytes1, creator, projContext.getOwningContextUrl(), ChangeEventsUtil.copyContext(context, COMMENT));
				// Queues an add, not a delete, for the project's recent comments feed.
				addToRecentCommentsFeed(context, locHeader.getValue(), projContext.getOwningContextUrl(), additionalHeaders, false);
				
				//send mail notification
				context.getService(ICommentsHelper.class).sendMailNotification(context, bytes1, true);

			}

		} finally {
			// Runs on every exit path, including the 403 return and exceptions, so the HEAD
			// response is always released.
			if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse);
			}
		}
		// Reached only when the try block finishes normally. It replaces the storage response body
		// with the comment-number XML, or with an empty body when the status was not 201.
		BasicHttpEntity outEntity = new BasicHttpEntity();

		// Content-Length is the UTF-8 byte count, not the character count, so non-ASCII text is
		// measured correctly.
		byte[] commentNumBytes = commentdNumberXML.toString().getBytes("UTF-8");
		outEntity.setContent(new ByteArrayInputStream(commentNumBytes));
		frontingServerResponse.setEntity(outEntity);
		frontingServerResponse.setHeader("Content-Length", String.valueOf(commentNumBytes.length));

	}

	/**
	 * Runs the comment through CommentsURLTransformer, rewriting links under the placeholder base
	 * URI into relative form. It returns the result as UTF-8 bytes for storing and for later
	 * parsing.
	 */
	private byte[] transformContentUrlsToRelative(InputStream content, IInternalHttpServiceExecutionContext context) throws Exception {

		CommentsURLTransformer commentsUrlTransform = new CommentsURLTransformer();

		byte[] bytes = (byte[]) null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF-8");

		// Links that start with this placeholder base are the ones turned relative. The same base
		// is used when the stored bytes are parsed again.
		String baseResourceUrl = RequestUtils.getBaseUriWithPlaceholder(context);

		commentsUrlTransform.transform(content,
				baseResourceUrl,
				XhtmlLinkFilter.LinkStyle.relative, new StreamResult(osw));
		bytes = bos.toByteArray();

		bos = null;

		return bytes;

	}

	/**
	 * Service Handler for put method request.
	 * @param context - the service execution context
	 * @throws Exception - any underlying exception that occurs
	 */

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// PUT follows the same validate-then-relativise sequence as POST, and a 403 from
		// validation again ends the request with the validator's response.
		context.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);
		ValidationCommandHelper.processXhtmlRequest(context, this);
		int validationStatus = context.getResponse().getStatusLine().getStatusCode();
		byte[] bytes = (byte[]) null;
		if (403 == validationStatus) {
			return;
		}
		bytes = transformContentUrlsToRelative(context.getResponse().getEntity()
				.getContent(), context);
		// The staged validated body is cleared before the storage call writes the real response.
		context.getResponse().setEntity(null);
		
		// Buffers the response so its body can be read more than once by later steps.
		context.getBufferedContentProvider().ensureRepeatableResponse();

		// The relative-link bytes replace the stored comment.
		super.doPutInternal(context, bytes);

		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		//handling local cache of updated comments list
		if (frontingServerResponse.getStatusLine().getStatusCode() == 200){
			// These stay null, and isResolved stays false, when the stored bytes contain no
			// comment entry.
			List<String> directedTo = null; 
			List<String> resourceUris = null;  
			CommentEntry commentEntry = null;
			boolean isResolved = false;
			List<CommentEntry> commentEntries =  RecentFeedsUtil.deserializeCommentEntries(CommentsHelper.processCommentResourceForURLRelativisation(new ByteArrayInputStream(bytes),RequestUtils.getBaseUriWithPlaceholder(context)));
			if (commentEntries != null && !commentEntries.isEmpty()) {
				commentEntry = commentEntries.get(0);
				Comment comment = commentEntry.getContent().getComment();
				context.putObject(COMMENT, commentEntry);
				directedTo = comment.getDirectedTo();
				resourceUris= comment.getResourceUri();
				// Only the exact string "true" marks the comment as resolved; any other value,
				// including null, counts as unresolved.
				if ("true".equals(comment.getIsResolved())) {
					isResolved = true;
				}
			}

			ChangeSet changeSet = null;
			// An update is logged as MODIFIED, or as RESOLVED when the new body marks the comment
			// resolved.
			ChangeEntry.ChangeType changeType = ChangeEntry.ChangeType.MODIFIED;
			if (isResolved) {
				changeType = ChangeEntry.ChangeType.RESOLVED;
			}
			IChangeLogGenerator changeLogGenerator = new CommentChangeLogGenerator(context,
					frontingServerResponse, changeType, resourceUris);
			ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context,
					this, changeLogGenerator, changeSet);
			// The change log is written synchronously, before the caches and feeds are touched.
			changeLogGeneratorCommand.call();

			ProjectContext projContext= new ProjectContext(frontingServerRequest);
			// When the request carries no owning context, the project is looked up from the
			// comment's own URI.
			String projectUrl = projContext.getOwningContextUrl();
			String requestURI = RequestUtils.getRequestURI(context.getRequest());
			if (projectUrl == null) {
				projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
			}

			Map<String, String> additionalHeaders = new HashMap<String, String>();
			Header[] headers = frontingServerRequest.getAllHeaders();
			// Collects the same prefixed request headers as POST for the recent-feed item.
			for (int i = 0; i < headers.length; i++) {
				if (headers[i].getName().toLowerCase().startsWith("x-jazz")) {
					additionalHeaders.put(headers[i].getName(), headers[i].getValue());
				}
			}
			String requestURIWithoutQuery= requestURI;
			// Strips the query string so the cache and feed key on the bare comment URL; for
			// example "/comments/c1?x=y" becomes "/comments/c1".
			if(requestURIWithoutQuery.indexOf("?")>-1){
				requestURIWithoutQuery = requestURIWithoutQuery.substring(0, requestURIWithoutQuery.indexOf("?"));
			}
			// Unlike POST, the creator is the comment's original creator taken from storage, not
			// the user making the update.
			String creator = queryForCreator(requestURI, context);
			// The cache is notified with the bare comment URL and the stored bytes.
			UpdatedCommentsCacheHelper.INSTANCE.commentUpdated(requestURIWithoutQuery,
					bytes, creator, projectUrl, ChangeEventsUtil.copyContext(context, COMMENT));
			addToRecentCommentsFeed(context, requestURIWithoutQuery, projectUrl, additionalHeaders, false);

			// Mail is sent only when the updated comment is directed to at least one recipient.
			if (directedTo != null && directedTo.size() > 0) {
				// send a mail notification
				context.getService(ICommentsHelper.class).sendMailNotification(context, bytes,
						false);

			}
		}

	}
	/**
	 * Finds the original creator of the comment specified.
	 * @param uri
	 * @param context
	 * @throws InvalidQuerySyntax
	 * @throws IOException
	 */
	private String queryForCreator(String uri, IInternalHttpServiceExecutionContext context) throws InvalidQuerySyntax, IOException{

		// Stays empty when the query returns no rows, so callers get "" rather than null.
		String creator ="";
		IServerHelper serverHelperService = context.getService(IServerHelper.class);
		// The storage location of the comment is embedded inside angle brackets as the IRI matched
		// by the SPARQL pattern.
		String storageUrl = serverHelperService.getStorageLocation(RRCConstants.Service.Comments.getNamespace(), uri);
		// copy the query template
		String sparql = new StringBuilder(
		"PREFIX dc:<http://purl.org/dc/terms/>\n")
		.append(
		"PREFIX rdf: <http://www.ibm.com/xmlns/rdm/rdf/>\n")
		.append(
		"PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n")
		.append("SELECT ?creator ?comment\n")
		.append("WHERE {\n")
		.append("?comment jazz:resourceLocation <")
		.append(storageUrl)
		.append(">.\n")
		.append("?comment dc:creator ?creator}").toString();

		// build a parameter map for a sparql query
		Map<String, String[]> paramMap = new HashMap<String, String[]>();

		// The query is scoped to the request's owning context.
		paramMap.put(QueryServiceInternal.CONTEXT_PARAM, new String[] { context.getJfsOwningContext()});

		QueryResults queryResults = QueryServiceUtil.querySparql(sparql, context, paramMap, false, true);

		if (queryResults != null && queryResults.getResults() != null && !queryResults.getResults().isEmpty()) {
			// Only the first row is read, and its "creator" binding must be a URI.
			Result r = queryResults.getResults().get(0);
			creator = (r.getBindingByName("creator")).getUri();  
		}

		return creator;


	}



	/**
	 * Service Handler for get method request.
	 * @param context - the service execution context
	 * @throws Exception - any underlying exception that occurs
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// This is the full request URI, which may include a query string; it also serves as the
		// base URI for XHTML processing.
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		String resourceURI = null;
		// A non-empty resourceURI selects the per-artifact comments feed instead of a single
		// comment.
		resourceURI = RequestUtils.getFirstParameterValue(context.getRequest(), "resourceURI");

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse frontingServerResponse = context.getResponse();

		HttpResponse jfsResponse = null;

		try {

			// In this branch the storage is not called directly, so jfsResponse stays null and
			// nothing is released in finally.
			if (resourceURI != null && resourceURI.length() > 0) {
				// comments feed for resource requested
				String contentType = HttpContentTypes.RRCComments.getMimeType();

				// The helper returns the artifact's comments as an XML string, which is encoded as
				// UTF-8 to match the declared charset.
				String commentsXML = context.getService(ICommentsHelper.class).getCommentsForResource(resourceURI, httpClient, context);

				BasicHttpEntity outEntity = new BasicHttpEntity();
				frontingServerResponse.setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(commentsXML.getBytes("UTF-8")));
				frontingServerResponse.setHeader("Content-Type", contentType + ";charset=" + CharSet.Utf8.toString());

			} else {


				// The code prefix in the message identifies this trace in the logs.
				logger.debug("CRRRS4120I  GET: " + requestURI);
				String location ="";
				// The inBaseline parameter is passed on so the helper can pick the storage
				// location for a baseline copy of the comment.
				String inBaseline = RequestUtils.getFirstParameterValue(context.getRequest(), "inBaseline");
				
				

				// Get on the atom entry projected by the current user.
				location = context.getService(ICommentsHelper.class).getLocationOfRequestedCommentUri(inBaseline, requestURI, context);
				// Fetches the comment from the resolved storage location.
				jfsResponse = httpClient.getResource(location, context.getRequest());
				int rc = jfsResponse.getStatusLine().getStatusCode();
				// For 410 or 404, no headers or body are copied; only the status line below is
				// passed on.
				if (rc != 410 && rc != 404){
					
					String requestURIWithoutQuery= requestURI;
					if(requestURIWithoutQuery.indexOf("?")>-1){
						requestURIWithoutQuery = requestURIWithoutQuery.substring(0, requestURIWithoutQuery.indexOf("?"));
					}
					// Headers are copied using the request URI without its query string.
					HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, requestURIWithoutQuery);
					InputStream input = jfsResponse.getEntity().getContent();
					BasicHttpEntity outEntity = new BasicHttpEntity();
					frontingServerResponse.setEntity(outEntity);
					// The storage body is streamed through unbuffered. The relativisation step
					// below buffers it before the finally block releases the storage response.
					outEntity.setContent(input);

				} 
				frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());

			}
			
			// Runs on both branches: it rewrites relative links back to absolute form before the
			// XHTML processing.
			processCommentResourceForURLRelativisation(context);
			// The request URI, query string included, is the base URI for XHTML link processing.
			processXhtmlResponse(context ,requestURI);

		} finally {
			if (jfsResponse != null) {
				httpClient.finalizeResponse(jfsResponse);
			}
		}

	}

	
	
	/**
	 * Does the reverse of the POST/PUT rewrite: it buffers the current response body, makes links
	 * under the placeholder base absolute, and writes the result back with the existing
	 * Content-Type.
	 */
	private void processCommentResourceForURLRelativisation(IInternalHttpServiceExecutionContext context) throws Exception{
		CommentsURLTransformer commentsUrlTransform = new CommentsURLTransformer();

		byte[] bytes = (byte[]) null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		OutputStreamWriter osw = new OutputStreamWriter(bos, CharSet.Utf8.getJavaCanonicalForm());
		String baseResourceUrl = RequestUtils.getBaseUriWithPlaceholder(context);

		// Must run before getResponseBodyAsStream, so the body is buffered rather than read once
		// from the live stream.
		context.getBufferedContentProvider().ensureRepeatableResponse();
		commentsUrlTransform.transform(context.getBufferedContentProvider().getResponseBodyAsStream()
				,baseResourceUrl,
				XhtmlLinkFilter.LinkStyle.absolute, new StreamResult(osw));

		bytes = bos.toByteArray();
		// The rewritten bytes replace the response body under the Content-Type the response
		// already has.
		context.getBufferedContentProvider().setResponseBody(bytes,context.getResponse().getFirstHeader("Content-Type").getValue());
		// Sets the validation style that later XHTML processing reads from the context.
		context.putObject(IInternalServiceExecutionContext.VALIDATION_STYLE.class, IInternalServiceExecutionContext.VALIDATION_STYLE.VALIDATION_AND_TRANSFORMATION);


	}
	/**
	 * Service Handler for head method request.
	 * @param context - the service execution context
	 * @throws Exception - any underlying exception that occurs
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// HEAD needs no comment-specific work, so the base class handles it unchanged.
		super.doHeadInternal(context);

	}


	/**
	 * Service Handler for delete method request.
	 * @param context - the service execution context
	 * @throws Exception - any underlying exception that occurs
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {


		// The query string is dropped so that describe, the feeds and the cache all use the bare
		// comment URL.
		HttpRequest frontingServerRequest = context.getRequest();
		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		if(requestURI.indexOf("?")>-1){
			requestURI =requestURI.substring(0, requestURI.indexOf("?"));
		}

		// The project comes from the request when given; otherwise it is looked up from the
		// comment's URI.
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);


		//get the context if given in the request
		if(projectContext.getOwningContext() == null){
			projectContext = new ProjectContext(context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context));
		}


		List<String> resourceUris = new ArrayList<String>();
		// The comment's attached artifacts are read before the delete, while the comment can still
		// be described.
		Map<String, DescribeResult> describe = QueryServiceUtil.describe(Arrays.asList(requestURI),
				null,
				context,
				true);
		//find the comment resource URI
		if (describe!= null){
			// Results are keyed by the URI passed to describe, so the bare request URI is used for
			// the lookup.
			DescribeResult describeResult = describe.get(requestURI);
			if (describeResult != null) {
				// Every "resourceUri" value is kept, so a comment on several artifacts yields
				// several entries.
				DescribeEntry[] describeEntries = describeResult.getDescribeEntries(
						"resourceUri");
				if (describeEntries != null) {
					for (DescribeEntry describeEntry : describeEntries) {
						String value = describeEntry.getValue();
						resourceUris.add(value);
					}
				}
			}
		}
		// Performs the delete in storage. Only a 200 result is logged to the change log.
		super.doDeleteInternal(context);

		HttpResponse frontingServerResponse = context.getResponse();
		//handling local cache of updated comments list
		int rc = frontingServerResponse.getStatusLine().getStatusCode();
		if (rc == 200) {
			ChangeSet changeSet = null;
			// A REMOVED entry lists the artifacts gathered before the delete.
			IChangeLogGenerator changeLogGenerator = new CommentChangeLogGenerator(context,
					frontingServerResponse, ChangeEntry.ChangeType.REMOVED, resourceUris);
			ChangeLogGeneratorCommand changeLogGeneratorCommand = ChangeLogGeneratorCommand.create(context,
					this, changeLogGenerator, changeSet);
			changeLogGeneratorCommand.call();

		}

		// This step and the cache and feed updates below run whatever status the delete returned.
		context.getService(ICommentsFeedHelper.class).deleteCommentFromAllCommentsFeeds(requestURI, context, projectContext);


		UpdatedCommentsCacheHelper.INSTANCE.commentDeleted(requestURI, projectContext.getOwningContextUrl(), ChangeEventsUtil.copyContext(context, COMMENT));
		// Deletes pass no extra headers, and the item is marked for removal from the feed.
		addToRecentCommentsFeed(context, requestURI, projectContext.getOwningContextUrl(), null, true);
	}

	/**
	 * Queues the comment for the recent comments feed of its project, which the feed's worker
	 * adds it to (or, for a delete, removes it from) on its next run.
	 */
	private static void addToRecentCommentsFeed(IInternalHttpServiceExecutionContext context, String commentUrl,
			String projectUrl, Map<String, String> additionalHeaders, boolean delete) {
		// One-element arrays act as out parameters that getConsumerAndToken fills with the OAuth
		// consumer and token.
		OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
		OAuthAccessToken[] token = new OAuthAccessToken[1];
		BookmarkUtil.getConsumerAndToken(context, token, consumer);
		// The item captures the response headers as they stand when it is queued, together with
		// the copied request headers.
		CommentRecentFeedItem item = new CommentRecentFeedItem(commentUrl, projectUrl, consumer[0], token[0],
				context.getResponse().getAllHeaders(), additionalHeaders);
		item.setDeleteComment(delete);
		// Hands the item to the shared worker instance.
		CommentsRecentFeedsWorker.INSTANCE.addCommentRecentFeedItem(item);
	}

	/**
	 * Sax Handler class used to discover the comments feeds uris associated
	 * with a resourceUri.
	 */
	public static class SAXCommentsFeedsHandler extends DefaultHandler {

		/**
		 * A url.
		 */
		String url;

		/**
		 * a boolean indicating if the accessor is pointing to a uri string.
		 */
		boolean uriString;

		/**
		 * The comments feed uris associated with a resourceUri.
		 */
		List<String> CommentsFeeds;

		/**
		 * Constructor to create an object of this class.
		 */
		public SAXCommentsFeedsHandler() {

			// Feed URIs are collected in document order.
			this.CommentsFeeds = new ArrayList<String>();
		}

		/**
		 * Sets the uriString boolean to true if the accessor is located at a uri
		 * string tag.
		 */
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {

			// The flag is set only while the most recently opened element is "uri", matched on the
			// qualified name. Any other start tag clears it.
			if ("uri".equals(name)) {
				uriString = true;
			} else {
				uriString = false;
			}

		}

		public void endElement(String uri, String localName, String name) {

			// Each closing "uri" element appends the last text captured for it.
			if ("uri".equals(name)) {
				CommentsFeeds.add(url);
			}

		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {

			if (uriString) {
				// Text is kept only while inside a "uri" element; each call replaces the previous
				// value.
				url = new String(ch, start, length);
			}

		}

		/**
		 * Returns the comments feed uris associated with a resourceUri.
		 * @return the comments feed uris associated with a resourceUri
		 */
		public List<String> getCommentsFeed() {
			// Returns the handler's own list, so results parsed later are visible to the caller.
			return CommentsFeeds;
		}


	}

	/**
	 * Builds a two-step composite: buffering the response must come first, so the XHTML processor
	 * can read the body, resolving links against the base URI.
	 */
	private void processXhtmlResponse (IInternalHttpServiceExecutionContext context, String baseUri) throws Exception
	{
		List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();

		// ensure we have a buffered response for the validator
		commands.add(BufferHttpResponseCommand.create(context, this));

		// Runs after buffering within the same composite.
		commands.add(XhtmlResponseProcessorCommand.create(context, this, baseUri));

		RRSCommandComposite processXHtml = new RRSCommandComposite(context, commands);
		ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
		// The command runner service executes the composite.
		commandRunner.runCommand(processXHtml);
		
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		// Every request to this service is subject to a license check.
		return true;
	}
	
	
}
