/*
 * Stand-in for com.ibm.team.integration.auth.sdk.IJsaPrincipal of the sign-in
 * sign-in SDK (client of the OpenID Connect authorization server; its other pieces and the
 * libraries they rest on are in no part): the user a request was authenticated for by the
 * authorization server. Members are the ones the team server and the SDK's own files call.
 */
package com.ibm.team.integration.auth.sdk;

import java.security.Principal;

public interface IJsaPrincipal extends Principal {

    /** How the user of the principal was authenticated. */
    public enum AuthenticationType {
        /** Signed in through the authorization code flow of the browser. */
        AUTH_CODE
    }

    String getUserId();

    /** @return the id of the client the access token of the principal was issued to */
    String getAuthorizingClientId();

    /** @return whether the principal is the application itself rather than a person */
    boolean isFunctionalUser();

    AuthenticationType getUserAuthenticationType();
}
