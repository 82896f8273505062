/*
 * Stand-in for com.ibm.team.integration.auth.sdk.IBearerTokenProvider of the Jazz Security
 * Architecture sign-in SDK (see IJsaPrincipal): gives the OAuth 2 access token an outgoing
 * request sends in its "Authorization: Bearer" header.
 */
package com.ibm.team.integration.auth.sdk;

public interface IBearerTokenProvider {

    /**
     * @param forceRefresh fetch a new token even if the one held is still valid
     * @param targetUri the URI the request goes to
     * @return the access token, or null when the target can't be reached with one
     */
    String provideBearerToken(boolean forceRefresh, String targetUri) throws AuthenticatorException;
}
