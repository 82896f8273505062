package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.repository.service.internal.util.IteratorEnumeration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * What a background task needs of the request that started it to make outgoing calls for its user
 * with OAuth 1: the user id, the cookies of the request, the request's URI context and the OAuth
 * access token the request came with (null when it had none).
 */
public class OAuth1TeamServiceContextUserState implements TeamServiceContext.ITeamServiceContextUserState {

    private final String userId;
    private final List<String> cookies;
    private final String sourceUriContext;
    private final OAuthAccessToken accessToken;

    public OAuth1TeamServiceContextUserState(String userId, List<String> cookies, String sourceUriContext, OAuthAccessToken accessToken) {
        this.userId = userId;
        // The list is copied so later changes to the caller's list do not reach the task. Null
        // stays null and means the request had no cookies.
        this.cookies = cookies == null ? null : Collections.unmodifiableList(new ArrayList<String>(cookies));
        this.sourceUriContext = sourceUriContext;
        this.accessToken = accessToken;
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

    public OAuthAccessToken getAccessToken() {
        return accessToken;
    }
}
