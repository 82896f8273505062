/*
 * Acts as a base for domain services that forward front-server HTTP requests to a storage back end
 * whose base URL comes from Config. Each verb handler maps the request URI to a service through
 * the subclass's getServiceInfo, builds a storage URL from that service's namespace and the last
 * path segment, and runs permission checks for delete, post and put. It forwards the request
 * through the IHttpClientWrapperService taken from the context. It then checks the back-end
 * status, copies the status, headers and sometimes the entity onto the outgoing response, and
 * finalizes the back-end response in a finally block. POST can mint a slug through overridable
 * hooks and retry on conflicts, query helpers build query URLs, and a shared thread pool polls
 * task-progress resources and calls tracker callbacks.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.tag.Tag;
import com.ibm.rdm.fronting.server.common.tag.TagUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSCommandResult;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandStatus;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.OperationRules;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicStatusLine;

/**
 * Subclasses must supply getServiceInfo and requiresLicenseCheck, and can enable slug generation
 * on POST by overriding getUniqueID and returnUniqueID.
 */
public abstract class InternalDomainServiceBase implements IInternalDomainService {
	/**
	 * Reason phrase paired with status 202 in setAcceptedStatusLineOnResponse.
	 */
	private static final String ACCEPTED_TEXT = "Accepted"; //$NON-NLS-1$
	public static final String URL_PATH_DELIMITER = "/"; //$NON-NLS-1$

	
	@SuppressWarnings("nls")
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest incomingFrontServerRequest = context.getRequest();
		HttpResponse outgoingFrontServerResponse = context.getResponse();
		String requestURI = RequestUtils.getRequestURI(incomingFrontServerRequest);
		// The full request URI is passed, query string included; getStorageLocation only drops a
		// "#" fragment from the last segment.
		String location = getStorageLocation(context, requestURI);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.getResource(location, incomingFrontServerRequest);
		try {
			if (200 != jfsResponse.getStatusLine().getStatusCode()
					   && 304 != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			// Some responses, such as a HEAD request, don't have entities
			if (jfsResponse.getEntity()!= null ) {
				InputStream content = jfsResponse.getEntity().getContent();
				// The back-end content stream is handed on unbuffered as the outgoing entity.
				setResponseEntity(outgoingFrontServerResponse, content);
			}
			HttpClientUtil.setResponseHeaders(outgoingFrontServerResponse, jfsResponse, requestURI);
			outgoingFrontServerResponse.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			if (jfsResponse != null)
				httpClient.finalizeResponse(jfsResponse);
		}
	}

