/*
 * Builds bulk requests, in which several individual HTTP requests are keyed by content ID and sent
 * as one multipart POST to bulkPostUrl, and parses incoming bulk requests back into that form. The
 * static builders create single GET, DELETE, PUT or POST requests, each optionally tagged with a
 * sequence-number header. addUpdateRequest wraps each request as a multipart part, and
 * toHttpRequest joins all parts with the container headers. parse goes the other way: it copies
 * the headers and fills requestMap from either multipart parts or an XML multi-request body, but
 * leaves internalRequestBodyMap empty, so getEntity on a parsed instance has no parts.
 */
package com.ibm.rdm.fronting.server.services.multiRequest.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeRequest;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;
import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPartBody;
import com.ibm.team.jfs.app.http.entity.multipart.MultiRequestEntity;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

/**
 * Represents a bulk update request
 */
public class BulkUpdateRequest {
    
    /**
     * Passed to MultiRequestEntityParser.buildHttpRequests, where any nested request whose method
     * is not in this list is rejected as a bad request.
     */
    private final static List<String> allowedMethods = Arrays.asList(HttpConstants.HttpMethod.HEAD.name(), HttpConstants.HttpMethod.DELETE.name(), HttpConstants.HttpMethod.GET.name(), HttpConstants.HttpMethod.PUT.name(), HttpConstants.HttpMethod.POST.name());

    /**
     * Keyed by content ID; the LinkedHashMap keeps requests in the order they were added or
     * parsed.
     */
    private Map<String, HttpRequest> requestMap = new LinkedHashMap<String, HttpRequest>();

    /**
     * Only addUpdateRequest fills this map, and getEntity reads only this map, so it alone decides
     * which parts are serialized.
     */
    private Map<String, HttpRequestPart> internalRequestBodyMap = new LinkedHashMap<String, HttpRequestPart>();

    /**
     * A repeated header name replaces the earlier value, so the last value wins.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    
    protected String bulkPostUrl;
    
    /**
     * When a Binding's URL equals this value, createHttpEntityFromBinding uses it as the base URI
     * for serialization instead of an empty base.
     */
    public final static String PLACEHOLER_URL = "https://placeholder";


    public BulkUpdateRequest(String postUri) {
        // A null URI fails here with a NullPointerException, so every instance has a target for
        // toHttpRequest.
        Preconditions.checkNotNull(postUri, "postUri");
        bulkPostUrl = postUri;
    }
    
