/*
 * Collects string constants for one XML vocabulary: a prefix, its namespace URI and the local
 * names of its elements. The values are bare local names, so a namespace-aware lookup needs
 * NAMESPACE_URI alongside them, because a prefix is only a document-local alias and does not
 * identify the namespace by itself.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs.constants;

public interface JFS {

	public final static String NAMESPACE = "jfs";
	public final static String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	
	//Elements
	public static final String OAUTH_REQUEST_TOKEN_URL = "oauthRequestTokenUrl"; //$NON-NLS-1$
	public static final String OAUTH_ACCESS_TOKEN_URL = "oauthAccessTokenUrl"; //$NON-NLS-1$
	public static final String OAUTH_REALM_NAME = "oauthRealmName"; //$NON-NLS-1$
	public static final String OAUTH_DOMAIN = "oauthDomain"; //$NON-NLS-1$
	public static final String OAUTH_USER_AUTHORIZATION_URL = "oauthUserAuthorizationUrl"; //$NON-NLS-1$
	public static final String OAUTH_REQUEST_CONSUMER_KEY_URL = "oauthRequestConsumerKeyUrl"; //$NON-NLS-1$
	public static final String USERS = "users"; //$NON-NLS-1$
	public static final String CURRENT_USER = "currentUser"; //$NON-NLS-1$
	public static final String STORAGE = "storage"; //$NON-NLS-1$
	public static final String QUERY = "query"; //$NON-NLS-1$
	public static final String HISTORY = "history"; //$NON-NLS-1$
	public static final String SEARCH = "search"; //$NON-NLS-1$
	/**
	 * Hyphenated, unlike the camel-case names above; XML names are case- and character-exact, so
	 * the value must match as written.
	 */
	public static final String PROJECT_AREAS = "project-areas"; //$NON-NLS-1$
}
