/*
 * Decides whether a request should be answered with a resource converted to another format, and if
 * so fills in the response with the converted content. needContentNegotiation reads the wanted
 * target type from the Accept header or an acceptHeader request parameter. It finds a handler for
 * that target, asks QueryServiceUtil.describe for the resource's format and etag, and then picks a
 * handler that matches both source and target. callContentTypeHandler first looks in the aggregate
 * cache, keyed by target type and by the request URI without its query string. On a miss it runs
 * either the in-process OSLC handler or a remote handler service, caches the remote result and
 * writes it through addContentToResponse.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.AggregateCacheType;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheEntry;
import com.ibm.rdm.fronting.server.cache.aggregate.IAggregateCacheService;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCContentHandler;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

public class ContentHandlerUtil {
	private static Log logger = LogFactory.getLog(ContentHandlerUtil.class);
	/**
	 * Token that, when it starts a handler service URI, is replaced by the configured fronting
	 * server URL.
	 */
	private static final String frontingServURLConst = "FRONTING_SERVER_URL"; //$NON-NLS-1$

	/**
	 * Returns true only after a matching handler has been called for this request; false tells the
	 * caller to fetch the original resource content instead. Exceptions from describe, the cache
	 * or the OSLC handler propagate to the caller.
	 */
	public static boolean needContentNegotiation(
			IInternalHttpServiceExecutionContext context) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		String resourceTargetContentTypeHeaderValue = null;
		Header resourceTargetContentTypeHeader = frontingServerRequest
				.getFirstHeader("Accept"); //$NON-NLS-1$
		// A missing Accept header, "*" or the Any MIME type all count as unspecified, so the
		// acceptHeader request parameter is tried next with the same three tests.
		if (resourceTargetContentTypeHeader == null
				|| resourceTargetContentTypeHeader.getValue().equals("*") || resourceTargetContentTypeHeader.getValue().equals(HttpContentTypes.Any.getMimeType())) { //$NON-NLS-1$
			resourceTargetContentTypeHeaderValue = RequestUtils
					.getFirstParameterValue(frontingServerRequest,
							"acceptHeader"); //$NON-NLS-1$
			if (resourceTargetContentTypeHeaderValue == null || resourceTargetContentTypeHeaderValue.equals("*") || resourceTargetContentTypeHeaderValue.equals(HttpContentTypes.Any.getMimeType())) { //$NON-NLS-1$
				logger.debug("Content type is not specified so go back to the resource service and let it return the original resource content"); //$NON-NLS-1$
				return false;
			} else {
				logger.debug("content type is specified as a request parameter, resourceTargetContentTypeHeaderValue is:" + resourceTargetContentTypeHeaderValue); //$NON-NLS-1$
			}
		} else {
			resourceTargetContentTypeHeaderValue = resourceTargetContentTypeHeader
					.getValue();
			logger.debug("content type is specified as a accept header, resourceTargetContentTypeHeaderValue is:" + resourceTargetContentTypeHeaderValue); //$NON-NLS-1$
		}	
		// This first pass checks only the target type, so describe is skipped when no handler
		// could serve the request. The match is exact string equality, so an Accept value listing
		// several types or carrying q values matches no handler.
		ArrayList<ContentTypeHandler> contentTypeHandlers = ContentTypeHandlerInternal
				.getContentTypeHandlers(context);
		ContentTypeHandler matchingTargetContentTypeHandler = null;
		for (ContentTypeHandler contentTypeHandler : contentTypeHandlers) {
			if (contentTypeHandler.getTargetContentType().equals(
					resourceTargetContentTypeHeaderValue)) {
				matchingTargetContentTypeHandler = contentTypeHandler;
				break;
			}
		}
		if (matchingTargetContentTypeHandler == null) {
			logger.debug("Content type handler is not found for the requested target, " + 
					"so go back to the resource service and let it return the original resource content"); //$NON-NLS-1$
			return false;	
		}
		IHttpClientWrapperService httpClient = context
		.getService(IHttpClientWrapperService.class);
		HttpResponse httpResp = null;
		String sSourceContentType = null;

		String requestURI = RequestUtils
		.getRequestURI(frontingServerRequest);
		String strippedRequestURI = requestURI; 
		// Drops the query string, e.g. "/rdm/res/1?x=y" becomes "/rdm/res/1", so describe and the
		// cache see the bare resource path.
		if (strippedRequestURI.indexOf("?") > -1) { //$NON-NLS-1$
			strippedRequestURI = strippedRequestURI.substring(0, strippedRequestURI.indexOf("?")); //$NON-NLS-1$
		}
		requestURI = strippedRequestURI;

		Map<String, String> describeResults = null;
		try {
			describeResults = QueryServiceUtil.describe(requestURI, context);
			// The "format" entry of the describe result is the resource's source content type; its
			// "etag" entry is read later for the cache entry.
			sSourceContentType = describeResults.get("format"); //$NON-NLS-1$			
		} finally {
			if (httpResp != null)
				httpClient.finalizeResponse(httpResp);
		}
		ContentTypeHandler matchingContentTypeHandler = null;
		// The second pass needs the target to match and the source to either equal the described
		// format or be "*". For example, format "application/rdf+xml" with a handler of source "*"
		// and target "text/html" matches Accept "text/html". A null or empty format matches no
		// handler, because equals(null) is false and the wildcard needs a non-empty format.
		for (ContentTypeHandler contentTypeHandler : contentTypeHandlers) {
			// A source content type of "*" matches any non-empty source content type.
			if (((contentTypeHandler.getSourceContentType()).equals(sSourceContentType) 
					|| ((sSourceContentType != null && sSourceContentType.length() > 0) && (contentTypeHandler.getSourceContentType()).equals("*"))) && //$NON-NLS-1$
				(contentTypeHandler.getTargetContentType()).equals(resourceTargetContentTypeHeaderValue)) {
				matchingContentTypeHandler = contentTypeHandler;
				break;
			}
		}
		if (matchingContentTypeHandler != null) {
			logger.debug("Found the matching content type handler"); //$NON-NLS-1$
			callContentTypeHandler(matchingContentTypeHandler, context, describeResults.get("etag"), sSourceContentType); //$NON-NLS-1$
			return true;
		} else {
			logger.debug("Did not find the matching content type handler, so skipping the content type negotiation and will continue getting the original resource content"); //$NON-NLS-1$
			return false;
		}		
	}
	
	/**
	 * Fills the response for the handler chosen by needContentNegotiation, using the etag and
	 * source type that describe returned.
	 */
	private static void callContentTypeHandler(
			ContentTypeHandler matchingContentTypeHandler,
			IInternalHttpServiceExecutionContext context, String resourceEtag, String sourceContentType) throws Exception {
		HttpRequest frontingServerRequest = context.getRequest();
		HttpResponse frontingServerResponse = context.getResponse();
		String requestURI = RequestUtils
				.getRequestURI(frontingServerRequest);
		String strippedRequestURI = requestURI; 
		if (strippedRequestURI.indexOf("?") > -1) { //$NON-NLS-1$
			strippedRequestURI = strippedRequestURI.substring(0, strippedRequestURI.indexOf("?")); //$NON-NLS-1$
		}
		requestURI = strippedRequestURI;
		IAggregateCacheService cacheService = context.getService(IAggregateCacheService.class);
		// Cache types are kept per target content type in a shared static map. A type is created
		// and registered on first use, so later requests for the same target reuse it.
		AggregateCacheType oTargetContentCacheType = AggregateCacheType.getContentTypeHandlerCacheMap().get
			(matchingContentTypeHandler.getTargetContentType());
		List<IAggregateCacheEntry.AggregateElement> elements = 
					new ArrayList<IAggregateCacheEntry.AggregateElement>();

		if (oTargetContentCacheType == null) {
			oTargetContentCacheType = new AggregateCacheType 
									(matchingContentTypeHandler.getTargetContentType());
			AggregateCacheType.getContentTypeHandlerCacheMap().put
						(matchingContentTypeHandler.getTargetContentType(), oTargetContentCacheType);
		}
		// A cache hit is written back with status 200, and the handler is not called.
		String transformedContent = (String)cacheService.
						getResourceContent(oTargetContentCacheType, requestURI, context);
		if (transformedContent == null) {
			IHttpClientWrapperService httpClient = context
					.getService(IHttpClientWrapperService.class);
			HttpResponse httpResp = null;
			try {
				// A handler service that does not start with "/" is treated as a full URI.
				String handlerServiceUri = matchingContentTypeHandler
						.getHandlerService();
				// Handler services starting with "/" are handled in process. Only
				// "/rdm/resources/oslc" is acted on, and OSLCContentHandler writes to the response
				// itself.
				if (handlerServiceUri.startsWith("/")) { //$NON-NLS-1$
					if (handlerServiceUri.equals("/rdm/resources/oslc")) { //$NON-NLS-1$
						OSLCContentHandler handler = new OSLCContentHandler();
						handler.handleOSLCRequirement(requestURI, context, sourceContentType, matchingContentTypeHandler.getTargetContentType(), 
								frontingServerResponse); 
						logger.debug("Done with the content negotiation and will send the response back to the client");   //$NON-NLS-1$
					}					
				} else {
					// The service URL may start with a token that is replaced by the configured fronting server URL
					if (handlerServiceUri.startsWith(frontingServURLConst)) {
						handlerServiceUri = handlerServiceUri.replaceFirst(
								frontingServURLConst, Config.getInstance()
										.getRDMFrontSideURL());
					}
					
					// The request URI is URL-encoded as UTF-8 and passed as the resource
					// parameter, e.g. "/rdm/res/1" becomes "?resource=%2Frdm%2Fres%2F1".
					String resourceUri = URLEncoder.encode(requestURI, CharSet.Utf8.getMimeType());
					String handlerForResourceURI = handlerServiceUri + "?resource=" + resourceUri; //$NON-NLS-1$
					httpResp = httpClient.getResource(handlerForResourceURI,
							frontingServerRequest);
					String convertedContentType = null;
					// Only a 200 body is read. For any other status the content stays null, so
					// nothing is cached and the client gets an empty body with the handler's
					// status.
					if (httpResp.getStatusLine().getStatusCode() == 200) {
						InputStream input = httpResp.getEntity().getContent();
						convertedContentType = StreamUtil
								.inputStreamToString(input);
					}
					// The cache entry's element ties it to the resource URI and the etag from
					// describe.
					elements.add(new IAggregateCacheEntry.AggregateElement(requestURI, resourceEtag));
					if (convertedContentType != null) {
						logger.debug("Updating the cache");   //$NON-NLS-1$
						cacheService.updateResourceContent(oTargetContentCacheType,
							new AggregateCacheEntry(requestURI, elements, convertedContentType));	
					}
					logger.debug("Done with the content negotiation and will send the response back to the client");   //$NON-NLS-1$
					addContentToResponse(frontingServerResponse, convertedContentType, matchingContentTypeHandler.getTargetContentType(), httpResp.getStatusLine().getStatusCode());
				}
				} catch (Exception ex) {
					// Any exception in the handler call becomes a 503 whose body and reason phrase
					// are the localized error message. The finally block still runs after the
					// return.
					logger.debug("Exception occurred while calling the content handler service", ex); //$NON-NLS-1$
					String errMessage = NLS.bind(ServerMessages.ContentHandlerUtil_ExceptByContentHandler, 
							new String[]{ex.getLocalizedMessage()});
					addContentToResponse(frontingServerResponse, errMessage, matchingContentTypeHandler.getTargetContentType(),
							503);
					return;	
				}
				finally {
					// Releases the remote handler response on every path, including the error
					// path.
					if (httpResp != null)
						httpClient.finalizeResponse(httpResp);
			}
		} else {
			addContentToResponse(frontingServerResponse, transformedContent, matchingContentTypeHandler.getTargetContentType(), 
					200);
		}
		return;					
	}
	
	/**
	 * A null content becomes an empty body. Content-Length counts UTF-8 bytes rather than
	 * characters, so "é" gives 2. For any status other than 200, the content is also set as the
	 * reason phrase.
	 */
	private static void addContentToResponse(HttpResponse response,
			String content, String contentType, int statusCode) throws UnsupportedEncodingException {
		if (content == null) content = ""; //$NON-NLS-1$
		byte[] contentBytes = content.getBytes("UTF-8");  //$NON-NLS-1$
		InputStream contentStream = new ByteArrayInputStream(contentBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(contentStream);
		response.setHeader("Content-Type", contentType); //$NON-NLS-1$
		response.setHeader("Content-Length", String.valueOf(contentBytes.length)); //$NON-NLS-1$
		response.setStatusCode(statusCode);
		if (statusCode != 200)  {
			response.setReasonPhrase(content);
		}
	}
}
