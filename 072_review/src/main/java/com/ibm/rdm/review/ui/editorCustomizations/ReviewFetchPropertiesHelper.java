/*
 * Answers property fetches for review artifacts from the review's own data rather than from the
 * repository. The URL's query is dropped first. If the review has no artifact for that URL, the
 * default helper performs the fetch. Otherwise a new entry of the requested type is filled with
 * the URL and with the artifact's name, content type, last-modified date and description. It also
 * gets a resource context id and last-modified user from the URL's project, and the artifact's URI
 * as content source.
 */
package com.ibm.rdm.review.ui.editorCustomizations;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.FolderProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.DefaultFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.IFetchPropertiesHelper;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.ui.ReviewLoader;

import java.net.URI;

public class ReviewFetchPropertiesHelper extends IFetchPropertiesHelper.AbstractFetchPropertiesHelper {

	private ReviewLoader reviewLoader;

	public ReviewFetchPropertiesHelper(ReviewLoader reviewLoader) {
		this.reviewLoader = reviewLoader;
	}

	public Entry fetch(Repository repository, String url,
			FetchProperties.CachingPolicy cachingPolicy,
			Class<? extends Entry> entryType) {
		// The URL is cut at the first '?', so a/b?rrc:review=x becomes a/b and review-tagged URLs
		// resolve to the plain artifact URL.
		int queryIndex = url.indexOf("?"); //$NON-NLS-1$
		if (queryIndex != -1) {
			url = url.substring(0, queryIndex);
		}

		ArtifactInfo artifact = reviewLoader.getReviewArtifact(url);
		
		if(artifact == null) {
			// The fallback fetch receives the query-less URL and does not use entryType.
			return DefaultFetchPropertiesHelper.INSTANCE.fetch(repository, url, cachingPolicy);
		}
		
		Entry newEntry = null;
		try {
			// The entry is created through the public no-argument constructor of entryType.
			newEntry = entryType.newInstance();
		} catch (InstantiationException e) {

		} catch (IllegalAccessException e) {

		}
		newEntry.setRepository(repository);

		newEntry.setProperty(ResourceProperties.URL, URI.create(url));
		newEntry.setProperty(ResourceProperties.NAME, artifact.getName());
		newEntry.setProperty(ResourceProperties.CONTENT_TYPE, artifact.getContentType());

		// The context id is set only when the URL maps to a project. The user is set only when
		// that project also resolves the artifact's last modifier.
		Project project = ProjectUtil.getInstance().getProject(url);
		if (project != null) {
			newEntry.setProperty(ResourceProperties.RESOURCE_CONTEXT_ID,
					ProjectUtil.getInstance().getResourceContextId(project.getJFSProject()), true);
			User user = ProjectUtil.getInstance().getUser(project.getJFSProject(), artifact.getLastModifiedBy());
			if(user != null)
				newEntry.setProperty(ResourceProperties.LAST_MODIFIED_BY, user, true);
		}

		newEntry.setProperty(ResourceProperties.LAST_MODIFIED, artifact.getLastModifiedDate());
		String description = artifact.getDescription();
		// The summary is set only when the artifact has a description.
		if (description != null){
			newEntry.setProperty(FolderProperties.SUMMARY,
					artifact.getDescription());
		}

		// The content source is the artifact's URI from the review, which can differ from the URL
		// the entry is keyed by.
		newEntry.addContentSrc(artifact.getURI());
		
		return newEntry;
	}

}
