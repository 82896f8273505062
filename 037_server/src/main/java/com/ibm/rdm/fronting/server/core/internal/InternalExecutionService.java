/*
 * Builds in-process HTTP requests (PUT, DELETE, GET, a DESCRIBE query sent as GET, and POST) with
 * Apache HttpCore message classes. Each request is wrapped with a placeholder response in an
 * InternalHttpExecutionContext. The doPost and doPut methods then pass that context to the
 * internal handler chosen by the Service value and return the context's response. Every request
 * built here carries the internal-request header, the private request-type header and the access
 * token as a request parameter, plus the correlation id as a parameter when one is given. Every
 * POST overload ends in the stream-based builder, and each context is built before any handler
 * runs.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.rrs.content.internal.ValidationServiceInternal;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsServiceInternal;
import com.ibm.rdm.fronting.server.services.links.v20.internal.LinksServiceInternal;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.ProjectTemplateServiceInternal;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.tags.internal.TagsServiceInternal;
import com.ibm.rdm.fronting.server.services.types.internal.TypeServiceInternal;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceServiceInternal;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class InternalExecutionService implements IInternalExecutionService{

	@Override
	public String getCorrelationIdFromRequest(HttpRequest request) {
		// Only the first header with this name is read, and null is returned when it is absent.
		// The builders below store the correlation id as a request parameter, not as this header.
		Header correlationIdHeader = request.getFirstHeader("X-com-ibm-rdm-request-correlation-id");
		if (correlationIdHeader != null) {
			return correlationIdHeader.getValue();
		}
		return null;
		
	}

	@Override
	public OAuthAccessToken getAccessTokenFromRequest(HttpRequest request) {
		return RequestUtils.getAccessTokenFromRequest(request);
	}
	
	/**
	 * Wraps the whole byte array as the entity, with its array length as the content length, so
	 * resourceBytes must be non-null. The query parameters are parsed from location and stored in
	 * the request parameters under the parameter-map key.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForPut(OAuthAccessToken accessToken, 
			String location, byte [] resourceBytes, String contentType, Map<String,String> headers,
			String correlationId) throws Exception {
		
		IInternalHttpServiceExecutionContext tempContext = null;
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		
		InputStreamEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(resourceBytes), resourceBytes.length);
		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.PUT.name(), location);
		// With a null contentType, neither the entity content type nor a Content-Type header is
		// set.
		if (contentType != null){
			httpEntity.setContentType(contentType);
			httpRequest.addHeader(new BasicHeader("Content-Type", contentType));
		}
		
		if (headers != null){
			// addHeader appends, so a Content-Type entry in headers is sent next to the one set
			// from contentType rather than replacing it.
			for (String headerName : headers.keySet()){
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}

		}
		
		httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
		
		httpRequest.setEntity(httpEntity);
		// The response is a placeholder that starts with status 200 and is handed to the context
		// together with the request. The service handlers are expected to fill it in.
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), 200, "Unable to create the application data");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);

		Map<String,String[]> uriParams = RequestUtils.getQueryParameterMapFromUrl(location);
		
		httpRequest.getParams().setParameter(
				"com.ibm.team.jfs.request.parameter.map",
				uriParams);
		
		// The token travels as a request parameter object, not as a header, so code that reads it
		// must look in the request params.
		httpRequest.getParams().setParameter("accessToken", accessToken);
		httpRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal",
				Boolean.toString(true)));
		
		if (correlationId != null){
			httpRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId);
		}
		
		tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		
		return tempContext;		
	}
	
	
	/**
	 * Builds a bodiless DELETE aimed directly at resourceUrl. Unlike PUT and POST, it does not
	 * parse or store a query parameter map.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForDelete(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String resourceUrl, Map<String,String> headers, String correlationId) throws Exception {
		
		IInternalHttpServiceExecutionContext tempContext = null;
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		
		BasicHttpRequest httpRequest = new BasicHttpRequest(HttpConstants.HttpMethod.DELETE.name(), resourceUrl);
		
		if (headers != null){
			for (String headerName : headers.keySet()){
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}

		}
		
		httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
		
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), 200, "Unable to create the application data");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);

		
		httpRequest.getParams().setParameter("accessToken", accessToken);
		httpRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal",
				Boolean.toString(true)));
		
		if (correlationId != null){
			httpRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId);
		}
		
		tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		
		return tempContext;		
	}
	

	/**
	 * Builds a bodiless GET on resourceUrl, the same way as the DELETE builder apart from the
	 * method name.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForGet(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String resourceUrl, Map<String,String> headers, String correlationId) throws Exception {
		
		IInternalHttpServiceExecutionContext tempContext = null;
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		
		BasicHttpRequest httpRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.name(), resourceUrl);
		
		if (headers != null){
			for (String headerName : headers.keySet()){
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}

		}
		
		httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
		
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), 200, "Unable to create the application data");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);

		
		httpRequest.getParams().setParameter("accessToken", accessToken);
		httpRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal",
				Boolean.toString(true)));
		
		if (correlationId != null){
			httpRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId);
		}
		
		tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		
		return tempContext;		
	}


	/**
	 * Turns a resource URL into a GET on the configured query endpoint. Any query string is
	 * dropped first. For example, "/rm/res/1?x=y" splits on '?' to "/rm/res/1", and the UTF-8 URL
	 * encoding of "DESCRIBE </rm/res/1>" gives "DESCRIBE+%3C%2Frm%2Fres%2F1%3E", which is appended
	 * after getJFSQueryUrl() and "=".
	 */
	@Override
	public IInternalHttpServiceExecutionContext createCommandContextForDescribe(
			OAuthAccessToken accessToken, RRCConstants.Service service,
			String resourceUrl, Map<String,String> headers, String correlationId)
			throws Exception {

	
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		
		IConfig config = serviceProvider.getService(IConfig.class);
		
		// The '?' is escaped because split takes a regular expression. A URL without '?' yields a
		// single element, so index 0 is always the full path.
		String [] uriQuerySplit = resourceUrl.split("\\?");
		String resourceUriPath = uriQuerySplit[0];
		
		String jfsQueryUrl = config.getJFSQueryUrl() +
				"=" +
				URLEncoder.encode("DESCRIBE <" + resourceUriPath  + ">", CharSet.Utf8.getJavaNioCanonicalForm());
		
		BasicHttpRequest httpRequest = new BasicHttpRequest(HttpConstants.HttpMethod.GET.name(), jfsQueryUrl);
		
		if (headers != null){
			for (String headerName : headers.keySet()){
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}

		}
		
		httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
		
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), 200, "Unable to create the application data");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);

		
		httpRequest.getParams().setParameter("accessToken", accessToken);
		httpRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal",
				Boolean.toString(true)));
		
		if (correlationId != null){
			httpRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId);
		}
		
		return new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		
	}
	
	/**
	 * Posts raw bytes to the service's default location: uri and the extra request parameters are
	 * both passed as null.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			byte [] resourceBytes, String contentType, Map<String,String> headers,
			String correlationId) throws Exception {
		
		return createCommandContextForPost(accessToken, service, null, resourceBytes, contentType, headers,null, correlationId);
	}

	/**
	 * Same as the byte overload above, but uses the given uri when it is non-null.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String uri, byte [] resourceBytes, String contentType, Map<String,String> headers,
	String correlationId) throws Exception {
		
		return createCommandContextForPost(accessToken, service, uri, resourceBytes, contentType, headers,null, correlationId);
	}

	/**
	 * Marked deprecated, and kept as the bridge from byte arrays to the stream-based builder. It
	 * wraps the bytes in a ByteArrayInputStream so that the entity length is still known.
	 */
	@Deprecated
	public IInternalHttpServiceExecutionContext createCommandContextForPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String uri, byte [] resourceBytes, String contentType, Map<String,String> headers, Map<String,String[]> requestParameters,
			String correlationId) throws Exception {
		return createCommandContextForPost(accessToken, service, uri, new ByteArrayInputStream(resourceBytes), contentType, headers, requestParameters, correlationId);
	}

	/**
	 * Stream variant with no extra request parameters.
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String location, InputStream content, String contentType, Map<String,String> headers,
			String correlationId) throws Exception {
		
		return createCommandContextForPost(accessToken, service, location, content, contentType, headers, null, correlationId);
	}

	/**
	 * Main POST builder. The location falls back to the configured front-side URL followed by '/'
	 * and the service's name when uri is null. The query map parsed from the location is merged
	 * with requestParameters, and a key present in both takes the value from requestParameters:
	 * "?a=1" plus {a:["2"]} leaves a mapped to ["2"].
	 */
	public IInternalHttpServiceExecutionContext createCommandContextForPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String uri, InputStream resourceBytes, String contentType, Map<String,String> headers, Map<String,String[]> requestParameters,
			String correlationId) throws Exception {
		
		IInternalHttpServiceExecutionContext tempContext = null;
		
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		String location = uri;
		if (location == null){
			// The configuration is needed only on this fallback path, so a non-null uri never
			// touches IConfig.
			location = serviceProvider.getService(IConfig.class).getRDMFrontSideURL() + '/' + service.getName();
		}
		
		// available() is taken as the entity length only for a ByteArrayInputStream, where it
		// equals the remaining size; for other streams the length is left unknown (-1) and the
		// stream is read to its end.
		long entityLength = (resourceBytes instanceof ByteArrayInputStream) ? resourceBytes.available() : -1;
		// The stream is handed over unread. Whoever sends or consumes the entity reads it, so it
		// must stay open until the handler is done.
		InputStreamEntity httpEntity = new InputStreamEntity(resourceBytes, entityLength);
		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.name(), location);
		if (contentType != null){
			httpEntity.setContentType(contentType);
			httpRequest.addHeader(new BasicHeader("Content-Type", contentType));
		}
		
		if (headers != null){
			for (String headerName : headers.keySet()){
				httpRequest.addHeader(new BasicHeader(headerName, headers.get(headerName)));
			}

		}
		
		
		httpRequest.setEntity(httpEntity);
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion(
				"https", 1, 1), 200, "Unable to create the application data");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);

		Map<String,String[]> uriParams = RequestUtils.getQueryParameterMapFromUrl(location);
		if (requestParameters != null) {
			// putAll replaces the entry for any key taken from the URL, instead of adding to its
			// values.
			uriParams.putAll(requestParameters);
		}
		
		httpRequest.getParams().setParameter(
				"com.ibm.team.jfs.request.parameter.map",
				uriParams);
		
		httpRequest.getParams().setParameter("accessToken", accessToken);
		httpRequest.addHeader(new BasicHeader("X-com-ibm-rdm-request-internal",
				Boolean.toString(true)));
		
		if (correlationId != null){
			httpRequest.getParams().setParameter("X-com-ibm-rdm-request-correlation-id", correlationId);
		}
		
		tempContext = new InternalHttpExecutionContext(serviceProvider, httpRequest, httpResponse);
		
		// Unlike the other builders, this one adds the private request-type header after the
		// context is created. It acts on the same httpRequest object that was passed to the
		// context.
		httpRequest.addHeader(new BasicHeader("DoorsRP-Request-Type", "private"));
		return tempContext;
	}

	/**
	 * Public entry point for posting bytes to an explicit uri with no extra request parameters.
	 */
	public HttpResponse doPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String uri, byte [] resourceBytes, String contentType, Map<String,String> headers,
			String correlationId) throws Exception {
		return doPost(accessToken, service, uri, resourceBytes, contentType, headers, null, correlationId);
	}
	
	/**
	 * Builds a context through the deprecated byte overload and then runs the handler chosen by
	 * service. The handler changes the context's response, which is returned afterwards.
	 */
	private HttpResponse doPost(OAuthAccessToken accessToken, RRCConstants.Service service, 
			String uri, byte [] resourceBytes, String contentType, Map<String,String> headers,Map<String,String[]> requestParams,
			String correlationId) throws Exception {
		
		
		IInternalHttpServiceExecutionContext tempContext = createCommandContextForPost(accessToken, service, uri, resourceBytes, contentType, headers, requestParams, correlationId);
		
		// Each case other than Validation creates a new handler instance for this one call. For
		// services not listed, no handler runs, and the returned response is whatever the context
		// holds, starting from the placeholder.
		switch (service) {
		case Comments:
			new CommentsServiceInternal().doPostInternal(tempContext);
			break;
		case Links:
			new LinksServiceInternal().doPostInternal(tempContext);
			break;
		case Resources:
			new RequirementServiceInternal().doPostInternal(tempContext);
			break;
		case Tags:
			new TagsServiceInternal().doPostInternal(tempContext);
			break;
		case Types:
			new TypeServiceInternal().doPostInternal(tempContext);
			break;
		case WrappedResources:
			new WrappedResourceServiceInternal().doPostInternal(tempContext);
			break;
		case Validation:
			// The Validation handler is obtained through tempContext.getService instead of being
			// constructed, so it depends on that service being registered with the provider behind
			// the context.
			ValidationServiceInternal validationServiceInternal = tempContext
					.getService(ValidationServiceInternal.class);
			validationServiceInternal.doPostInternal(tempContext);
			break;
	

		/** Add services as required **/
		default:
			break;
		}
		
		return tempContext.getResponse();
		
		
	}
	
	
	
	/**
	 * Dispatches a context that the caller has already built, for example with the stream-based
	 * builder or with extra headers added. It uses the same service-to-handler mapping as the
	 * private doPost.
	 */
	public HttpResponse doPost(IInternalHttpServiceExecutionContext tempContext, RRCConstants.Service service) throws Exception {
		
		
		
		switch (service) {
		case Comments:
			new CommentsServiceInternal().doPostInternal(tempContext);
			break;
		case Links:
			new LinksServiceInternal().doPostInternal(tempContext);
			break;
		case Resources:
			new RequirementServiceInternal().doPostInternal(tempContext);
			break;
		case Tags:
			new TagsServiceInternal().doPostInternal(tempContext);
			break;
		case Types:
			new TypeServiceInternal().doPostInternal(tempContext);
			break;
		case WrappedResources:
			new WrappedResourceServiceInternal().doPostInternal(tempContext);
			break;
		case Validation:
			ValidationServiceInternal validationServiceInternal = tempContext
					.getService(ValidationServiceInternal.class);
			validationServiceInternal.doPostInternal(tempContext);
			break;
	

		/** Add services as required **/
		default:
			break;
		}
		
		return tempContext.getResponse();
		
		
	}
	
	@Override
	public HttpResponse doPost(OAuthAccessToken accessToken, RRCConstants.Service service, byte[] resourceBytes,
			String contentType, Map<String, String> headers, String correlationId) throws Exception {
		// Posts to the service's default location, since uri is passed as null further down, with
		// no extra request parameters.
		return doPost(accessToken, service, resourceBytes, contentType, headers, null, correlationId);
	}

	@Override
	public HttpResponse doPost(OAuthAccessToken accessToken, RRCConstants.Service service, byte[] resourceBytes,
			String contentType, Map<String, String> headers, Map<String, String[]> requestParams,
			String correlationId) throws Exception {
		// Posts to the default location and merges requestParams into the parameter map built from
		// it.
		return doPost(accessToken, service, null, resourceBytes, contentType, headers, requestParams, correlationId);
	}

	/**
	 * Only ProjectTemplates, Resources and Types have PUT handlers. Any other service returns the
	 * untouched context response without running a handler.
	 */
	@Override
	public HttpResponse doPut(OAuthAccessToken accessToken, RRCConstants.Service service, String location, byte[] resourceBytes, String contentType,
			Map<String, String> headers, String correlationId) throws Exception {
		// The service argument is used only for dispatch. The request goes to location exactly as
		// given, with no default URL applied.
		IInternalHttpServiceExecutionContext tempContext = createCommandContextForPut(accessToken, location, resourceBytes, contentType, headers, correlationId);
		
		switch (service) {
		case ProjectTemplates:
			new ProjectTemplateServiceInternal().doPutInternal(tempContext);
			break;
		case Resources:
			new RequirementServiceInternal().doPutInternal(tempContext);
			break;
		case Types:
			new TypeServiceInternal().doPutInternal(tempContext);
			break;
	

		/** Add services as required **/
		default:
			break;
		}
		
		return tempContext.getResponse();
		
	}
	

}
