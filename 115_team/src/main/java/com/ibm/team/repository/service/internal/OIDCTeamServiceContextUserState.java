package com.ibm.team.repository.service.internal;

import com.ibm.team.integration.auth.sdk.IJsaPrincipal;
import com.ibm.team.repository.service.internal.util.IteratorEnumeration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * What a background task needs of the request that started it to make outgoing calls for its user
 * when the application runs in OIDC mode: the user's principal (null when the user did not sign in
 * with OAuth 2), the user id, the cookies of the request and the request's URI context.
 */
public class OIDCTeamServiceContextUserState implements TeamServiceContext.ITeamServiceContextUserState {

    private final IJsaPrincipal jsaPrincipal;
    private final String userId;
    private final List<String> cookies;
    private final String sourceUriContext;

    /**
     * jsaPrincipal is null when the user did not sign in with OAuth 2. The other values are taken
     * from the request that started the task.
     */
    public OIDCTeamServiceContextUserState(IJsaPrincipal jsaPrincipal, String userId, List<String> cookies, String sourceUriContext) {
        this.jsaPrincipal = jsaPrincipal;
        this.userId = userId;
        // The list is copied so later changes to the caller's list do not reach the task. Null
        // stays null and means the request had no cookies.
        this.cookies = cookies == null ? null : Collections.unmodifiableList(new ArrayList<String>(cookies));
        this.sourceUriContext = sourceUriContext;
    }

    public IJsaPrincipal getJsaPrincipal() {
        return jsaPrincipal;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * @return a new enumeration of the cookie headers on each call, or null when the request had none
     */
    @Override
    public Enumeration<String> getCookies() {
        // Each call gets a fresh enumeration because an enumeration can be walked only once.
        return cookies == null ? null : new IteratorEnumeration<String>(cookies.iterator());
    }

    @Override
    public String getSourceUriContext() {
        return sourceUriContext;
    }
}
