/*
 * Base for handlers that talk REST. Each helper builds an HTTP request for one method, copies in
 * the caller's headers, and hands the request to the IRESTService from the service provider for a
 * synchronous send. The service is looked up again on every call, and the returned response is
 * null when the send failed.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.internal.http.HTTP;
import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicHttpRequest;

public class RRCHandlerBase {

	private final IInternalServiceProvider serviceProvider;
	
	public RRCHandlerBase(IInternalServiceProvider serviceProvider) {
		this.serviceProvider = serviceProvider;
	}	
	
	protected HttpResponse doGet(String uri, Map<String, String> headers)
			throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException {
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		// GET and DELETE carry no body, so null is passed as the content.
		HttpRequest request = new BasicHttpRequest(HTTP.Method.GET.name(), uri);		
		populateHeaders(request, headers);
		return restService.submitREST(null, request);		
	}
	
	protected HttpResponse doPost(String uri, String xmlContent, Map<String, String> headers) 
			throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException {
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		// POST and PUT send the XML content as the body. The URI string must be valid, or the
		// HttpPost and HttpPut constructors throw IllegalArgumentException.
		HttpRequest request = new HttpPost(uri);	
		populateHeaders(request, headers);
		return restService.submitREST(xmlContent, request);	
	}
	
	protected HttpResponse doPut(String uri, String xmlContent, Map<String, String> headers) 
			throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException {
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		HttpRequest request = new HttpPut(uri);	
		populateHeaders(request, headers);
		return restService.submitREST(xmlContent, request);	
	}
	
	protected HttpResponse doDelete(String uri, Map<String, String> headers)
			throws FileNotFoundException, IOException, URISyntaxException, JfsHttpException, HttpException {
		IRESTService restService = serviceProvider.getService(IRESTService.class);
		HttpRequest request = new BasicHttpRequest(HTTP.Method.DELETE.name(), uri);		
		populateHeaders(request, headers);
		return restService.submitREST(null, request);		
	}	
	
	/**
	 * A null map adds no headers. addHeader appends rather than replaces, so a name already on the
	 * request ends up twice, and headers are added in the map's iteration order.
	 */
	private void populateHeaders(HttpRequest request, Map<String, String> headers) {
		if(headers != null)
		for(Map.Entry<String, String> entry : headers.entrySet()) {
			request.addHeader(entry.getKey(), entry.getValue());
		}
	}
	
}
