/*
 * Sends outgoing requests through an OAuth pass-through client in place of the parent's HTTP path,
 * logging each request and its response. The constructor takes the interactions logger from the
 * service provider and keeps the given response and client, which sendHttpRequest then uses.
 */
package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;
import com.ibm.rdm.fronting.server.core.internal.HttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.util.HttpLoggingUtil;
import com.ibm.team.jfs.app.oauth.OAuthPassthruClient;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;

public class OauthHtppClientWrapperService extends HttpClientWrapperService {
	
	private HttpResponse originalResponse;
	private OAuthPassthruClient passThru;

	
	public OauthHtppClientWrapperService(IInternalServiceProvider serviceProvider, HttpResponse response, OAuthPassthruClient passThru) {
		super(serviceProvider, serviceProvider.getService(IInteractionsLogger.class));
		this.originalResponse = response;
		this.passThru = passThru;
	}
	
	@Override
	protected HttpResponse sendHttpRequest(HttpUriRequest jfsRequest, HttpRequest incomingRequest) throws HttpException,
	IOException, URISyntaxException {
		
		// Do not follow redirects automatically
		HttpClientParams.setRedirecting(jfsRequest.getParams(), false);

		HttpLoggingUtil.logRequest(logger, jfsRequest, " JFS REQUEST "); //$NON-NLS-1$
		// Because redirect following was turned off on this request's params, a redirect status
		// comes back to the caller as the response itself rather than being followed here.
		HttpResponse jfsResponse = passThru.send(jfsRequest); 
		HttpLoggingUtil.logResponse(logger, jfsRequest, jfsResponse," JFS RESPONSE "); //$NON-NLS-1$
		return jfsResponse;	
	}
}
