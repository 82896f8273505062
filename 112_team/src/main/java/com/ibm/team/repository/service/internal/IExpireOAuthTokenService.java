/*
 * Expires an OAuth request token for the named friend provider, failing with OAuthException or
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;

import net.oauth.OAuthException;

public interface IExpireOAuthTokenService
{
	 void expireToken(String requestToken, String friendProviderName) throws OAuthException, TeamRepositoryException;
}
