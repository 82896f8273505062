package com.ibm.rdm.fronting.server.core.oauth.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedAuthenticationService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.IOException;

import org.apache.http.HttpRequest;

/**
 * For users who are pre-authorized: outgoing requests are signed with a blank token and secret
 * instead of the stored one.
 */
public class PreAuthorizedOauthAuthenticationService extends OauthAuthenticationService implements IPreAuthorizedAuthenticationService{
	public PreAuthorizedOauthAuthenticationService(IInternalServiceProvider serviceProvider) {
		super(serviceProvider);
	}
	
	/**
	 * Ignores any token on the request; each call returns a new OAuthAccessToken with empty
	 * strings.
	 */
	@Override
	protected OAuthAccessToken getAccessToken(HttpRequest incomingRequest)
			throws IOException {
		//return an empty token since the user is preauthorized and we don't need an access token.
		return new OAuthAccessToken("", "");
	}
}