    /**
     * Build a POST HttpRequest with given parameters
     * 
     * @param targetUrl the URL to post to
     * @param newArtifact the new Artifact
     * @param slug the slug header
     * @param projectUrl the project url
     * @param configUrl the configuration resource url
     * @return the HttpRequest
     */
    public static HttpRequest buildPOST(String targetUrl, Artifact newArtifact, String slug, String projectUrl, String configUrl) {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.name(), targetUrl);
        request.addHeader("net.galbenia.jfs.owning-context", projectUrl);
        request.addHeader("vvc.configuration", configUrl);
        // A null slug adds no Name header; otherwise the value is sanitized before it goes into a
        // header.
        if (slug != null) {
            request.addHeader("Name", SecurityUtil.sanitizeHeader(slug));
        }
        createHttpEntityFromBinding(newArtifact, request);
        return request;
    }

    /**
     * Adds x-BulkRequest-SequenceNumber only when sequence is non-null; for example, 3 becomes the
     * header value "3".
     */
    public static HttpRequest buildPOST(String targetUrl, Artifact newArtifact, String slug, String projectUrl, String configUrl, Integer sequence) {
        HttpRequest request = buildPOST(targetUrl, newArtifact, slug, projectUrl, configUrl);
        if (sequence != null) {
            request.addHeader("x-BulkRequest-SequenceNumber", String.valueOf(sequence));
        }
        return request;
    }
    
	/**
	 * A bodiless request to the given URI.
	 */
	public static HttpRequest buildDELETE(String resourceToDELETE) {
		return new BasicHttpRequest(HttpConstants.HttpMethod.DELETE.name(), resourceToDELETE);
	}
	
	public static HttpRequest buildDELETE(String resourceToDELETE, Integer sequence) {
		HttpRequest request =  buildDELETE(resourceToDELETE);
		if (sequence != null) {
			request.addHeader("x-BulkRequest-SequenceNumber", String.valueOf(sequence));
		}
		return request;
	}
	
	public static HttpRequest buildGET(String resourceToGET) {
		return new BasicHttpRequest(HttpConstants.HttpMethod.GET.name(), resourceToGET);
	}

	public static HttpRequest buildGET(String resourceToGET, Integer sequence) {
		HttpRequest request =  buildGET(resourceToGET);
		if (sequence != null) {
			request.addHeader("x-BulkRequest-SequenceNumber", String.valueOf(sequence));
		}
		return request;
	}

    /**
     * The PUT targets the binding's own URL, and its body is the binding serialized as RDF/XML.
     */
    public static HttpRequest buildPUT(Binding updatedBinding) {
        BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.PUT.name(), updatedBinding.getUrl());
        createHttpEntityFromBinding(updatedBinding, request);
        return request;
    }
    
    public static HttpRequest buildPUT(Binding updatedBinding, Integer sequence) {
    	HttpRequest req = buildPUT(updatedBinding);
       if(sequence != null){
    			req.addHeader("x-BulkRequest-SequenceNumber", String.valueOf(sequence));
    	}
    	return req;
    }

    /**
     * Parse the given RestParams as a new bulk update request
     * 
     * @throws IllegalArgumentException 
     * 
     */
    public static BulkUpdateRequest parse(RestParams params) throws Exception {
    	// Wraps the params as an HttpRequest and parses it with the XML path disabled.
    	return parse(FakeRequest.create(params));
    }
    
	/**
	 * Parse the given MULTIPART_MIXED request as a new bulk update request
	 * 
	 * @param request
	 * @throws Exception
	 */
	@Deprecated
    public static BulkUpdateRequest parse(HttpRequest request) throws Exception {
    	// With the XML path off, a body that is not multipart gives an instance that has headers
    	// but an empty request map.
    	return parse(request, false);
    }

	@Deprecated
    public static BulkUpdateRequest parse(HttpRequest request, boolean rmMultiPartRequest) throws Exception {
    	HttpEntityEnclosingRequest reqWrapper;
    	// Only requests that can carry a body are accepted; any other request throws
    	// IllegalArgumentException.
    	if (request instanceof HttpEntityEnclosingRequest) {
    		reqWrapper = (HttpEntityEnclosingRequest) request;
    	} else {
    		throw new IllegalArgumentException("Parameter 'request' must implement HttpEntityEnclosingRequest.");
    	}

		String fullRequestUrl = reqWrapper.getRequestLine().getUri();
        String queryStrippedUrl = fullRequestUrl.indexOf("?")>-1? fullRequestUrl.substring(0, fullRequestUrl.indexOf("?")):fullRequestUrl;
    	BulkUpdateRequest bulkUpdateRequest = new BulkUpdateRequest(queryStrippedUrl);
    	for (Header requestHeader : request.getAllHeaders()) {
    		bulkUpdateRequest.addHeader(requestHeader.getName(), requestHeader.getValue());
    	}
        // Parse body content - BulkUpdate format
    	if (BulkUpdateRequestEntityParser.isRequestMultipart(request)) {
			BulkUpdateRequestEntityParser mre = new BulkUpdateRequestEntityParser(reqWrapper);
			while (mre.hasNext()) {
				IRequestPartDescriptor parsePart = mre.next();
				HttpRequest req = parsePart.getRequest();
				// A repeated content ID replaces the earlier request under that key.
				bulkUpdateRequest.requestMap.put(parsePart.getContentID(), req);
			}
			return bulkUpdateRequest;
    	}
        
    	// multi-request MultiRequestEntityParser
        if (rmMultiPartRequest) {
        	Map<String, MultiRequestInfo> multiRequestMap = MultiRequestEntityParser.parse(reqWrapper.getEntity().getContent());
        	// A null context makes every nested request start from a copy of the container headers
        	// collected above.
        	Map<String, HttpRequest> bulkRequestMap = MultiRequestEntityParser.buildHttpRequests(null, bulkUpdateRequest.headers, multiRequestMap, allowedMethods);
			bulkUpdateRequest.requestMap.putAll(bulkRequestMap);
    	}
		return bulkUpdateRequest;
    }

    public String addUpdateRequest(HttpRequest request) {
    	HttpRequestPartBody body = new HttpRequestPartBody(request);
        HttpRequestPart bp = new HttpRequestPart(body);
    	// Both maps share the ID generated by HttpRequestPart, and the caller gets that ID back to
    	// match responses.
    	requestMap.put(bp.getContentID(), request);
        internalRequestBodyMap.put(bp.getContentID(), bp);
    	return bp.getContentID();
    }

    public Map<String, HttpRequest> getRequestMap() {
        return requestMap;
    }

    public void addHeader(String name,  String value) {
    	headers.put(name,  value);
    }
    
    public Map<String, String> getHeaders() {
    	return headers;
    }
    
    /**
     * Create a MultiRequestEntity representing this bulk update request
     */
    public MultiRequestEntity getEntity() {
        MultiRequestEntity entity = new MultiRequestEntity(Charsets.UTF_8, /*boundary*/ null);
        // Parts are added in insertion order because the map is a LinkedHashMap.
        for (HttpRequestPart bp: internalRequestBodyMap.values()) {
        	entity.addPart(bp);
        }
        return entity;
    }
    
    /**
     * Build a HttpRequest from this bulk update request with entity of itself, proper content type, and all added headers. 
     * 
     * @note: It adds a fixed header: the entity's content type
     * @return HttpEntityEnclosingRequest 
     */
    public HttpRequest toHttpRequest() {
    	MultiRequestEntity entity = getEntity();
    	BasicHttpEntityEnclosingRequest req = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.POST.name(), bulkPostUrl);
    	req.setEntity(entity);
    	// The entity's content type is set first, so a Content-Type in the added headers replaces
    	// it, because setHeader replaces by name.
    	req.setHeader(entity.getContentType());
    	for (Map.Entry<String, String> entry : headers.entrySet()) {
    		req.setHeader(entry.getKey(), entry.getValue());
    	}
    	return req;
    }
    
    public String getBulkPostUrl() {
    	 return bulkPostUrl;	
    }
    
    @Override
    public String toString() {
    	// Builds a complete request, including a new entity, on every call.
    	return toHttpRequest().toString();
    }

	/**
	 * Serializes the artifact as RDF/XML-ABBREV into memory and sets it as the request entity. A
	 * Binding is written through its LogicalSingleBinding model view; any other artifact is
	 * written from its plain model.
	 */
	private static void createHttpEntityFromBinding(Artifact newArtifact, BasicHttpEntityEnclosingRequest request) {
		// write binding as payload
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if(newArtifact instanceof Binding){
			Binding newBinding = (Binding)newArtifact;
			// Only the placeholder URL is kept as base URI; any other binding URL gives an empty
			// base.
			String url = newBinding.getUrl().equals(BulkUpdateRequest.PLACEHOLER_URL)? BulkUpdateRequest.PLACEHOLER_URL :"";
        	newBinding.getModel(Binding.BindingModelView.LogicalSingleBinding).write(bos, "RDF/XML-ABBREV", url);
        }else{
        	newArtifact.getModel().write(bos, "RDF/XML-ABBREV", newArtifact.getUrl());
        	newArtifact.getModel().write(System.out, "RDF/XML-ABBREV", newArtifact.getUrl());
        }
        // Buffering the whole payload gives the exact byte count for the Content-Length set below.
        byte[] bytes = bos.toByteArray();
        
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        BasicHttpEntity entity = new BasicHttpEntity();
        entity.setContent(bis);
        entity.setContentLength(bytes.length);
        entity.setContentType(HttpContentTypes.RdfXml.getMimeType());
        request.setEntity(entity);
	}

}
