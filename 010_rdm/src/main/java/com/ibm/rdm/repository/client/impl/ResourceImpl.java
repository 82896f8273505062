package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.net.URL;

/**
 * A resource known by its URL, with the name, project and MIME type known of it.
 */
public class ResourceImpl implements Resource {

	protected URL url;
	protected String projectName;
	protected String name;
	protected String mimeType;

	public ResourceImpl(URL url) {
		this.url = url;
	}

	public ResourceImpl(URL url, String projectName, String name) {
		this(url);
		this.projectName = projectName;
		this.name = name;
	}

	public ResourceImpl(URL url, String projectName, String name, String mimeType) {
		this(url, projectName, name);
		this.mimeType = mimeType;
	}

	public URL getURL() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getProjectName() {
		return projectName;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * The known repository that holds the URL, or null.
	 */
	public Repository getRepository() {
		return RepositoryList.getInstance().findRepositoryForResource(url);
	}

	public String toString() {
		return String.valueOf(url);
	}
}