	@SuppressWarnings("nls")
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		
		// Everything after the first "?" is dropped so the query string cannot end up in the
		// storage item name.
		String requestURI = RequestUtils.getRequestURI(frontingServerRequest).split("\\?")[0];
		String location = getStorageLocation(context, requestURI);
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		// When the request itself names no owning context, the project is looked up from the
		// resource URI through IProjectAreaService.
		if (projectContext.getOwningContext() == null) {
			projectContext = new ProjectContext(context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context));
		}
		// Bytes are null, so getOperationUrl never tries to read a tag scope for a delete.
		checkPermissions(context, projectContext, null);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		
		Header ifMatchHeader = frontingServerRequest.getFirstHeader("If-Match"); //$NON-NLS-1$
		HttpResponse jfsResponse = null;
		// A client If-Match value is forwarded as the eTag; without the header the wildcard "*" is
		// sent in its place.
		if(ifMatchHeader != null) {
			String eTag = ifMatchHeader.getValue();
			jfsResponse = httpClient.deleteResource(location, eTag, frontingServerRequest);
		} else {
			jfsResponse = httpClient.deleteResource(location, "*", frontingServerRequest); //$NON-NLS-1$
		}
		try{
			// Only 200 counts as success here; any other status, 204 included, throws.
			if ( 200 != jfsResponse.getStatusLine().getStatusCode() ) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, requestURI);
			
			frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	/**
	 * Same flow as doGetInternal but without an entity and with only 200 accepted.
	 */
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		String location = getStorageLocation(context, requestURI);
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = httpClient.headResource(location, frontingServerRequest);
		try{
			if ( 200 != jfsResponse.getStatusLine().getStatusCode() ) {
				throw new UnexpectedResponseException(jfsResponse);
			}
			HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsResponse, requestURI);
			frontingServerResponse.setStatusLine(jfsResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsResponse);
		}
	}

	@SuppressWarnings("nls")
	public void doPostInternal(IInternalHttpServiceExecutionContext context)  throws Exception {
		// Reads the whole request body into memory; the cast requires the request to carry an
		// entity.
		byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());
		doPostInternal(context, bytes);
	}

	@SuppressWarnings("nls")
	public void doPostInternal(IInternalHttpServiceExecutionContext context, byte[] bytes) throws Exception{		
		// getFirstHeader returns null when Content-Type is absent, so a request without it fails
		// here with a NullPointerException.
		String contentType = context.getRequest().getFirstHeader("Content-Type").getValue();
		doPostInternal(context, bytes, contentType);
	}

	@SuppressWarnings("nls")
	public void doPostInternal(IInternalHttpServiceExecutionContext context, byte[] bytes, String contentType)  throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		// Strips the query string, then makes sure the URI ends in "/" so the new item name can be
		// appended later.
		if (requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		if(!requestURI.endsWith(URL_PATH_DELIMITER)){
			requestURI += URL_PATH_DELIMITER;
		}
		
		if (contentType == null)
			contentType = frontingServerRequest.getFirstHeader("Content-Type").getValue();
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);

		// The body is passed so a tag POST can have its scope checked.
		checkPermissions(context, projectContext, bytes);
			
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);

		String slug = getSlug(frontingServerRequest);

		int retries = 0;
		HttpResponse jfsStorageResponse = null;
		boolean generateUID = true;
		// Slug retry loop: runs at most MAX_RETRIES + 1 passes (retries 0..MAX_RETRIES). A fresh
		// slug is requested only when none was supplied and retries is below MAX_RETRIES, and only
		// then is generateUID set. On the pass where retries reaches MAX_RETRIES the error is logged
		// and the post goes out with a null slug.
		while (generateUID && retries <= MAX_RETRIES) {
			// Reset on every pass; it becomes true only when this pass minted a slug, so a
			// client-supplied slug is never retried.
			generateUID = false;
			if (slug == null)
			{
				if (retries == MAX_RETRIES)
				{
					getLogger().error(ServerMessages.InternalDomainServiceBase_1);
				}
				else
				{
					try
					{
						// The base getUniqueID returns null, so with the base hooks generateUID
						// stays false and the loop posts once with whatever slug the client gave.
						slug = getUniqueID(context);
					}
					catch (UIDService.UIDUpdateException e)
					{
						// A failed UID update is surfaced as an UnexpectedResponseException
						// carrying the UID service's response.
						throw new UnexpectedResponseException(null, e.getLocalizedMessage(), e.getUidResponse());
					}
				
					if (slug != null)
						generateUID = true;
				}
			}
			
			// Posts to the namespace collection under the storage URL; the slug may be null.
			jfsStorageResponse = httpClient.postResource(Config.getInstance().getJFSStorageUrl() + getServiceInfo(requestURI).getNamespace(), bytes, bytes.length, contentType, slug, frontingServerRequest);			

			// Only a 409 conflict on a slug minted in this pass leads to another try; every other
			// outcome leaves the loop.
			if ( 409 != jfsStorageResponse.getStatusLine().getStatusCode() || !generateUID)
				break;
			
			// Try another UID
			retries++;
			// Cleared so the next pass asks getUniqueID for a fresh slug.
			slug = null;
		}
		
		try{

			if ( 201 != jfsStorageResponse.getStatusLine().getStatusCode()) {
				// After the loop, generateUID is true only if the final post used a minted slug
				// and got a non-409 status, so that slug is handed back before the error is
				// thrown.
				if (generateUID)
					returnUniqueID(slug, context);
				
				throw new UnexpectedResponseException(jfsStorageResponse);
			}

			Header header = jfsStorageResponse.getFirstHeader("Location");
			if (header != null) {
				// Takes the text after the last "/" of the back-end Location, e.g. ".../ns/abc1"
				// with request URI "/rm/res/" gives "/rm/res/abc1"; without a Location header the
				// outgoing status and headers are left unset.
				String name = header.getValue().substring(((header.getValue().lastIndexOf("/")+1)));

				String frontURL = requestURI + name;

				HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsStorageResponse, frontURL);
				
				frontingServerResponse.setStatusLine(jfsStorageResponse.getStatusLine());
			}
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}
	}
	
	/**
	 * Hook for minting a slug; the base returns null, which turns off slug generation and retries.
	 */
	protected String getUniqueID(IInternalHttpServiceExecutionContext context) throws UIDService.UIDUpdateException {
		return null;
	}
	
	/**
	 * Hook for releasing a minted slug after a failed post; the base does nothing and returns
	 * false.
	 */
	protected boolean returnUniqueID(String uid, IInternalHttpServiceExecutionContext context) {
		return false;
	}

	public boolean allowsDataRedirect() {
		return true;
	}
	
	public abstract boolean requiresLicenseCheck();

	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// Reads the whole request body into memory; the cast requires an entity-bearing request.
		byte[] bytes = StreamUtil.toBytes(((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent());
		doPutInternal(context, bytes);
	}

	public void doPutInternal(IInternalHttpServiceExecutionContext context, byte[] bytes) throws Exception {
		doPutInternal(context, bytes, null);
	}

	public void doPutInternal(IInternalHttpServiceExecutionContext context, byte[] bytes, Map<String, String> customHeaders) throws Exception {
		// Fails with a NullPointerException when the request has no Content-Type header.
		String contentType = context.getRequest().getFirstHeader("Content-Type").getValue();
		doPutInternal(context, bytes, contentType, customHeaders);
	}

	@SuppressWarnings("nls")
	public void doPutInternal(IInternalHttpServiceExecutionContext context, byte[] bytes, String contentType, Map<String, String> customHeaders) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();

		// The extra headers are added to the incoming request object, and that same object is
		// later passed to putResource.
		if (customHeaders != null) {
			// add custom headers to the initial request object
			for (String header : customHeaders.keySet()) {
				frontingServerRequest.addHeader(header, customHeaders.get(header));
			}
		}

		String requestURI = RequestUtils.getRequestURI(frontingServerRequest);
		if (requestURI.indexOf("?") > -1){
			requestURI = requestURI.substring(0, requestURI.indexOf("?"));
		}
		// The item name is the last path segment after the query is stripped; unlike
		// getStorageLocation, no "#" fragment is split off.
		String name = requestURI.substring(((requestURI.lastIndexOf("/")+1)));
		if (contentType == null)
			contentType = frontingServerRequest.getFirstHeader("Content-Type").getValue();
		String updateURL = Config.getInstance().getJFSStorageUrl() + getServiceInfo(requestURI).getNamespace() + "/" + name;
		
		ProjectContext projectContext = new ProjectContext(frontingServerRequest);
		checkPermissions(context, projectContext, bytes);
		
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		Header ifMatchHeader = frontingServerRequest.getFirstHeader("If-Match"); //$NON-NLS-1$
		// With If-Match the eTag goes to putResource; otherwise the overload without an eTag is
		// used.
		if (ifMatchHeader != null) {
			String eTag = ifMatchHeader.getValue();
			jfsStorageResponse = httpClient.putResource(updateURL, bytes, bytes.length, contentType, eTag, frontingServerRequest);
		} else {
			jfsStorageResponse = httpClient.putResource(updateURL, bytes, bytes.length, contentType, frontingServerRequest);
		}		
		try{
			// Only 200 counts as success for an update.
			if ( 200 != jfsStorageResponse.getStatusLine().getStatusCode() ) {
				throw new UnexpectedResponseException(jfsStorageResponse); 
			}
			
			HttpClientUtil.setResponseHeaders(frontingServerResponse, jfsStorageResponse, requestURI);

			frontingServerResponse.setStatusLine(jfsStorageResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}

	}
	
	/**
	 * Delegates with no baseline, which keeps the plain query URL.
	 */
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString) throws Exception {
		doQueryInternal(context, queryString, null);
	}

	/**
	 * Delegates with no resource context and, in turn, no size limit.
	 */
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString, String baselineUrl) throws Exception {
		doQueryInternal(context, queryString, baselineUrl, null);
	}

	@SuppressWarnings("nls")
	protected void doQueryPageInternal(IInternalHttpServiceExecutionContext context, String pageUrl) throws Exception {
		if(pageUrl.startsWith(RRCConstants.Service.Query.getName())) {
			pageUrl = pageUrl.replace(RRCConstants.Service.Query.getName(), Config.getInstance().getJFSBaseQueryUrl());
		} else {
			int index = pageUrl.indexOf("?");
			if(index != -1) {
				pageUrl = Config.getInstance().getJFSBaseQueryUrl() + pageUrl.substring(index);
			}
		}
		HttpRequest incomingRequest = context.getRequest();
		HttpResponse outgoingResponse = context.getResponse();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsQueryResponse = httpClient.getResource(pageUrl, incomingRequest);
		try{
			// Only 200 is accepted, and the response is expected to carry an entity.
			if ( 200 != jfsQueryResponse.getStatusLine().getStatusCode() ) {
				throw new UnexpectedResponseException(jfsQueryResponse);
			}
			InputStream content = jfsQueryResponse.getEntity().getContent();
			setResponseEntity(outgoingResponse, content);

			outgoingResponse.setStatusLine(jfsQueryResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsQueryResponse);
		}
	}
	
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString, String baselineUrl, String resourceContext) throws Exception {
		// The size -1 means no size parameter is added.
		doQueryInternal(context, queryString, baselineUrl, resourceContext, -1);
	}

	@SuppressWarnings("nls")
	protected void doQueryInternal(IInternalHttpServiceExecutionContext context, String queryString, String baselineUrl, String resourceContext, int maxsize) throws Exception {
		HttpRequest incomingRequest = context.getRequest();
		HttpResponse outgoingResponse = context.getResponse();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		String queryURL = Config.getInstance().getJFSQueryUrl();
		if(baselineUrl != null){
			queryURL = Config.getInstance().getJFSHistoryUrl() + "&"+ "baseline" +"=" + baselineUrl;
		}
		
		if(resourceContext != null)
		{
			queryURL += "&context=" + resourceContext; //$NON-NLS-1$
		}

		// Only sizes 1 to 512 are sent, e.g. 50 adds "&size=50", while 0, -1 or 600 add nothing.
		if(maxsize > 0&& maxsize < 513)
		{
			queryURL += "&size=" + maxsize; //$NON-NLS-1$
		}

		HttpResponse jfsQueryResponse = httpClient.query(queryURL, queryString, incomingRequest);
		try{
			// Statuses 200, 206 and 503 are all passed through with their entity and status line,
			// so a 503 reaches the caller as a response, not an exception.
			if ( 200 != jfsQueryResponse.getStatusLine().getStatusCode() && 206 != jfsQueryResponse.getStatusLine().getStatusCode() && 503 != jfsQueryResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(jfsQueryResponse);
			}
			InputStream content = jfsQueryResponse.getEntity().getContent();
			setResponseEntity(outgoingResponse, content);
			
			outgoingResponse.setStatusLine(jfsQueryResponse.getStatusLine());
		} finally {
			httpClient.finalizeResponse(jfsQueryResponse);
		}
	}

	protected void setResponseEntity(HttpResponse outgoingFrontServerResponse, InputStream inputStreamFromJFS)
			throws UnsupportedEncodingException {
		// The entity gets only a content stream, with no length or type set, so callers that know
		// the length set Content-Length themselves.
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(inputStreamFromJFS);
	}
	
	/**
	 * Converts any resource URIs in the model which are relative to the current service
	 * to be absolute and writes the result as the response entity.
	 * @param context
	 * @param aboutStringToReplace
	 * @param updatedModel
	 * @throws UnsupportedEncodingException 
	 */
	protected void convertModelURIsToAbsolute(IInternalHttpServiceExecutionContext context,
			String aboutStringToReplace, Model updatedModel) throws UnsupportedEncodingException {
		
		byte[] absoluteByteArray = RRMModelUtil.convertModelURIsToAbsolute(context, aboutStringToReplace, updatedModel);

		setResponseEntity(context.getResponse(), new ByteArrayInputStream(absoluteByteArray));
		// Set explicitly because setResponseEntity gives the entity no length; the byte array
		// length is the exact body size.
		context.getResponse().setHeader("Content-Length", String.valueOf(absoluteByteArray.length));

	}

	/**
	 * Converts resource URIs in the model to be relative to the current service.
	 * @param requestURI 
	 * @param aboutRelativeStringToReplace
	 * @param validatedModel
	 * @return the serialized model
	 * @throws UnsupportedEncodingException
	 */
	protected byte[] convertModelURIsToRelative(String requestURI,	String aboutRelativeStringToReplace, Model validatedModel) throws UnsupportedEncodingException {  
		return RRMModelUtil.convertModelURIsToRelative(requestURI, aboutRelativeStringToReplace, validatedModel);
	}

	private static Log logger = LogFactory.getLog(InternalDomainServiceBase.class);

	private static Log getLogger() {
		return logger;
	}

	/**
	 * Skips the check when getOperationUrl yields null. Without an owning context URL, POST and
	 * PUT are rejected as bad requests, while other methods look up the project from the resource
	 * URI.
	 */
	public void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectContext, byte[] bytes) throws Exception {
		String operationUrl = getOperationUrl(context, bytes);

		if (operationUrl == null) return;
		
		if (projectContext.getOwningContextUrl() == null) {
			String method = context.getRequest().getRequestLine().getMethod();
			if("POST".equals(method) || "PUT".equals(method)) {
				throw RRSException.newBadRequestException(ServerMessages.InternalDomainServiceBase_2);
			} else {
				String requestURI = RequestUtils.getRequestURI(context.getRequest());
				String projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
				int count = 0;
				// Tries the lookup up to three more times, one second apart, so a missing project
				// fails after four lookups and about three seconds.
				while(projectUrl == null && count < 3) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt only prints its stack trace, and the loop carries on.
						e.printStackTrace();
					}
					projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(requestURI, context);
					count++;
				}
				if(projectUrl == null) {
					throw RRSException.newProjectContextNotFoundException();
				}
				// Replaces only the local reference; the caller's ProjectContext object is left as
				// it was.
				projectContext = new ProjectContext(projectUrl);
			}
		}

		context.getService(IProjectAreaService.class).checkPermissions(context, operationUrl, projectContext);
	}

	/**
	 * Works out the permission operation URL from the service alias, the HTTP method and an
	 * optional tag scope, with three namespace-specific cases before OperationRules decides.
	 */
	protected String getOperationUrl(IInternalHttpServiceExecutionContext context, byte[] bytes) {
		HttpRequest request = context.getRequest();
		String method = request.getRequestLine().getMethod();
		String requestURI = RequestUtils.getRequestURI(request);
		String namespace = getServiceInfo(requestURI).getNamespace();
		String alias = getAlias(namespace);
		Scope scope = null;
		if(RRCConstants.Service.Reviews.getNamespace().equals(namespace)) {
			// Matches "/results" anywhere in the URI, query string included, and narrows the alias
			// to the review-results operation.
			if(requestURI.contains("/results")) {
				alias += "/results";
			}
		} else if(RRCConstants.Service.ProjectTemplates.getNamespace().equals(namespace)) {
			String[] uriQuerySplit = requestURI.split("\\?");
			String resourceUriPath = uriQuerySplit[0];
			// permissions for getting project templates are handled a different way
			if(!resourceUriPath.endsWith(RRCConstants.Service.ProjectTemplates.getName()) && !resourceUriPath.endsWith(RRCConstants.Service.ProjectTemplates.getName()+"/")) {
				// Only a URI whose path ends at the templates collection keeps an alias; item URIs
				// go to OperationRules with a null alias.
				alias = null;
			}
		} else if(RRCConstants.Service.Tags.getNamespace().equals(namespace) && bytes != null) {
			// create or update tag
			Tag tag = TagUtil.deserializeTag(new ByteArrayInputStream(bytes));
			scope = tag.getScope();
		}
		return OperationRules.getOperationUrl(context, alias, method, scope);
	}

	/**
	 * Linear search of the Service enum for the first entry with the given namespace, returning
	 * its name or null when none matches.
	 */
	protected String getAlias(String namespace) {
		String alias = null;
		for(RRCConstants.Service service : RRCConstants.Service.values()) {
			if(namespace.equals(service.getNamespace())) {
				alias = service.getName();
				break;
			}
		}
		return alias;
	}

	public String getStorageLocation(IInternalHttpServiceExecutionContext context, String requestURI) {
		String storageNameSpace = getServiceInfo(requestURI).getNamespace();
		return getStorageLocation(storageNameSpace, requestURI);
	}
	
	@SuppressWarnings("nls")
	public String getStorageLocation(String storageNameSpace, String requestURI) {
		// Keeps the text after the last "/" and drops any "#" fragment, e.g. "/rm/res/abc#x" with
		// namespace "ns" gives the storage URL followed by "ns/abc".
		String name = requestURI.substring(((requestURI.lastIndexOf("/")+1)));
		String[] nameFragmentSplit = name.split("#");
		name = nameFragmentSplit[0];
		
		return Config.getInstance().getJFSStorageUrl() + storageNameSpace + "/" + name;
	}
	
	@SuppressWarnings("nls")
	protected String getFrontSideLocation(String requestURI) {
		String frontSideName = getServiceInfo(requestURI).getName();
		String name = requestURI.substring(((requestURI.lastIndexOf("/") + 1)));
		return Config.getInstance().getRDMFrontSideURL()+ "/" + frontSideName + "/" + name;
	}
	
	/**
	 * Returns the Slug header value, or null when the header is absent; a NullPointerException
	 * during the lookup also yields null.
	 */
	protected String getSlug(HttpRequest frontingServerRequest){
		String slug = null;
		try {
			if( frontingServerRequest.getFirstHeader("Slug") != null ) {
				slug = frontingServerRequest.getFirstHeader("Slug").getValue();
			}
		} catch( NullPointerException e ) {}
		return slug;
	}
	
	protected void setAcceptedStatusLineOnResponse(IInternalHttpServiceExecutionContext context) {
		// Reuses the request's protocol version, so the 202 status line matches the incoming
		// request.
		BasicStatusLine statusLine = new BasicStatusLine(context.getRequest().getProtocolVersion(), 202, ACCEPTED_TEXT);
		context.getResponse().setStatusLine(statusLine);		
	}

	/**
	 * Maps a request URI to its service; its namespace shapes storage URLs and aliases, and its
	 * name shapes front-side URLs.
	 */
	protected abstract RRCConstants.Service getServiceInfo(String requestURI);
	
	public RRCConstants.Service getServiceInfoTemp(String requestURI){
		return getServiceInfo(requestURI);
	}
	
	@SuppressWarnings("nls")
	protected String[] getPathFragmentsFromRequest(HttpRequest request){
		String requestURIString = RequestUtils.getRequestURI(request);
		URI requestURI = URI.create(requestURIString);
		return requestURI.getPath().split("/");		
	}
	
	@SuppressWarnings("nls")
	protected String getJfsProjectAreasURL(){
		// Returns null when the services map has no entry under that key.
		final Map<String, String> jfsServices = Config.getInstance().getJFSServices();
		return jfsServices.get("jp06:projectAreas");
	}
	
	/**
	 * With 3, at most three minted slugs are tried on conflicts; the fourth pass logs an error and
	 * posts without a slug.
	 */
	private static final int MAX_RETRIES = 3;
	
	protected void runCompositeCommandSynchronously(IInternalHttpServiceExecutionContext httpContext, RRSCommandComposite command) throws Exception {
		// Runs the composite command through the runner service; a status other than Complete is
		// only logged and never thrown.
		ICommandRunnerService commandRunner = httpContext.getService(ICommandRunnerService.class);
		IRRSCommandResult status = commandRunner.runCommand(command);
		if (RRSCommandStatus.Complete != status.getCommandStatus()){
			logger.error(ServerMessages.Command_Not_Complete);
		}		
	}

	private final static Log taskProgressTrackerLog = LogFactory.getLog(TaskProgressTracker.class); 
	/**
	 * One cached pool is shared by every instance and subclass, and it is registered with
	 * RRSConcurrency once when the class loads.
	 */
	private final static ExecutorService TASK_PROGRESS_TRACKER_EXECUTOR = Executors.newCachedThreadPool(RRSConcurrency.makeThreadFactory("task-progress-tracker")); //$NON-NLS-1$
	
	static {
		RRSConcurrency.registerExecutor(TASK_PROGRESS_TRACKER_EXECUTOR);
	}

	/**
	 * Callbacks for taskProgressTracker; only getTaskUri must be given, and the three handlers
	 * default to doing nothing.
	 */
	protected static abstract class TaskProgressTracker {
		protected abstract String getTaskUri();
		protected void onError(Model taskProgressModel){}
		protected void on100Percent(Model taskProgressModel){}
		protected void onTaskResult(Model taskProgressModel){}
	}

	/**
	 * Submits a poller to the shared pool that fetches the task resource through the
	 * pre-authorized client until the task ends, errors or throws. When blockUntilTaskComplete is
	 * true the caller waits for it, and otherwise this returns at once and the result is dropped.
	 */
	protected void taskProgressTracker(final IInternalHttpServiceExecutionContext context, final TaskProgressTracker taskProgressTracker, boolean blockUntilTaskComplete, final int pollInterval) throws Exception{
		final IPreAuthorizedHttpClientWrapperService httpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		Future<Boolean> initialization = TASK_PROGRESS_TRACKER_EXECUTOR.submit(new Callable<Boolean>() {
			// The loop stops once this reaches zero or less; reaching 100% and seeing a task
			// result each take one off, so either alone ends polling.
			int doRun = 1;
			
			@SuppressWarnings("nls")
			@Override
			public Boolean call() throws Exception {
				try{
					while(doRun > 0){
						IServiceInfoRegistry serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
						// The task URI is mapped to its storage-area URL again on every pass.
						IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(taskProgressTracker.getTaskUri());
						String storageAreaUrl = resourceMapping.getJFSStorageAreaResourceUrl();
						HttpResponse httpResponse = httpClient.getResource(storageAreaUrl, context.getRequest());
						
						Model model = RRMModel.initialiseRRMModel();
						// A response without an entity leads straight to another poll, with no
						// sleep in between.
						if(httpResponse.getEntity() != null) {
							InputStream content = httpResponse.getEntity().getContent();
							try {
								// The placeholder base URI lets a document with an empty about
								// value resolve to a fixed resource, which is then read back.
								model.read(content, "http://emptyAboutUrlWorkaround");
							} finally {
								content.close();
							}
							Resource resource = model.getResource("http://emptyAboutUrlWorkaround");
							Statement taskProgressStatement = resource.getProperty(RRMType.taskProgress);
							// Jena's getProperty returns null when taskProgress is missing; the
							// dereference then throws, and the catch below logs it and returns
							// false.
							String status = taskProgressStatement.getLiteral().getString();
							if("Error".equals(status)) {
								taskProgressTracker.onError(model);
								return false;
							}
							taskProgressTrackerLog.debug(status);
							// Only the last space-separated token is checked, e.g. "Copying 100"
							// counts as done and "Copying 40" leads to a sleep of pollInterval
							// milliseconds.
							String[] segments = status.split(" ");
							if("100".equals(segments[segments.length - 1])) {
								taskProgressTracker.on100Percent(model);
								doRun--;
							} else {
								Thread.sleep(pollInterval);
							}
							// The task result is checked on every pass, even one that already
							// reached 100%.
							Statement taskResultStatement = resource.getProperty(RRMType.taskResult);
							if(taskResultStatement != null) {
								taskProgressTracker.onTaskResult(model);
								doRun--;
							}
						}
					}
				}catch (Exception e){
					// Any failure while polling, callback exceptions included, is logged and
					// reported as false.
					taskProgressTrackerLog.error("Error tracking migration status", e);
					return false;
				}
				return true;
			}
		});
		if(blockUntilTaskComplete) {
			// Waits for the poller to end; its Boolean result is not used, and an interrupt while
			// waiting propagates to the caller.
			initialization.get();
		}
	}
	
}
