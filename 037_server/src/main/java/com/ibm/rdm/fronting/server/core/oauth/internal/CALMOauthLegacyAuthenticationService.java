/*
 * Implements the authentication service as a no-op: authenticateRequest leaves the outgoing
 * request as it is, so no OAuth credentials are added. Construction still goes through the shared
 * OAuth base class.
 */
package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.core.internal.ICALMAuthenticationService;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpRequest;

public class CALMOauthLegacyAuthenticationService extends OauthAuthenticationService implements ICALMAuthenticationService {

	public CALMOauthLegacyAuthenticationService(IInternalServiceProvider serviceProvider) {
		super(serviceProvider);
	}

	/**
	 * Does not sign the outgoing request.
	 */
	public void authenticateRequest(HttpRequest outgoingRequest, HttpRequest incomingRequest) throws IOException, URISyntaxException {

	}

}
