package com.ibm.team.repository.service.internal.userregistry.jetty;

import java.io.IOException;
import java.security.Principal;

/**
 * The user realm of the Jetty server the repository runs in, as the Jetty user registry uses it:
 * the realm's user configuration (a properties text of "user: password[, role...]" lines, see
 * {@link JettyConfigHelper}), authentication and roles. The server hosting the repository
 * provides it.
 */
public interface TeamRealmProxy {

    /**
     * The realm's current user configuration text.
     */
    String getConfig();

    /**
     * Replaces the realm's user configuration (and stores it).
     */
    void setConfig(String config) throws IOException;

    /**
     * Authenticates the user with the credentials; the authenticated principal, or null when the
     * credentials are wrong. The request may be null.
     */
    Principal authenticate(String userId, Object credentials, Object request);

    /**
     * The principal of the user, or null for an unknown user.
     */
    Principal getPrincipal(String userId);

    /**
     * Whether the given principal holds the named role in this realm.
     */
    boolean isUserInRole(Principal user, String roleName);
}
