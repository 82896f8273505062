/*
 * Derives a display name for an editor input URI from the repository. A project URL yields the
 * project's name; any other resource yields the short name of an entry fetched with its title
 * property. A single shared instance is exposed.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;

public class DefaultPathEditorInputNameProvider implements
		IEditorInputNameProvider {

	public static IEditorInputNameProvider INSTANCE = new DefaultPathEditorInputNameProvider();
	
	private DefaultPathEditorInputNameProvider() {}
	
	public String getName(URI uri) {
		try {
			String title = null;
			URL url = new URL(uri.toString());
			// If no repository matches, the URI is handled as an ordinary resource rather than a
			// project.
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
			if (repository != null && repository.isProjectURL(url)) {
				Project project = Factory.createProject(url);
				if (project != null) {
					title = project.getName();
				}
			} else {
				String uriStr = uri.toString();
				// A revision URI is reduced to its base URI before the title is fetched.
				if (ResourceUtil.isRevision(uriStr)) {
					url = new URL(ResourceUtil.getUriWithoutRevision(uriStr));
				} 
				Entry entry = FetchProperties.fetch(
						url, null, new QueryProperty[] { ResourceProperties.TITLE });
				if (entry != null) {
					title = entry.getShortName();
				} 			
			}
			// null when the project or entry lookup found nothing.
			return title;
		} catch (MalformedURLException e) {
			// Don't need to report this error, because we won't be able to load the resource anyway
			return null;
		}
	}

}
