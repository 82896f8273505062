/*
 * Implements IJFSServices by forwarding create, read, update, delete, head and query calls to a
 * JFS server through HTTP client wrapper services taken from the execution context, passing the
 * incoming request along on each call. Each operation checks its own accepted status codes; on any
 * other code it releases the JFS response through finalizeResponse and throws
 * UnexpectedResponseException. Delete and query copy the JFS status, and headers or body, onto the
 * context response, which runQueryParseResults then reads back. Change sets are created by a POST
 * to the server's changes collection, targeted by adding a change parameter to storage URLs, and
 * closed by posting a command and then fetching the report that getChangeStatus parses. The
 * request URI and request body are cached per instance.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.JFSChangeAPI;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.changeapi.ChangeSet;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.xml.sax.SAXException;

/**
 * Wraps calls on the JFS server
 *
 */

public class JFSServices implements IJFSServices {
	/**
	 * Client used for nearly every JFS call; it is resolved once from the context in the
	 * constructor.
	 */
	protected IHttpClientWrapperService httpClient;
	/**
	 * Pre-authorized client, used only by createResourcePreAuth.
	 */
	protected IHttpClientWrapperService preAuthHttpClient;
	protected IInternalDomainService domainService;
	protected IInternalHttpServiceExecutionContext context;
	/**
	 * Cached by getRequestURI. deleteResource reads this field directly rather than through the
	 * getter, so it sees whatever has been cached so far, possibly null.
	 */
	private String requestURI;
	/**
	 * Request body cached by getRequestContentBytes or replaced through setRequestContentBytes;
	 * once set, the request entity is not read again.
	 */
	private byte[] contentBytes;


	/**
	 * deleteResource and runQuery look up IHttpClientWrapperService from the context again instead
	 * of using the field set here.
	 */
	public JFSServices (IInternalDomainService domainService, IInternalHttpServiceExecutionContext context) {
		this.context = context;
		this.domainService = domainService;
		this.httpClient = context.getService(IHttpClientWrapperService.class);
		this.preAuthHttpClient = context.getService(IPreAuthorizedHttpClientWrapperService.class);
	}

	public HttpRequest getRequest() {
		return this.context.getRequest();
	}

	/**
	 * Posts to the storage area URL, rewritten by makeUrlForChangeSet unless NO_CHANGE_SET is
	 * given. Only 201 counts as success; any other code releases the response and throws, while on
	 * success the caller gets the response unreleased.
	 */
	@Override
	public HttpResponse createResource(ChangeSet changeSet, IRRSResourceMapping storageAreaMapping, String name, String contentType,
			byte[] content) throws Exception {
		String postUrl = makeUrlForChangeSet(changeSet, storageAreaMapping.getJFSStorageAreaResourceUrl());
		HttpResponse jfsStorageResponse = httpClient.postResource(postUrl, content, content.length, contentType,
				name, this.context.getRequest());
		if (201 != jfsStorageResponse.getStatusLine().getStatusCode()) {
			finalizeResponse(jfsStorageResponse);
			throw new UnexpectedResponseException(jfsStorageResponse);
		}
		return jfsStorageResponse;
	}

	/**
	 * Same flow and 201 rule as the change-set createResource, but the POST goes through the
	 * pre-authorized client.
	 */
	public HttpResponse createResourcePreAuth(ChangeSet changeSet, IRRSResourceMapping storageAreaMapping, String name, String contentType,
			byte[] content) throws Exception {
		HttpResponse jfsStorageResponse = null;
		String postUrl = makeUrlForChangeSet(changeSet, storageAreaMapping.getJFSStorageAreaResourceUrl());
		jfsStorageResponse = preAuthHttpClient.postResource(postUrl, content, content.length, contentType,
				name, this.context.getRequest());
		if (201 != jfsStorageResponse.getStatusLine().getStatusCode()) {
			finalizeResponse(jfsStorageResponse);
			throw new UnexpectedResponseException(jfsStorageResponse);
		}
		return jfsStorageResponse;
	}

	/**
	 * Posts straight to the storage area URL with no change-set rewriting; 201 is the only
	 * accepted status.
	 */
	@Override
	public HttpResponse createResource(IRRSResourceMapping storageAreaMapping, String name, String contentType,
			byte[] content) throws Exception {
		HttpResponse jfsStorageResponse = httpClient.postResource(storageAreaMapping.getJFSStorageAreaResourceUrl(), content, content.length, contentType,
				name, this.context.getRequest());
		if (201 != jfsStorageResponse.getStatusLine().getStatusCode()) {
			finalizeResponse(jfsStorageResponse);
			throw new UnexpectedResponseException(jfsStorageResponse);
		}
		return jfsStorageResponse;
	}

