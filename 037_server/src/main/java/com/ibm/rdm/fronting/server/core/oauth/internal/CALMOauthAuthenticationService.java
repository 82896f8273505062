/*
 * Signs an outgoing request with OAuth on behalf of the caller of an incoming one. The access
 * token is taken from the incoming request and the consumer properties from the inherited service.
 * Both are used to add an Authorization header to the outgoing request.
 */
package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.core.internal.ICALMAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;

public class CALMOauthAuthenticationService extends OauthAuthenticationService implements ICALMAuthenticationService {

	public CALMOauthAuthenticationService(IInternalServiceProvider serviceProvider) {
		super(serviceProvider);
	}

	public void authenticateRequest(HttpRequest outgoingRequest, HttpRequest incomingRequest) throws IOException, URISyntaxException {
		OAuthAccessToken accessToken = getAccessToken(incomingRequest);
		OAuthConsumerProperties consumer = getConsumer();
		OAuthHelper.addAuthorizationHeader(outgoingRequest, consumer, accessToken, false);
	}

}
