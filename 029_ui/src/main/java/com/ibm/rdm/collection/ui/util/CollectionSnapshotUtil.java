/*
 * Resolves the repository entry to show for an artifact in a collection. When the collection is
 * tied to a project snapshot that the artifact's project knows as a baseline, the artifact is
 * fetched as it stood in that baseline; otherwise its current version is fetched. getBaselineEntry
 * looks up the baseline entry for a collection's snapshot in the collection's own project.
 */
package com.ibm.rdm.collection.ui.util;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.CollectionMessages;
import com.ibm.rdm.collection.ui.CollectionUIPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

public class CollectionSnapshotUtil {

	/**
	 * Returns null when either argument is null, when the URL is malformed (logged), when no
	 * project is found for the URL, or when a fetch finds nothing.
	 */
	public static Entry getCorrectEntryVersion(ArtifactCollection collection, String artifactURLString,
			URLRedirector urlRedirector) {
		Entry artifactEntry = null;
		if (artifactURLString != null && collection != null) {
			try {
				URL artifactURL = new URL(artifactURLString);
				Project proj = ProjectUtil.getInstance().getProject(artifactURL);
				if (proj != null) {
					com.ibm.rdm.client.api.Project project = proj.getJFSProject();
					// The snapshot counts only if the artifact's own project has a baseline with
					// the snapshot's URI; otherwise the else branch fetches the live version.
					if (collection.getProjectSnapshot() != null && BaselineUtil.getBaselineEntry(project, collection.getProjectSnapshot().getUri().toString()) != null)
					{
						artifactEntry = FetchProperties.fetchInBaseline(RepositoryList.getInstance().findRepositoryForResource(artifactURL).getJFSRepository(), artifactURL.toString(), collection.getProjectSnapshot().getUri().toString());
						if (artifactEntry != null){
							String revision = artifactEntry.getResourceRevisionID();
							if (revision != null) {
								// When the baseline entry carries a revision id, its URL property
								// is replaced by the revision-specific URI, so the entry points at
								// that exact revision.
								URI url = URI.create(ResourceUtil.getRevisionUri(artifactURL.toString(), revision));								
								// The property is set on the result of copy(), not on the fetched
								// entry.
								artifactEntry = artifactEntry.copy();
								artifactEntry.setProperty(ResourceProperties.URL, url, true);
							}	
						} else {				
							// The artifact is absent from the snapshot, so its current version is
							// fetched and its shown name gets a space and the not-in-snapshot
							// message appended.
							artifactEntry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(artifactURL).getJFSRepository(), artifactURL.toString());
							if (artifactEntry != null) {
								artifactEntry = artifactEntry.copy();
								artifactEntry.setProperty(ResourceProperties.NAME, artifactEntry.getShortName() + RDMConstants.SPACE + CollectionMessages.AssociateProjectSnapshotAction_NotInSnapshot, true);					
							}											
						}			
					} else {
						artifactEntry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(artifactURL).getJFSRepository(),artifactURL.toString());
					}
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log(CollectionUIPlugin.getPluginId(), e);
			}
		}
		
		return artifactEntry;
	}
	
	public static BaselineEntry getBaselineEntry(ArtifactCollection collection) {
		BaselineEntry entry = null;
		Artifact snapshot = collection.getProjectSnapshot();
		if (snapshot != null) {
			// Looks the project up from the collection's resource URI, not from an artifact, and
			// assumes a project is found there.
			com.ibm.rdm.client.api.Project project = ProjectUtil.getInstance().getProject(collection.eResource().getURI().toString()).getJFSProject();
			entry = BaselineUtil.getBaselineEntry(project, snapshot.getUri().toString());
		}
		return entry;
	}
}