	/**
	 * A non-null eTag selects the putResource overload that sends it as a precondition; otherwise
	 * the plain overload is used. Only 200 is accepted, and the exception message carries the
	 * status line.
	 */
	@Override
	public HttpResponse updateResource(IRRSResourceMapping resourceMapping, String eTag, String contentType,
			byte[] content) throws Exception {
		HttpResponse jfsStorageResponse = null;
		if (eTag != null) {
			jfsStorageResponse = httpClient.putResource(resourceMapping.getJFSStorageAreaResourceUrl(), content, content.length,
					contentType, eTag, this.context.getRequest());
		} else {
			jfsStorageResponse = httpClient.putResource(resourceMapping.getJFSStorageAreaResourceUrl(), content, content.length,
					contentType, this.context.getRequest());

		}
		if (200 != jfsStorageResponse.getStatusLine().getStatusCode()) {
			finalizeResponse(jfsStorageResponse);
			throw new UnexpectedResponseException(jfsStorageResponse.getStatusLine().toString(), jfsStorageResponse);
		}
		return jfsStorageResponse;
	}


	/**
	 * The request's If-Match value is forwarded as the delete's eTag; without one, '*' is passed
	 * instead.
	 */
	@Override
	public HttpResponse deleteResource(IRRSResourceMapping resourceMapping, boolean failIfDoesNotExist) throws Exception{

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		Header ifMatchHeader = context.getRequest().getFirstHeader("If-Match");
		HttpResponse jfsResponse = null;
		String location = resourceMapping.getJFSStorageAreaResourceUrl();
		if (ifMatchHeader != null) {
			String eTag = ifMatchHeader.getValue();
			jfsResponse = httpClient.deleteResource(location, eTag, context.getRequest());

		} else {
			jfsResponse = httpClient.deleteResource(location, "*", context.getRequest());
		}

		int code = jfsResponse.getStatusLine().getStatusCode();
		// 200, 404 and 410 always pass. Any other code throws only when failIfDoesNotExist is
		// false, so true lets every status through: a 412 with false releases the response and
		// throws, while a 412 with true is copied onto the context response.
		boolean notFound = (code == HttpStatus.SC_NOT_FOUND || code == HttpStatus.SC_GONE);
		if (code != HttpStatus.SC_OK && !notFound && !failIfDoesNotExist) {
			finalizeResponse(jfsResponse);
			throw new UnexpectedResponseException(jfsResponse);
		}

		// Set response headers from the RRM/JFS delete response
		HttpClientUtil.setResponseHeaders(context.getResponse(), jfsResponse, requestURI);
		// The JFS status line, such as a 404, reaches the client even when nothing was thrown; the
		// JFS response itself is returned to the caller unreleased.
		context.getResponse().setStatusLine(jfsResponse.getStatusLine());
		return jfsResponse;
	}

	/**
	 * Returns the raw response without checking its status; the caller is responsible for
	 * releasing it.
	 */
	@Override
	public HttpResponse getResource(IRRSResourceMapping resourceMapping) throws Exception{
		return this.httpClient.getResource(resourceMapping.getJFSStorageAreaResourceUrl(), context.getRequest());
	}

	@Override
	public HttpResponse getJFSRequest(String jfsRequestUri) throws Exception{
		return this.httpClient.getResource(jfsRequestUri, context.getRequest());
	}

	/**
	 * Resolves the URL to a mapping through the service registry, then fetches the mapping's
	 * storage URL, which can differ from the URL passed in.
	 */
	@Override
	public HttpResponse getResource(String resourceUrl) throws Exception{
		IServiceInfoRegistry serviceRegistry = getContext().getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceRegistry.getResourceMapping(resourceUrl);
		return getResource(resourceMapping);
	}

	/**
	 * The status is checked against expectedStatusCodes before any parsing, and the body is read
	 * only for a 200. An accepted 404 therefore yields an empty model, not null. The response is
	 * released in the finally block whether or not the check or the parse throws.
	 */
	@Override
	public Model getResourceAsModel(String resourceUrl, int[] expectedStatusCodes) throws Exception {
		HttpResponse response = getResource(resourceUrl);
		Model responseContentModel = null;

		try {
			//This will throw an exception if an unexpected response
			checkResponseCode(expectedStatusCodes, response);
			responseContentModel = RRS30.createModel();
			if (response.getEntity() != null && 200 == response.getStatusLine().getStatusCode()) {
				InputStream contentStream = response.getEntity().getContent();
				// resourceUrl serves as the base URI for resolving relative references in the
				// content.
				responseContentModel.read(contentStream, resourceUrl);
			}
		} finally {
			finalizeResponse(response);

		}
		return responseContentModel;
	}

