package com.ibm.team.repository.service.internal.identity;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request that acts for another identity than the one the container authenticated (an asserted
 * identity, the guest user...): its remote user, principal and roles are the identity's.
 */
public class DelegatedHttpRequest extends HttpServletRequestWrapper {

    private final UserIdentity identity;

    public DelegatedHttpRequest(HttpServletRequest request, UserIdentity identity) {
        super(request);
        // Checked here because every overridden method below reads the identity without a null
        // check.
        if (identity == null) {
            throw new IllegalArgumentException("identity must not be null"); //$NON-NLS-1$
        }
        this.identity = identity;
    }

    public UserIdentity getIdentity() {
        return identity;
    }

    @Override
    public String getRemoteUser() {
        return identity.getUserId();
    }

    @Override
    public Principal getUserPrincipal() {
        final String name = identity.getUserId();
        // A null user id gives no principal, as for an unauthenticated request, instead of a
        // principal whose name is null.
        if (name == null) {
            return null;
        }
        return new Principal() {
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    @Override
    public boolean isUserInRole(String role) {
        // Roles come only from the identity, so the container's roles for the wrapped request are
        // never consulted.
        return identity.isInRole(role);
    }
}
