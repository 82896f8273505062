package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates the client's objects.
 */
public class Factory {

	private Factory() {
	}

	/**
	 * A new project object for the named project of the repository. Its URL is the one the
	 * server gives the project, or, for a project the server does not know, the project's path
	 * under the repository's teams.
	 */
	public static Project createProject(Repository repository, String name) {
		URL url = null;
		try {
			// The server's URL for the project is preferred. Only a name the server does not know
			// gets a URL built under the teams URL.
			com.ibm.rdm.client.api.Project jfsProject = repository.getJFSRepository().getProject(name);
			// The encoded name is resolved relative to the teams URL.
			url = jfsProject != null ? new URL(jfsProject.getUrl()) : new URL(repository.getTeamsUrl(), ProjectUtil.getEncodedProjectName(name));
		} catch (MalformedURLException e) {
			// On a malformed URL the project is still made, with a null URL.
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}
		return new ProjectImpl(repository, name, url);
	}

	/**
	 * The project at a project URL of a known repository, or null.
	 */
	public static Project createProject(URL projectURL) {
		// Null when no known repository holds the URL.
		Repository repository = RepositoryList.getInstance().findRepositoryForResource(projectURL);
		return repository == null ? null : repository.getProjectFromProjectURL(projectURL);
	}

	/**
	 * A new repository object for the repository at the URL, signed in as the user; its stored
	 * password, if any, is loaded.
	 */
	public static Repository createRepository(String name, String userId, URL url) {
		// RepositoryImpl takes its arguments in the order url, userId, name.
		return new RepositoryImpl(url, userId, name);
	}

	/**
	 * The resource at the URL; its name, project and type are known once fetched.
	 */
	public static Resource createResource(URL url) {
		return new ResourceImpl(url);
	}

	/**
	 * The folder at the URL; its name, project and type are known once fetched.
	 */
	public static Folder createFolder(URL url) {
		return new FolderImpl(url);
	}
}
