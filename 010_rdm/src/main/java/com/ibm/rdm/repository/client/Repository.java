package com.ibm.rdm.repository.client;

import com.ibm.rdm.repository.client.cache.CachingScheme;

import java.net.URL;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;

/**
 * A requirements repository the client is connected to: where it is, who signs in, and the URLs
 * of its services. RepositoryImpl is the implementation; RepositoryList holds the known ones.
 */
public interface Repository extends IRepository {

	/**
	 * The roles a member of a project can have.
	 */
	enum Role {
		/**
		 * The constant's name and the name shown differ here: compare roles by constant, and use
		 * getDisplayName for the server's and the user's string.
		 */
		Reviewer("Commenter"), //$NON-NLS-1$
		Author("Author"), //$NON-NLS-1$
		Administrator("Administrator"); //$NON-NLS-1$

		private final String displayName;

		Role(String displayName) {
			this.displayName = displayName;
		}

		/**
		 * The name the server and the user see for the role.
		 */
		public String getDisplayName() {
			return displayName;
		}
	}

	String getName();

	void setName(String name);

	String getUserId();

	void setUserId(String userId);

	/**
	 * Kept in memory; saveAuthenticationInfo is what puts it in secure storage.
	 */
	String getPassword();

	void setPassword(String password);

	/**
	 * The client API repository at the same URL, signed in as the same user.
	 */
	com.ibm.rdm.client.api.Repository getJFSRepository();

	/**
	 * ClientHttpUtil sends requests through this client. After the URL, credentials, proxy
	 * exclusion or authentication mode change, resetHttpClient makes the next request build a
	 * client with the new settings.
	 */
	HttpClient getHttpClient();

	String getRepoPath();

	boolean isDelegatedAuthentication();

	String getDelegateHeader();

	/**
	 * Requests then carry the delegate header naming the user they are made for.
	 */
	void setDelegatedAuthentication(boolean delegatedAuthentication);

	void setDelegateHeader(String delegateHeader);

	/**
	 * Requests then authenticate with the given OAuth access token and secret (and session
	 * cookies) instead of the user's credentials.
	 */
	void setOauthAccess(String oauthToken, String tokenSecret, org.apache.commons.httpclient.Cookie[] sessionCookies);

	boolean isAvailable();

	void setAvailable(boolean available);

	/**
	 * Listeners of the repository list hear of the change only when notify is set.
	 */
	void setAvailable(boolean available, boolean notify);

	void setURL(URL url);

	/**
	 * Keeps the password in secure storage, or removes it when none is set.
	 */
	void saveAuthenticationInfo();

	/**
	 * Takes the stored password back.
	 */
	void resetAuthenticationInfo();

	/**
	 * Drops the HTTP client, so the next request builds one with the current settings.
	 */
	void resetHttpClient();

	boolean isExcludeFromProxy();

	void setExcludeFromProxy(boolean excludeFromProxy);

	String[] getOAuthCookies();

	List<String> getArchivedProjectNames();

	Project getProjectFromResourceURL(URL resourceURL);

	boolean isProjectURL(URL url);

	boolean isFolderURL(URL url);

	boolean isRepositoryURL(URL url);

	/**
	 * Whether the URL is one of a baseline (snapshot) of the repository.
	 */
	boolean isBaselineUrl(String url);

	URL getResourcesUrl();

	URL getPrivateTagListsCollectionUrl();

	URL getCommentsCollectionUrl();

	URL getPublicBookmarksCollectionUrl();

	URL getPrivateBookmarkListsCollectionUrl();

	/**
	 * RepositoryClient.postToCollection passes the encoded project name here.
	 */
	Project getProject(String projectName);

	Project getProjectFromProjectURL(URL projectURL);

	String[] getAllProjectsNames();

	CachingScheme getCachingScheme();

	void setCachingScheme(CachingScheme scheme);

	URL getResourceQueryUrl();

	URL getResourceSearchUrl();

	URL getResourcesCollectionUrl();

	URL getExtendedResourcesCollectionUrl();

	URL getTeamsUrl();

	URL getIndexingRulesUrl();

	URL getTextIndexingRulesUrl();

	void setVersionCompatible(boolean isVersionCompatible);

	boolean isResourceURL(String url);

	boolean isResourceURL(URL url);

	boolean isWrapperResourceURL(String url);

	void reset();
}
