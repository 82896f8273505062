/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the names of the cookies in
 * which a browser keeps the OAuth access token and secret a server got from a friend. The names
 * are made from the friend's root services URL (so they are the same on every request), and a
 * realm mapping cookie tells which friend the names belong to.
 */
package com.ibm.team.jfs.app.util.oauth;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.util.CookieUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;

public class OAuthCookieNames {

	static final String TOKEN_PREFIX = "jfs_oauth_token_"; //$NON-NLS-1$
	static final String SECRET_PREFIX = "jfs_oauth_secret_"; //$NON-NLS-1$
	static final String REALM_PREFIX = "jfs_oauth_realm_"; //$NON-NLS-1$

	private final String suffix;
	private final String realm;
	private final String cookiePath;

	/**
	 * @param request the request sent to the friend
	 * @param friend the friend the tokens are for
	 * @param contextPath the context path of this application (the path of the cookies)
	 * @param knownFriends the friends tokens are kept for
	 */
	public OAuthCookieNames(HttpRequest request, IFriend friend, String contextPath, Set<IFriend> knownFriends) {
		this.realm = friend.getRootServicesLocation() == null ? String.valueOf(friend.getTitle())
				: friend.getRootServicesLocation().toString();
		this.suffix = Integer.toHexString(realm.hashCode());
		this.cookiePath = contextPath == null || contextPath.length() == 0 ? "/" : contextPath; //$NON-NLS-1$
	}

	public String getAccessTokenName() {
		return TOKEN_PREFIX + suffix;
	}

	public String getAccessTokenSecretName() {
		return SECRET_PREFIX + suffix;
	}

	public String getCookiePath() {
		return cookiePath;
	}

	/** A Set-Cookie value naming the friend (its root services URL) whose tokens the cookies hold. */
	public String getRealmMappingCookie() {
		return CookieUtil.createSetCookieHeader(REALM_PREFIX + suffix, UriUtil.encode(realm), cookiePath, null, true);
	}

	/**
	 * Takes the OAuth token, secret and realm cookies out of the request's Cookie headers (they are
	 * this server's, not the friend's).
	 */
	public static void stripOAuthCookies(HttpRequest request) {
		Header[] headers = request.getHeaders("Cookie"); //$NON-NLS-1$
		if (headers.length == 0) {
			return;
		}
		request.removeHeaders("Cookie"); //$NON-NLS-1$
		for (Header header : headers) {
			List<String> kept = new ArrayList<String>();
			for (String cookie : header.getValue().split(";")) { //$NON-NLS-1$
				String name = cookie.trim();
				if (!(name.startsWith(TOKEN_PREFIX) || name.startsWith(SECRET_PREFIX) || name.startsWith(REALM_PREFIX))
						&& name.length() > 0) {
					kept.add(name);
				}
			}
			if (!kept.isEmpty()) {
				StringBuilder value = new StringBuilder();
				for (String cookie : kept) {
					value.append(value.length() == 0 ? "" : "; ").append(cookie); //$NON-NLS-1$ //$NON-NLS-2$
				}
				request.addHeader("Cookie", value.toString()); //$NON-NLS-1$
			}
		}
	}
}
