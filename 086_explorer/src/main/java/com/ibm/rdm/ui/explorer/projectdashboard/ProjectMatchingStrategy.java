package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

/**
 * Lets an open project editor be reused when the new input is the same URI, or a folders URL that
 * resolves to the same project.
 */
public class ProjectMatchingStrategy implements IEditorMatchingStrategy {

	public static final String PROJECT_MIME_TYPE = MimeTypeRegistry.PROJECT
			.getMimeType();

	public boolean matches(IEditorReference editorRef, IEditorInput input) {

		// Only project editors are ever matched.
		if (!editorRef.getId().equals("com.ibm.rdm.ui.explorer.ProjectEditor")) //$NON-NLS-1$
			return false;

		if (!(input instanceof URIEditorInput)) {
			return false;
		}

		URI uri = ((URIEditorInput) input).getURI();
		URI editorURI;
		try {
			editorURI = ((URIEditorInput) editorRef.getEditorInput())
					.getURI();
			// Identical URIs match right away, without any repository lookup.
			if (uri.equals(editorURI)) {
				return true;
			}
		} catch (PartInitException e) {
			return false;
		}
		try {
			URL url = new URL(uri.toString());
			Repository repository = RepositoryList
					.getInstance().findRepositoryForResource(url);
			if (repository == null) {
				return false;
			} else {
				//check to find out if the URI for the new editor input is a repository URL or if it is a Folders URL, in which case it will be resolved into a project URL.
				URL teamsURL = repository.getTeamsUrl();
				// A URL containing the repository's teams URL counts as a project URL; having
				// failed the equality test above, it never matches.
				boolean isProjectUrl = uri.toString().indexOf(
						teamsURL.toString()) != -1; 
				boolean isRepositoryURL = isRepositoryURL(new URL(uri
						.toString()));
				boolean isFoldersUrl = url.toString().indexOf("/rdm/folders/") != -1; //$NON-NLS-1$
				
				// default value for flag
				boolean haveProjectURL = false;
				
				// Only folders URLs that are neither project nor repository URLs are resolved to a
				// project via the server.
				if ( !isProjectUrl && !isRepositoryURL && isFoldersUrl ) {
					// the new editor input is a Folders URL and needs to be resolved to a Project URL
					Project project = ProjectUtil.getInstance().getProject(
							url);
					if (project != null && project.getURL() != null) {
						// check to see if the project linked to the new editor input matches the
						// project linked to the current editor
						haveProjectURL = project.getURL().equals(new URL(editorURI.toString()));
					}
					
				} 
				
				if (isProjectUrl) {
					// project URLs that differ from the editor's URI do not match
					return false;
				} else if ( ! isFoldersUrl) {
					return false;
				} else {
					// active editor was for the same project represented by the new editor input
					return  haveProjectURL; 
				}
				
			}
		} catch (MalformedURLException e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			return false;
		}
	}

	private boolean isRepositoryURL(URL url) {
		if (RepositoryList.getInstance()
				.getRepository(url) != null) {
			return true;
		} else {
			return false;
		}
	}
}
