/*
 * Sends HTTP requests for subclasses through the REST service held by the service provider. GET,
 * POST, PUT and DELETE each build a request of that method for the given URI, copy the caller's
 * headers onto it and submit it. The result is the service's raw response, and the caller reads
 * its status.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;

import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHttpRequest;

public class RqHandlerBase {

	/**
	 * Set once in the constructor; each request method looks up the REST service from it again on
	 * every call rather than caching it.
	 */
	private final IInternalServiceProvider serviceProvider;
	
	public RqHandlerBase(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}
	
	/**
	 * GET and DELETE submit a null body, while POST and PUT pass the given XML string as the body.
	 */
	protected HttpResponse doGet(String uri, Map<String, String> headers) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(), uri);

		populateHeaders(request, headers);
		
		return restService.submitREST(null, request);
	}

	protected HttpResponse doPost(String uri, String xmlContent, Map<String, String> headers) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new HttpPost(uri);
		populateHeaders(request, headers);
		return restService.submitREST(xmlContent, request);
	}

	protected HttpResponse doPut(String uri, String xmlContent, Map<String, String> headers) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new HttpPut(uri);
		populateHeaders(request, headers);
		return restService.submitREST(xmlContent, request);
	}

	protected HttpResponse doDelete(String uri, Map<String, String> headers) throws RqException {
		IRqRESTJazz restService = serviceProvider.getService(IRqRESTJazz.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.DELETE.name(), uri);
		populateHeaders(request, headers);
		return restService.submitREST(null, request);
	}	

	/**
	 * A null map adds no headers. Entries go on with addHeader, so a header already on the request
	 * is kept rather than replaced.
	 */
	private void populateHeaders(HttpRequest request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
	}

	protected IInternalServiceProvider getServiceProvider() {
		return serviceProvider;
	}
	
}
