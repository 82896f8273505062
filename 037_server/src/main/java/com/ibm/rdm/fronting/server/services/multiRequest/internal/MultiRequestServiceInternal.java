/*
 * Handles a POST whose XML body lists HTTP sub-requests, runs them, and answers with one RDF/XML
 * manifest of their results. doPostInternal parses the body into MultiRequestInfo objects, passes
 * them to getMultiResponses, and serialises the outcome with buildMultiResponseManifest.
 * Sub-requests for the configured JFS server are packed into a single multipart request. All
 * others go one by one to this server's front side or to a configured friend. Both kinds run as
 * Callables through ParallelExcecutionUtil, and the JFS batch writes its results into
 * MultiResponseInfo objects created before execution. GET, HEAD, PUT and DELETE on this service
 * itself only get status 405.
 */
package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.ParallelExcecutionUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiResponseInfo;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.http.client.IHttpClientService;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.IResponsePartDescriptor;
import com.ibm.team.jfs.app.http.entity.multipart.MultiResponseEntityParser;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class MultiRequestServiceInternal extends InternalDomainServiceBase {

	/**
	 * Default set of sub-request methods, compared against the HttpMethod name of each
	 * sub-request; it is a fixed-size list, so it cannot be extended at run time.
	 */
	private static final List<String> allowedMethods = Arrays.asList("HEAD", "GET", "POST", "PUT");
	

	private static final Log logger = LogFactory.getLog(MultiRequestServiceInternal.class.getName());

	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		// The request URI is ignored; every URI maps to the same service entry.
		return RRCConstants.Service.MultiRequest;
	}

	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		// An empty list here still yields a valid manifest with only the XML declaration and the
		// RDF root element.
		List<MultiRequestInfo> multRequests = getMultiRequests(context);
		Collection<MultiResponseInfo> multiResponses = getMultiResponses(context, multRequests);

		StringBuilder responseManifestBuilder = buildMultiResponseManifest(multiResponses);

		// StringEntity stores the UTF-8 bytes, so the Content-Length below counts bytes, not
		// characters; a manifest containing "é" is one byte longer than its character count.
		StringEntity entity = new StringEntity(responseManifestBuilder.toString(), CharSet.Utf8.toString());
		context.getResponse().setHeader("Content-Length", String.valueOf(entity.getContentLength()));
		context.getResponse().setHeader("Content-Type",HttpContentTypes.RdfXml.getMimeType());
		context.getResponse().setEntity(entity);

	}

	/**
	 * Builds the XML declaration, an RDF root element declaring the Rdf and RRMMultiRequest
	 * namespaces, then each response's own RDF/XML on its own line, then the closing tag; two
	 * responses give the header, two fragment lines and the footer.
	 */
	public static StringBuilder buildMultiResponseManifest(Collection<MultiResponseInfo> multiResponses) throws UnsupportedEncodingException {
		StringBuilder responseManifestBuilder = new StringBuilder();
		responseManifestBuilder.append("<?xml version=\"1.0\"?>\n").append(new StringBuilder("<").append(XmlNamespaces.Rdf.getPrefix())
				.append(":RDF\n").toString()).append(
						new StringBuilder("xmlns:").append(XmlNamespaces.Rdf.getPrefix()).append("=\"").append(XmlNamespaces.Rdf.getURL()).append("\"\n").toString())
						.append(new StringBuilder("xmlns:").append(XmlNamespaces.RRMMultiRequest.getPrefix()).append("=\"").append(XmlNamespaces.RRMMultiRequest.getURL())
								.append("\">\n\n").toString());

		for (MultiResponseInfo responseInfo : multiResponses) {
			String responseInfoRdf = responseInfo.toRdfXml();
			responseManifestBuilder.append(responseInfoRdf).append("\n");
		}

		responseManifestBuilder.append(new StringBuilder("\n</").append(XmlNamespaces.Rdf.getPrefix()).append(":RDF>\n").toString());
		return responseManifestBuilder;
	}


	protected Collection<MultiResponseInfo> getMultiResponses(IInternalHttpServiceExecutionContext context, List<MultiRequestInfo> multRequests) throws Exception {
		return getMultiResponses(context, multRequests, allowedMethods);
	}
	
	/**
	 * A caller can pass a narrower allowedMethods list than the default to reject more methods.
	 * All sub-requests are validated while the Callables are being built, so a bad method or
	 * location fails the whole call before any sub-request is sent.
	 */
	protected Collection<MultiResponseInfo> getMultiResponses(IInternalHttpServiceExecutionContext context, List<MultiRequestInfo> multRequests, List<String> allowedMethods) throws Exception {
		ArrayList<MultiResponseInfo> bulkResponses = new ArrayList<MultiResponseInfo>();
		List<HttpRequestPart> multiJFSRequests = new ArrayList<HttpRequestPart>();
		List<Callable<MultiResponseInfo>> parallelRequests = new ArrayList<Callable<MultiResponseInfo>>();
		IHttpClientService httpService = context.getService(IHttpClientService.class);
		final HttpRequest incomingFrontServerRequest = context.getRequest();

		HttpUriRequest multiRequest;
		for (MultiRequestInfo requestInfo : multRequests) {
			// The method string is mapped through HttpMethod.valueOf, and its name must appear in
			// allowedMethods; otherwise the whole multi-request fails with a bad-request error.
			if(!allowedMethods.contains(HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()).toString())){	//just making sure
				String msg = NLS.bind(CommonMessages.MultiRequestInvalidMethod, requestInfo.getMethod());
				throw RRSException.newBadRequestException(msg);
			}
			
			if (HttpConstants.HttpMethod.GET == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				multiRequest = new HttpGet(requestInfo.getLocation());
			} else if (HttpConstants.HttpMethod.HEAD == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				multiRequest = new HttpHead(requestInfo.getLocation());
			} else if (HttpConstants.HttpMethod.PUT == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				multiRequest = new HttpPut(requestInfo.getLocation());
			} else if (HttpConstants.HttpMethod.POST == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				multiRequest = new HttpPost(requestInfo.getLocation());
			} else {
				String msg = NLS.bind(CommonMessages.MultiRequestInvalidMethod, requestInfo.getMethod());
				throw RRSException.newBadRequestException(msg);
			}
			// Each sub-request starts with a copy of the caller's headers, so credentials and
			// similar headers reach the target as well.
			multiRequest.setHeaders(incomingFrontServerRequest.getAllHeaders());
			multiRequest.setHeader("Request-URI", requestInfo.getLocation());
			
			//Remove Content-Length header that was set on context.getRequest() as it no longer reflects what we might be sending.
			multiRequest.removeHeaders("Content-Length");
			// The caller's Accept-Encoding is not forwarded, but a sub-request can set it again
			// through its own headers, which are added below.
			multiRequest.removeHeaders("Accept-Encoding");
			multiRequest.setParams(incomingFrontServerRequest.getParams());

			// Per-request headers replace copied ones of the same name rather than adding a second
			// value.
			for (String headerName : requestInfo.getHeaders().keySet()) {
				String headerValue = requestInfo.getHeaders().get(headerName);
				multiRequest.removeHeaders(headerName); //In the case where we actually cloned the incomingFrontServerRequest, this is necessary to prevent a header from having multiple values.
				multiRequest.addHeader(headerName, headerValue);
			}

			// A malformed location throws URISyntaxException here and aborts the whole call; a
			// missing port gives -1, which HttpHost treats as the scheme's default port.
			URI uri = new URI(requestInfo.getLocation());
			final HttpHost target = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

			// The check is a plain string prefix match against the configured JFS server URL.
			if (requestInfo.getLocation().startsWith(Config.getInstance().getJFSServerURL())) {
				if(HttpConstants.HttpMethod.GET != HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()) && 
						HttpConstants.HttpMethod.HEAD != HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()) && 
						HttpConstants.HttpMethod.PUT != HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()) &&
						HttpConstants.HttpMethod.POST != HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())){
					String msg = NLS.bind(CommonMessages.MultiRequestInvalidMethod, requestInfo.getMethod());
					throw RRSException.newBadRequestException(msg);
				}
				// batched into a single multipart request to JFS
				HttpRequestPartBody body = new HttpRequestPartBody((HttpRequest) multiRequest);
				HttpRequestPart bp = new HttpRequestPart(body);
				multiJFSRequests.add(bp);
				// The part's content ID is the only link between this placeholder and the part of
				// the JFS multipart reply that later fills it.
				MultiResponseInfo responseInfo = new MultiResponseInfo(requestInfo, bp.getContentID());
				bulkResponses.add(responseInfo);
			} else {//delegate to this server's front side or to a friend, with the caller's headers
				FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
				// Non-JFS locations must begin with this server's front-side URL or match a friend
				// for the OAuth domain; with no friends configuration, only front-side locations
				// pass.
				if (!requestInfo.getLocation().startsWith(Config.getInstance().getRDMFrontSideURL()) && (friendsConfig == null || friendsConfig.getFriendMatchForOauthDomain(requestInfo.getLocation()) == null)) {
					String msg = NLS.bind(CommonMessages.MultiRequestInvalidLocation, requestInfo.getLocation());
					throw RRSException.newBadRequestException(msg);
				}
				if (HttpConstants.HttpMethod.PUT == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()) || HttpConstants.HttpMethod.POST == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
					// PUT and POST bodies are sent as UTF-8 text with the content type given in
					// the sub-request.
					StringEntity putContent = new StringEntity(requestInfo.getContent(), CharSet.Utf8.toString());
					putContent.setContentType(requestInfo.getContentType());
					((HttpEntityEnclosingRequestBase) multiRequest).setEntity(putContent);
				}
				
				
				// multiRequest is reassigned on every iteration, so the anonymous Callable needs
				// this final copy to capture the request built in this pass.
				final HttpUriRequest uriRequest = multiRequest;
				parallelRequests.add(new Callable<MultiResponseInfo>() {

					@Override
					public MultiResponseInfo call() throws Exception {
						HttpResponse response = null;
						try {
							// The response is turned into a MultiResponseInfo before the finally
							// block finalizes it, so its content is read while still available.
							response = httpService.send(target, uriRequest);
							return new MultiResponseInfo(response, requestInfo);
						} finally {
							if (response != null) {
								httpService.finalizeResponse(response);
							}
						}

					}
				});
				
			}
		}
		
		// All JFS parts go into one Callable, so they travel in a single multipart POST however
		// many there are.
		if (!multiJFSRequests.isEmpty()) {
			parallelRequests.add(new Callable<MultiResponseInfo>() {

				@Override
				public MultiResponseInfo call() throws Exception {
					IHttpClientWrapperService httpClientService = context.getService(IHttpClientWrapperService.class);
					HttpResponse jfsResponse = null;
					try {
						HashMap<String, String> parameters = new HashMap<String, String>();
						// The parameter map stays empty; only the incoming request and the
						// collected parts shape the batched call.
						jfsResponse = httpClientService.postMultiRequest(incomingFrontServerRequest, multiJFSRequests, parameters);
						MultiResponseEntityParser mre = new MultiResponseEntityParser(jfsResponse);
						while (mre.hasNext()) {
							IResponsePartDescriptor rp = mre.next();
							HttpResponse res = rp.getResponse(); 
							// set the response
							for (MultiResponseInfo info : bulkResponses) {
								// Parts are matched to placeholders by content ID. A reply part
								// with no matching placeholder is dropped, and a placeholder with
								// no reply part never gets setResponse called.
								if (info.getId() != null && info.getId().equals(rp.getContentID())) {
									info.setResponse(res);
									break;
								}
							}
						}
					} finally {
						if (jfsResponse != null) {
							httpClientService.finalizeResponse(jfsResponse);
						}
					}
					// The batch Callable returns null because its results travel in bulkResponses;
					// the null is removed from the results below.
					return null;
				}
			});
		}
		
		// This only logs; the number of parallel sub-requests is not capped.
		if (parallelRequests.size() > 50) {
			logger.debug("Multi-request exceeds 50 simultaneous requests");
		}
		Collection<Future<MultiResponseInfo>> invokeAll = ParallelExcecutionUtil.submitAll(parallelRequests);
		Collection<MultiResponseInfo> results = ParallelExcecutionUtil.getUninterruptibly(invokeAll);
		Iterator<MultiResponseInfo> iterator = results.iterator();
		while (iterator.hasNext()) {
			MultiResponseInfo multiResponseInfo = iterator.next();
			if (multiResponseInfo == null)
				iterator.remove();
		}

		// The JFS placeholders are appended only after getUninterruptibly returns, so they come
		// after the directly sent results in the manifest.
		results.addAll(bulkResponses);
		return results;
	}


	
	private List<MultiRequestInfo> getMultiRequests(IInternalHttpServiceExecutionContext context) 
		throws IOException, SAXException, RRSException{
		HttpRequest request = context.getRequest();
		List<MultiRequestInfo> multiRequests = new ArrayList<MultiRequestInfo>();
		
		// A request without an entity yields an empty list and so an empty manifest.
		if (!(request instanceof HttpEntityEnclosingRequest)){
			return multiRequests;
		}
		HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) request;
		final InputStream inputStream = entityRequest.getEntity().getContent();
		SAXParser saxParser= SAXParserUtil.getDocumentBuilder();
		TempMultiReqHandler reviewHandler = new TempMultiReqHandler();
		// The body is parsed as a stream by TempMultiReqHandler; malformed XML raises
		// SAXException, which fails the POST.
		saxParser.parse(inputStream, reviewHandler);
		multiRequests = reviewHandler.getMultiRequests();
		return multiRequests;
	}

	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		setResponseForUnsupportedMethod(context);
	}

	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		setResponseForUnsupportedMethod(context);
	}

	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		setResponseForUnsupportedMethod(context);
	}

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {
		setResponseForUnsupportedMethod(context);
	}

	private void setResponseForUnsupportedMethod(IInternalHttpServiceExecutionContext context) {
		// Only the status code 405 is set; no entity or Allow header is added here.
		context.getResponse().setStatusCode(405);
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		// Every call to this service is subject to the license check of the base class.
		return true;
	}
	
}
