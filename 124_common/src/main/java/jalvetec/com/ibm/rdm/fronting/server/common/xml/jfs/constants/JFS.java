/*
 * Holds string constants for one XML vocabulary: its namespace prefix and URI, six OAuth-related
 * element names, and names for users, current user, storage, query, history, search and project
 * areas. The values are bare local names with no prefix, so each one identifies a node only when
 * paired with NAMESPACE_URI.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs.constants;

/**
 * Constants for Jazz Foundation Services (JFS).
 */
public interface JFS {
	
	public static final String NAMESPACE = "jfs"; //$NON-NLS-1$
	public static final String NAMESPACE_URI = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
	public static final String OAUTH_REQUEST_TOKEN_URL = "oauthRequestTokenUrl";
	public static final String OAUTH_ACCESS_TOKEN_URL = "oauthAccessTokenUrl";
	public static final String OAUTH_REALM_NAME = "oauthRealmName";
	public static final String OAUTH_DOMAIN = "oauthDomain";
	public static final String OAUTH_USER_AUTHORIZATION_URL = "oauthUserAuthorizationUrl";
	public static final String OAUTH_REQUEST_CONSUMER_KEY_URL = "oauthRequestConsumerKeyUrl";
	
	public static final String USERS = "users";
	public static final String CURRENT_USER = "currentUser";
	public static final String STORAGE = "storage";
	public static final String QUERY = "query";
	public static final String HISTORY = "history";
	public static final String SEARCH = "search";
	public static final String PROJECT_AREAS = "project-areas";
}