	@Override
	public HttpResponse headResource(IRRSResourceMapping resourceMapping) throws Exception{
		return httpClient.headResource(resourceMapping.getJFSStorageAreaResourceUrl(), context.getRequest());
	}

	/**
	 * Only 200 means the resource exists; 404 and 410 return false, and any other code throws
	 * without releasing the response.
	 */
	@Override
	public boolean resourceExists(HttpResponse headResponse) throws Exception {
		int code = headResponse.getStatusLine().getStatusCode();
		boolean found = (code == HttpStatus.SC_OK);
		boolean notFound = (code == HttpStatus.SC_NOT_FOUND);
		boolean gone = (code == HttpStatus.SC_GONE);
		if (!found && !notFound && !gone){
			throw new UnexpectedResponseException(headResponse);
		}
		return found;
	}

	/**
	 * Relies on runQuery having copied the JFS status and body onto the context response. Results
	 * are parsed only for 200 or 206, so a passed-through 503 returns null.
	 */
	@Override
	public QueryResults runQueryParseResults(String query, boolean setContext)
			throws Exception {
		runQuery(query, setContext);
		QueryResults results = null;
		IInternalHttpServiceExecutionContext context = getContext();

		//Get the response
		HttpResponse response = context.getResponse();
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK || statusCode ==  HttpStatus.SC_PARTIAL_CONTENT) {
			InputStream contentStream = response.getEntity().getContent();
			QueryResultsParser qrp = new QueryResultsParser(contentStream);
			results = qrp.getQueryResults();
		}
		return results;
	}

	@Override
	public void runQuery(String query, boolean setContext) throws Exception {
		runQuery(query, getBaseline(), setContext);
	}
	
	@Override
	public void runQuery(String query, String baselineUrl, boolean setContext) throws Exception {

		IInternalHttpServiceExecutionContext context = getContext();

		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		IConfig config = getContext().getService(IConfig.class);
		// ARQ syntax and a size of 1000000 are appended with '&', after whatever parameters
		// getJFSQueryUrl already returns.
		String queryURL = config.getJFSQueryUrl(context, baselineUrl) + "&syntax=ARQ&size=1000000";
		if (setContext) {
			String project = context.getJfsOwningContext();
			// The owning context is added only when it is non-null and non-empty, and it is
			// appended as-is: project 'p1' gives '...&size=1000000&context=p1'.
			if (project != null && !project.equals("")) {
				queryURL += "&context=" + project;
			}
		}
		
		HttpResponse jfsQueryResponse = httpClient.query(queryURL, query, getContext().getRequest());

		try {
			// 200, 206 and 503 are accepted, so a 503 status and body are passed on to the context
			// response instead of being thrown. If the throw fires, the finally block still
			// releases the JFS response.
			if (HttpStatus.SC_OK != jfsQueryResponse.getStatusLine().getStatusCode() &&
			    HttpStatus.SC_PARTIAL_CONTENT != jfsQueryResponse.getStatusLine().getStatusCode() && 
			    503 != jfsQueryResponse.getStatusLine().getStatusCode()) {

				throw new UnexpectedResponseException (jfsQueryResponse);
			}
			// Set the jfs response content on the RRS response
			if (jfsQueryResponse.getEntity() != null) {
				InputStream content = jfsQueryResponse.getEntity().getContent();
				byte[] contentBytes = StreamUtil.toBytes(content);
				BasicHttpEntity outEntity = new BasicHttpEntity();
				// The JFS content is copied into memory before the JFS response is released, so the
				// context response carries its own copy of the bytes.
				getContext().getResponse().setEntity(outEntity);
				outEntity.setContent(new ByteArrayInputStream(contentBytes));
				// The whole Content-Type header is copied, parameters included.
				outEntity.setContentType(jfsQueryResponse.getFirstHeader("Content-Type"));
			}

			// The status line is copied even when JFS returned no entity.
			getContext().getResponse().setStatusLine(jfsQueryResponse.getStatusLine());
		} finally {
			finalizeResponse(jfsQueryResponse);
		}
	}

	/**
	 * Parses the query string of the full request URI; returns null when there are no parameters
	 * or no baseline key.
	 */
	private String getBaseline() {
		String baselineUrl = null;
		Map<String, String> params = RequestUtils.buildQueryParamsMap(RequestUtils.getRequestURI(getContext().getRequest()));

		if(params != null) {
			baselineUrl = params.get("baseline");
		}

		return baselineUrl;
	}

	@Override
	public String getRequestContentType() {
		Header contentTypeHeader = context.getRequest().getFirstHeader("Content-Type");
		return getContentType(contentTypeHeader);
	}

	@Override
	public String getContentType(HttpResponse response) {
		Header contentTypeHeader = response.getFirstHeader("Content-Type");
		return getContentType(contentTypeHeader);
	}

	/**
	 * Keeps only the text before the first ';', so 'application/rdf+xml; charset=UTF-8' yields
	 * 'application/rdf+xml'. Surrounding whitespace is kept, and a missing header yields null.
	 */
	private String getContentType(Header contentTypeHeader) {
		if (contentTypeHeader != null) {
			String contentType = contentTypeHeader.getValue();
			String[] contentTypeFields = contentType.split(";");
			return contentTypeFields[0];
		}

		return null;
	}

	@Override
	public String getRequestIfMatch() {
		String eTag = null;
		Header ifMatchHeader = context.getRequest().getFirstHeader("If-Match");
		if (ifMatchHeader != null) {
			eTag = ifMatchHeader.getValue();
		}
		return eTag;
	}


	@Override
	public IInternalHttpServiceExecutionContext getContext() {
		return this.context;
	}


	@Override
	public IInternalDomainService getDomainService() {
		return this.domainService;
	}


	/**
	 * Computed once and cached: the query string is cut off and a trailing slash ensured, so
	 * '/rm/resources?x=1' becomes '/rm/resources/'. Later calls return the cached value.
	 */
	@Override
	public String getRequestURI() {
		if (this.requestURI == null) {
			this.requestURI = RequestUtils.getRequestURI(context.getRequest());
			if (this.requestURI.indexOf("?") > -1) {
				this.requestURI = this.requestURI.substring(0, this.requestURI.indexOf("?"));
			}

			if (!this.requestURI.endsWith("/")) {
				this.requestURI += "/";
			}
		}

		return this.requestURI;
	}


	/**
	 * Precondition: the context request is a BasicHttpEntityEnclosingRequest with an entity. Its
	 * stream is consumed on the first call, so later calls depend on the cache.
	 */
	@Override
	public byte[] getRequestContentBytes() throws IOException {
		if (contentBytes == null) {
			InputStream content =
				((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();

			contentBytes = StreamUtil.toBytes(content);
		}
		return contentBytes;
	}


	/**
	 * Replaces the cached body; later getRequestContentBytes calls return it without touching the
	 * request.
	 */
	@Override
	public void setRequestContentBytes(byte[] content) throws IOException {
		contentBytes = content;
	}

	/**
	 * An empty change set is created from zero bytes sent as text/plain.
	 */
	@Override
	public ChangeSet createChangeSet() throws Exception {
		return createChangeSet(new byte[0], HttpContentTypes.TextPlain.getMimeType());
	}
	
	/**
	 * Content-Type and Content-Length custom headers are added only for a non-empty body, but
	 * contents must still be non-null because its length is read for the post. No status is
	 * checked: the ChangeSet is built from the first Location header, and the response is released
	 * either way.
	 */
	@Override
	public ChangeSet createChangeSet(byte[] contents, String contentType) throws Exception {
		Map<String, String> customHeaders = new HashMap<String, String>();
		if (contents != null && contents.length > 0) {
			customHeaders.put("Content-Type", contentType);
			customHeaders.put("Content-Length", Integer.toString(contents.length));
		}
		IConfig configService = this.context.getService(IConfig.class);
		String changeSetUrl = configService.getJFSServerURL() +  "/" + "changes";
		HttpRequest request = this.context.getRequest();
		HttpResponse httpResponse = httpClient.postResource(changeSetUrl, contents, contents.length, contentType, null, request, customHeaders);
		try {
			String location = httpResponse.getHeaders("Location")[0].getValue();
			return new ChangeSet(location);
		} finally {
			finalizeResponse(httpResponse);
		}
	}
	
	@Override
	public String rollbackChangeSet(ChangeSet changeSet) throws Exception {
		return changeSetCommand(changeSet, ChangeSet.Command.ROLLBACK);
	}

	@Override
	public String commitChangeSet(ChangeSet changeSet) throws Exception {
		return changeSetCommand(changeSet, ChangeSet.Command.COMMIT);
	}
	
	/**
	 * Posts the command literal to the change set's own URL with NO_CHANGE_SET, so no change
	 * parameter is added, then GETs the same URL and returns its body, decoded with the platform
	 * charset, as the report for getChangeStatus. Neither status is checked, and both responses
	 * are released in finally.
	 */
	private String changeSetCommand(ChangeSet changeSet, ChangeSet.Command changeSetCommand) throws Exception {
		HttpResponse postResponse = doPost(ChangeSet.NO_CHANGE_SET, changeSetCommand.getLiteralAsBytes(), changeSet.getUrl(), HttpContentTypes.TextPlain.getMimeType());
		HttpResponse getResponse = null;
		String report;
		try {
			getResponse = doGet(this.context, changeSet.getUrl());
			InputStream content = getResponse.getEntity().getContent();
			byte[] bytes = StreamUtil.toBytes(content);
			report = new String(bytes);
		} finally {
			finalizeResponse(postResponse);
			finalizeResponse(getResponse);
		}
		return report;
	}

	/**
	 * Same eTag branching and 200-only rule as the plain updateResource, except that the PUT
	 * target is rewritten by makeUrlForChangeSet.
	 */
	@Override
	public HttpResponse updateResource(ChangeSet changeSet, IRRSResourceMapping resourceMapping, String eTag, String contentType,
			byte[] content) throws Exception {
		HttpResponse jfsStorageResponse = null;
		if (eTag != null) {
			String updateUrl = makeUrlForChangeSet(changeSet, resourceMapping.getJFSStorageAreaResourceUrl());
			jfsStorageResponse = httpClient.putResource(updateUrl, content, content.length,
					contentType, eTag, this.context.getRequest());
		} else {
			String updateUrl = makeUrlForChangeSet(changeSet, resourceMapping.getJFSStorageAreaResourceUrl());
			jfsStorageResponse = httpClient.putResource(updateUrl, content, content.length,
					contentType, this.context.getRequest());
			
		}
		if (200 != jfsStorageResponse.getStatusLine().getStatusCode()) {
			finalizeResponse(jfsStorageResponse);
			throw new UnexpectedResponseException(jfsStorageResponse.getStatusLine().toString(), jfsStorageResponse);
		}
		return jfsStorageResponse;
	}
	
	/**
	 * Overridable hook for the GET in changeSetCommand.
	 */
	protected HttpResponse doGet(IInternalHttpServiceExecutionContext context, String url) throws Exception {
		HttpRequest request = context.getRequest();
		return httpClient.getResource(url, request);
	}
	
	/**
	 * Overridable hook for the POST in changeSetCommand; the changeSet argument is not used here.
	 */
	protected HttpResponse doPost(ChangeSet changeSet, byte[] bytes, String url, String contentType) throws Exception {
		HttpRequest request = this.context.getRequest();
		return httpClient.postResource(url, bytes, bytes.length, contentType, null, request);
	}
	
	@Override
	public final String makeUrlForChangeSet(ChangeSet changeSet, String storageUrl) {
		IConfig configService = this.context.getService(IConfig.class);
		String baseQueryUrl = configService.getJFSBaseQueryUrl();
		return (changeSet == ChangeSet.NO_CHANGE_SET) ?
				storageUrl
			:
				storageUrl.replace(baseQueryUrl, "") + "?change=" + changeSet.getUrl();
	}

	/**
	 * Linear search of the allowed codes; an empty array makes every status unexpected.
	 */
	private void checkResponseCode(int[] expectedStatusCodes,HttpResponse response) throws UnexpectedResponseException {
		int responseCode = response.getStatusLine().getStatusCode();
		boolean isExpectedResponse = false;
		for(int i=0; i < expectedStatusCodes.length; i++){
			if (responseCode == expectedStatusCodes[i]){
				isExpectedResponse = true;
				break;
			}
		}
		if (!isExpectedResponse){
			throw new UnexpectedResponseException(response);
		}
	}



	/**
	 * Exceptions from the wrapper are printed and swallowed, so a cleanup failure inside a finally
	 * block does not replace an exception that is already propagating.
	 */
	public void finalizeResponse (HttpResponse jfsResponse) {
		try {
			this.httpClient.finalizeResponse(jfsResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Parses the report into a model and returns the status literal of the first resource that has
	 * a status property, or null if none does. When several resources qualify, the model's
	 * iteration order decides which one is used.
	 */
	@Override
	public String getChangeStatus(String changeSetReport) throws SAXException {
		Model rrmModel = JFSChangeAPI.makeChangeApiModel(changeSetReport);
		ResIterator resIterator = rrmModel.listResourcesWithProperty(JFSChangeAPI.status);
		if (resIterator.hasNext()) {
			Resource changeResource = resIterator.next();
			Statement statusStatement = changeResource.getProperty(JFSChangeAPI.status);
			return statusStatement.getLiteral().getString();
		}
		return null;
	}
}
