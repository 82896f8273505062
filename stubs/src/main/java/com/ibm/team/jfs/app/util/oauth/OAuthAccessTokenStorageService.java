/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): keeps the OAuth 1.0a access
 * tokens this server holds for its users at its friends (kept in memory, by friend, user and
 * context), and runs the consumer side of the OAuth dance that gets new ones: a request token is
 * fetched from the friend, the user is sent to the friend's authorization page, and the authorized
 * request token that comes back is traded for an access token.
 */
package com.ibm.team.jfs.app.util.oauth;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthAccessTokenStorageService {

	/** How long a request token handed out waits for its authorization (30 minutes). */
	static final long PENDING_LIFETIME_MILLIS = 30L * 60L * 1000L;

	private static final OAuthAccessTokenStorageService INSTANCE = new OAuthAccessTokenStorageService();

	private final Map<String, OAuthAccessToken> accessTokens = new ConcurrentHashMap<String, OAuthAccessToken>();
	private final Map<String, Pending> pendingRequestTokens = new ConcurrentHashMap<String, Pending>();

	private static final class Pending {
		final String key;
		final OAuthRequestToken requestToken;
		final long created = System.currentTimeMillis();

		Pending(String key, OAuthRequestToken requestToken) {
			this.key = key;
			this.requestToken = requestToken;
		}
	}

	protected OAuthAccessTokenStorageService() {
	}

	public static OAuthAccessTokenStorageService instance() {
		return INSTANCE;
	}

	private static String key(IFriend friend, String userId, String context) {
		return friend.getRootServicesLocation() + "\n" + userId + "\n" + (context == null ? "" : context); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the access token the user has at the friend (for the context; null means no
	 *         particular context), or null when none is held
	 */
	public OAuthAccessToken getOAuthAccess(IFriend friend, String userId, String context) {
		return accessTokens.get(key(friend, userId, context));
	}

	/**
	 * The access token the user has at the friend; when none is held and the request token given
	 * is one this service handed out for the same friend, user and context (and the user has
	 * authorized it meanwhile), it is traded for an access token, which is kept.
	 * 
	 * @return the access token, or null when none is held and none could be had
	 */
	public OAuthAccessToken getOAuthAccess(IFriend friend, String userId, String context, String requestToken) throws IOException {
		String key = key(friend, userId, context);
		OAuthAccessToken held = accessTokens.get(key);
		if (held != null || requestToken == null) {
			return held;
		}
		Pending pending = pendingRequestTokens.get(requestToken);
		if (pending == null || !pending.key.equals(key) || isExpired(pending)) {
			return null;
		}
		pendingRequestTokens.remove(requestToken);
		try {
			OAuthAccessToken accessToken = OAuthHelper.exchangeRequestTokenForAccessToken(providerOf(friend), consumerOf(friend),
					pending.requestToken);
			accessTokens.put(key, accessToken);
			return accessToken;
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} catch (JfsHttpException e) {
			throw new IOException(e);
		}
	}

	/** Keeps the access token of the user at the friend. */
	public void storeOAuthAccess(IFriend friend, String userId, String context, OAuthAccessToken accessToken) {
		accessTokens.put(key(friend, userId, context), accessToken);
	}

	/** Forgets the access token of the user at the friend (such as when the friend refused it). */
	public void removeOAuthAccess(IFriend friend, String userId, String context) {
		accessTokens.remove(key(friend, userId, context));
	}

	public String requestAuthenticationURL(IFriend friend, String userId, String context, String appUrl) throws IOException {
		return requestAuthenticationURL(friend, userId, context, appUrl, null, false);
	}

	/**
	 * Gets a new request token from the friend and returns the URL of the friend's page where the
	 * user authorizes it. The friend sends the user back to the chained callback of a proxy when
	 * one is given, else to the application URL, with the authorized token in the query
	 * ("oauth_token"); {@link #getOAuthAccess(IFriend, String, String, String)} then trades it.
	 * 
	 * @param legacyClient a client that passes its own callback to the authorization page: the
	 *            URL is given without one
	 */
	public String requestAuthenticationURL(IFriend friend, String userId, String context, String appUrl, String proxyChainedCallback,
			boolean legacyClient) throws IOException {
		OAuthProviderProperties provider = providerOf(friend);
		OAuthRequestToken requestToken;
		try {
			requestToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumerOf(friend));
		} catch (URISyntaxException e) {
			throw new IOException(e);
		} catch (JfsHttpException e) {
			throw new IOException(e);
		}
		if (requestToken == null) {
			throw new IOException("The friend " + friend.getTitle() + " gave no OAuth request token"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		dropExpired();
		pendingRequestTokens.put(requestToken.token, new Pending(key(friend, userId, context), requestToken));
		String callback = legacyClient ? null : proxyChainedCallback != null ? proxyChainedCallback : appUrl;
		return OAuthHelper.buildAuthorizationRedirectURL(provider, callback, requestToken);
	}

	private static boolean isExpired(Pending pending) {
		return System.currentTimeMillis() - pending.created > PENDING_LIFETIME_MILLIS;
	}

	private void dropExpired() {
		for (Iterator<Pending> it = pendingRequestTokens.values().iterator(); it.hasNext();) {
			if (isExpired(it.next())) {
				it.remove();
			}
		}
	}

	private static OAuthConsumerProperties consumerOf(IFriend friend) {
		return new OAuthConsumerProperties(friend.getOauthConsumerKey(), friend.getOauthConsumerSecret());
	}

	private static OAuthProviderProperties providerOf(IFriend friend) throws IOException {
		RootServicesUtil rootServices = RootServicesUtil.instance(friend.getRootServicesLocation().toString());
		String requestTokenUrl = rootServices.getOauthRequestTokenUrl();
		String authorizationUrl = rootServices.getOauthUserAuthorizationUrl();
		String accessTokenUrl = rootServices.getOauthAccessTokenUrl();
		if (requestTokenUrl == null || authorizationUrl == null || accessTokenUrl == null) {
			throw new IOException("The root services of " + friend.getRootServicesLocation() + " name no OAuth services"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new OAuthProviderProperties(requestTokenUrl, authorizationUrl, accessTokenUrl);
	}
}
