/*
 * Declares the HTTP client used to reach back-end storage. There are GET, HEAD, POST, PUT and
 * DELETE operations, a SPARQL query and a multipart POST, and each takes the incoming request it
 * acts on behalf of. Every call returns a raw HttpResponse that the caller must release through
 * finalizeResponse. DefaultValidatorsService, for example, calls getResource, checks the status,
 * reads the body and then releases the response in a finally block.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHttpClientWrapperService {

	HttpResponse getResource(String url, HttpRequest incomingRequest) throws Exception;

	/**
	 * Same as the two-argument getResource, with extra headers added to the outgoing request.
	 */
	HttpResponse getResource(String url, HttpRequest incomingRequest, List<Header> additionalRequestHeaders)
			throws Exception;

	/**
	 * name is sent as the name (slug) of the resource to create.
	 */
	HttpResponse postResource(String url, String content, String contentType, String name,
			HttpRequest incomingRequest) throws Exception;

	HttpResponse postResource(String url, String content, String contentType, String name,
			HttpRequest incomingRequest, Map<String, String> additionalRequestHeaders) throws Exception;

	/**
	 * length is the number of body bytes to send from content.
	 */
	HttpResponse postResource(String url, byte[] content, long length, String contentType, String name,
			HttpRequest incomingRequest) throws Exception;

	HttpResponse postResource(String url, byte[] content, long length, String contentType, String name,
			HttpRequest incomingRequest, Map<String, String> additionalRequestHeaders) throws Exception;

	/**
	 * Call this once for each response obtained, after its body has been read. Callers skip it
	 * only when no response was returned.
	 */
	void finalizeResponse(HttpResponse response) throws Exception;

	HttpResponse headResource(String url, HttpRequest incomingRequest) throws Exception;

	HttpResponse query(String url, String sparql, HttpRequest incomingRequest) throws Exception;

	/**
	 * The ifMatch value is the precondition for the delete.
	 */
	HttpResponse deleteResource(String url, String ifMatch, HttpRequest incomingRequest) throws Exception;

	/**
	 * The overloads without an ETag update unconditionally ("*").
	 */
	HttpResponse putResource(String url, String content, String contentType, HttpRequest incomingRequest,
			Map<String, String> customHeaders) throws Exception;

	HttpResponse putResource(String url, String content, String contentType, HttpRequest incomingRequest)
			throws Exception;

	HttpResponse putResource(String url, String content, String contentType, String etag,
			HttpRequest incomingRequest) throws Exception;

	HttpResponse putResource(String url, String content, String contentType, String etag,
			HttpRequest incomingRequest, Map<String, String> customHeaders) throws Exception;

	/**
	 * Byte-array form of PUT. Only the first length bytes of content are sent, matching the
	 * byte-array POST overloads.
	 */
	HttpResponse putResource(String url, byte[] content, long length, String contentType,
			HttpRequest incomingRequest) throws Exception;

	HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag,
			HttpRequest incomingRequest) throws Exception;

	HttpResponse putResource(String url, byte[] content, long length, String contentType, String eTag,
			HttpRequest incomingRequest, Map<String, String> additionalRequestHeaders) throws Exception;

	/**
	 * This call has no URL parameter, so the target must come from incomingRequest or the headers.
	 */
	public HttpResponse postMultiRequest(HttpRequest incomingRequest, Collection<HttpRequestPart> requestBodyParts,
			Map<String, String> headers) throws Exception;
}
