package com.ibm.rdm.repository.client;

import com.ibm.rdm.repository.client.cache.CachingScheme;

import java.net.URL;

import org.apache.commons.httpclient.HttpClient;

/**
 * A requirements repository the client is connected to: where it is, who signs in, and the URLs
 * of its services. RepositoryImpl is the implementation; RepositoryList holds the known ones.
 */
public interface Repository extends IRepository {

	String getName();

	void setName(String name);

	String getUserId();

	void setUserId(String userId);

	String getPassword();

	void setPassword(String password);

	/**
	 * The client API repository at the same URL, signed in as the same user.
	 */
	com.ibm.rdm.client.api.Repository getJFSRepository();

	HttpClient getHttpClient();

	String getRepoPath();

	boolean isDelegatedAuthentication();

	String getDelegateHeader();

	boolean isAvailable();

	void setAvailable(boolean available);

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

	boolean isResourceURL(String url);

	boolean isWrapperResourceURL(String url);

	void reset();
}
