/*
 * Extends the HTTP client wrapper with GET and POST overloads that also take a response, earResp.
 * It adds a CALMUnauthorizedException that the GET overload can throw, which applyException then
 * applies to the original request and response.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface ICALMHttpClientWrapperService extends IHttpClientWrapperService {

	HttpResponse getResource(String url,HttpRequest incomingRequest,HttpResponse earResp) throws CALMUnauthorizedException, URISyntaxException, HttpException, IOException, RRSException ;
	
	HttpResponse postResource(String url, String namespace, String redirectLocationURL, 
			String jfsRequestId,HttpRequest incomingRequest, Map<String, String> headers, HttpResponse earResp)  throws Exception;
	
	/**
	 * Accepts the CALMUnauthorizedException declared by getResource above, together with the
	 * original request and response it belongs to.
	 */
	public void applyException(CALMUnauthorizedException e, HttpRequest originalReq, HttpResponse origResponse) throws URISyntaxException, UnsupportedEncodingException;
}
