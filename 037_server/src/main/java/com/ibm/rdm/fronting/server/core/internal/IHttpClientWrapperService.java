package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.team.jfs.app.http.entity.multipart.HttpRequestPart;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IHttpClientWrapperService {

	/**
	 * The original request is passed so the outgoing call can carry its context.
	 */
	HttpResponse getResource(String uri, HttpRequest reqOrignal) throws Exception;

	HttpResponse getResource(String nextJfsUrl, HttpRequest reqToNextJfs, List<Header> list)
			throws Exception;

	/**
	 * length is the number of body bytes to send from toByteArray.
	 */
	HttpResponse postResource(String location, byte[] toByteArray, long length,
			String contentType, String method, HttpRequest reqOrignal)
			throws Exception;

	HttpResponse postResource(String url, String redirectLocationURL,
			String jfsRequestId, HttpRequest reqOrignal ) throws Exception;

	HttpResponse postResource(String url, String redirectLocationURL,
			String jfsRequestId, HttpRequest reqOrignal,
			Map<String, String> additionalHeaders) throws Exception;
	
	/**
	 * Must be called on every response returned here, including on error paths, to release it.
	 */
	void finalizeResponse(HttpResponse response) throws Exception;

	HttpResponse headResource(String url,HttpRequest incomingRequest) throws Exception;

	HttpResponse query(String string, String redirectLocationURL, HttpRequest incomingRequest) throws Exception;

	HttpResponse deleteResource(String location, String context, HttpRequest incomingHttpRequest) throws Exception;

	HttpResponse putResource(String url, String redirectLocationURL,
			String method, HttpRequest incomingHttpRequest,
			Map<String, String> additionalHeaders) throws Exception;

	HttpResponse putResource(String url, String redirectLocationURL,
			String method, HttpRequest incomingHttpRequest) throws Exception;

	HttpResponse putResource(String url, byte[] toByteArray, long length,
			String contentType, HttpRequest incomingHttpRequest) throws Exception;

	HttpResponse putResource(String url, String redirectLocationURL,
			String jfsRequestId, HttpRequest incomingHttpRequest)
			throws Exception;

	HttpResponse putResource(String url, String redirectLocationURL,
			String jfsRequestId, HttpRequest incomingHttpRequest,
			Map<String, String> additionalHeaders) throws Exception;

	/**
	 * method names the HTTP verb, so this overload can send verbs other than PUT.
	 */
	HttpResponse putResource(String location, byte[] toByteArray, long length,
			String contentType, String method, HttpRequest incomingHttpRequest)
			throws Exception;
	
	public HttpResponse postMultiRequest(HttpRequest req, Collection<HttpRequestPart> parts, Map<String, String> headers) throws Exception;

	HttpResponse postResource(String location, byte[] toByteArray, long length,
			String contentType, String method, HttpRequest reqOrignal,
			Map<String, String> additionalHeaders) throws Exception;

	HttpResponse putResource(String location, byte[] toByteArray, long length,
			String contentType, String method, HttpRequest incomingHttpRequest,
			Map<String, String> additionalHeaders) throws Exception;
}
