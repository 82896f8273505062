/*
 * Turns an XML multi-request document into individual HttpClient requests. parse runs a SAX
 * handler over the stream and numbers the results "1", "2" and so on in document order.
 * buildHttpRequests then checks each request's method and creates the matching request object. It
 * layers headers in a fixed order: container or context headers, then Request-URI, then removal of
 * several headers, then the nested headers, then the content type. PUT and POST requests also get
 * a UTF-8 body. POST requests are sent to the fronting URL of the service that the service
 * registry maps to the location.
 */
package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeRequest;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

public class MultiRequestEntityParser {
	
	/**
	 * A null stream gives an empty map. The SAX parser is returned in the finally block even when
	 * parsing fails, and any failure is rethrown unchecked.
	 */
	public static Map<String, MultiRequestInfo> parse( InputStream requestStream) {
		if (requestStream == null)
			return Collections.emptyMap();
		
		List<MultiRequestInfo> multiRequests = Lists.newArrayList();
		
		Map<String, MultiRequestInfo> bulkRequestMap = Maps.<String, MultiRequestInfo>newLinkedHashMap();
		SAXParser saxParser = SAXParserUtil.getSAXParser();
		
		try {
			TempMultiReqHandler reviewHandler = new TempMultiReqHandler();
			saxParser.parse(requestStream, reviewHandler);
			multiRequests = reviewHandler.getMultiRequests();
		} catch (Exception e) {
			throw Throwables.propagate(e);
		} finally {
			// Hand the parser back
			SAXParserUtil.returnSAXParser(saxParser);
		}

		// now that we have the list of individual bulkItems -> map them by their Content-ID
		int contentId = 1;
		// Content IDs are assigned by position, so the third request in the document is stored
		// under "3".
		for (MultiRequestInfo multiRequestInfo : multiRequests) {
			String contentIdStr = String.valueOf(contentId++);
			bulkRequestMap.put(contentIdStr, multiRequestInfo);
		}
		
		return bulkRequestMap;
	}

	/**
	 * When context is null, each request gets a copy of the headers map; otherwise it gets the
	 * context's headers and the map is ignored.
	 */
	public static Map<String, HttpRequest> buildHttpRequests(RestParams context, Map<String, String> headers, Map<String, MultiRequestInfo> multiRequestMap, List<String> allowedMethods) {
		Map<String, HttpRequest> bulkRequestMap = Maps.newLinkedHashMap();
		// Create individual HttpRequests
		for (String contentId : multiRequestMap.keySet()) {
			MultiRequestInfo requestInfo = multiRequestMap.get(contentId);
			HttpRequest httpRequest;
			// A method not in allowedMethods is rejected with a bad-request exception carrying a
			// localized message, before any request is built.
			if (!allowedMethods.contains(HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()).toString())) {
				String msg = NLS.bind(RRSNLS.getNLS(CommonMessages.class).MultiRequestInvalidMethod, requestInfo.getMethod());
				throw RRSException.newBadRequestException(msg);
			}

			if(HttpConstants.HttpMethod.GET == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				httpRequest = new HttpGet(requestInfo.getLocation());
			} else if(HttpConstants.HttpMethod.HEAD == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				httpRequest = new HttpHead(requestInfo.getLocation());
			} else if(HttpConstants.HttpMethod.PUT == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				httpRequest = new HttpPut(requestInfo.getLocation());
			} else if(HttpConstants.HttpMethod.POST == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				// POST goes to the fronting URL of the service owning the location
				httpRequest = new HttpPost(getServiceFrontingUrl(requestInfo));
			} else if(HttpConstants.HttpMethod.DELETE == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				httpRequest = new HttpDelete(requestInfo.getLocation());
			} else {
				// Reached only by a method that is allowed but has no builder branch above.
				String msg = NLS.bind(RRSNLS.getNLS(CommonMessages.class).MultiRequestInvalidMethod, requestInfo.getMethod());
				throw RRSException.newBadRequestException(msg);
			}

			// Copy the container headers, or the context's headers if a context is given
			if (context == null) {
				for (Map.Entry<String, String> entry : headers.entrySet()) {
					httpRequest.addHeader(entry.getKey(), entry.getValue());
				}
			} else {
				FakeRequest.setHeaders(httpRequest, context);
			}

			// Record the target location of the individual request
			URIUtil.ParsedURI uri = URIUtil.parse(requestInfo.getLocation());
			// Records the parsed target location on every request, replacing any Request-URI
			// copied from the container.
			httpRequest.setHeader("Request-URI", uri.toString());

			// remove old content length since we have bigger body and other headers that might not be safe
			httpRequest.removeHeaders("Content-Length");
			httpRequest.removeHeaders("Accept-Encoding");
			httpRequest.removeHeaders("X-Jazz-Owning-Context");
			httpRequest.removeHeaders("net.galbenia.jfs.owning-context");

			// Add headers from nested part to override headers from container global headers
			Set<String> iHeaderNames = requestInfo.getHeaders().keySet();
			// Removing before adding makes a nested header replace the container's value; for
			// example, a container Accept of text/xml and a nested Accept of application/json
			// leave only application/json.
			for (String headerName : iHeaderNames) {
				String headerValue = (String) requestInfo.getHeaders().get(headerName);
				httpRequest.removeHeaders(headerName);
				httpRequest.addHeader(headerName, headerValue);
			}

			// override content-type of header
			if ((Strings.nullToEmpty(requestInfo.getContentType())).length() > 0) {
				httpRequest.removeHeaders("Content-Type");
				httpRequest.addHeader("Content-Type", requestInfo.getContentType());
			}

			// For PUT and POST urls needs an entity to be added
			if (HttpConstants.HttpMethod.PUT == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod()) || HttpConstants.HttpMethod.POST == HttpConstants.HttpMethod.valueOf(requestInfo.getMethod())) {
				BasicHttpEntity entity = new BasicHttpEntity();
				entity.setContent(StreamUtil.stringToUTFByteStream(requestInfo.getContent()));
				entity.setContentEncoding(Charsets.UTF_8.name());
				entity.setContentType(requestInfo.getContentType());
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(entity);
			}

			// Each request keeps the content ID from parse, in the same order.
			bulkRequestMap.put(contentId, httpRequest);
		}
		return bulkRequestMap;
	}

	private static String getServiceFrontingUrl(MultiRequestInfo requestInfo) {
		String[] queryParamSplit = requestInfo.getLocation().split("\\?");
		String queryParamString = "";
		String serviceFrontingUrl;
		if (queryParamSplit.length > 1) {
			queryParamString = queryParamSplit[1];
		}

		IServiceInfoRegistry reg =((IServiceInfoRegistry)(Activator.getInstance()
				.getService(IServiceInfoRegistry.class)));
		// The mapping is looked up with the full location, query included.
		IRRSResourceMapping mapping = reg.getResourceMapping(requestInfo.getLocation());
		serviceFrontingUrl = mapping.getAssociatedServiceInfo().getFrontingUrl();

		if (!queryParamString.isEmpty()) {
			serviceFrontingUrl = serviceFrontingUrl + "?" + queryParamString;
		}

		return serviceFrontingUrl;
	}
}
