package com.ibm.rdm.ui;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.listener.QueuedBatchResourceEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeListener;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryListEvent;
import com.ibm.rdm.repository.client.utils.RepositoryListListener;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;

/**
 * A simple instantiation of ResourceChangeListener that closes editors for
 * deleted url (and their contents).
 */
public class ResourceListener implements ResourceChangeListener,
		RepositoryListListener {

	/**
	 * For some files, on a delete event of an artifact controlled by that file
	 * we will not close editors which refer to that file. These would usually
	 * represent objects that are changed as a consequence of a delete.
	 */
	private static Set<String> CONTENT_TYPES_TO_EXCLUDE_FROM_EDITOR_CLOSE_ON_DELETE = new HashSet<String>(
			Arrays.asList(MimeTypeRegistry.BASELINE.getMimeType()));

	public ResourceListener() {
	}

	/**
	 * Only deletes are acted on; other event types are ignored.
	 */
	public void repositoryChanged(ResourceEvent event) {
		// event type 1 is a delete
		if (event.eventType == 1) {
			urlDeleted(event.url, event.contentType);
		}
	}

	public void repositoryChanged(QueuedBatchResourceEvent event) {
		// do nothing
	}

	public boolean canProcessQueuedEvents() {
		return false;
	}

	private void urlDeleted(URL url, String contentType) {
		/* If it is one of the exceptions, don't close editors, abort. */
		if (CONTENT_TYPES_TO_EXCLUDE_FROM_EDITOR_CLOSE_ON_DELETE
				.contains(contentType)) {
			return;
		}

		// Every open editor is checked against the single deleted URL.
		List<IEditorReference> references = EditorUtil.getEditorReferences();
		for (int i = 0; i < references.size(); i++) {
			closeEditorsForDeletedURL(url, references.get(i));
		}
	}

	private void closeEditorsForDeletedURL(URL url, IEditorReference reference) {
		boolean needClose = false;

		// find the editor input URI
		URI uri = EditorUtil.getEditorInputURI(reference);

		if (uri != null) {

			// If this artifact's URL IS the deleted URL, needClose -> true
			if (uri.toString().toLowerCase()
					.startsWith(url.toString().toLowerCase())) {
				needClose = true;
			} else {
				/*
				 * If this artifact's URL is controlled by the same repository
				 * as the deleted URL, do the following: -> find the project of
				 * the deleted URL. -> find the project of this artifact's URL.
				 * -> if the deleted URL is the same as the project of this
				 * artifact's URL, then set needClose -> true.
				 */

				Repository resourceRepo = RepositoryList.getInstance()
						.findRepositoryForResource(uri.toString());
				// A deleted URL under the repository's project areas URL is a project. Editors
				// whose resource lies in that project are closed. This project URL comparison is
				// exact and case-sensitive, unlike the prefix checks.
				if (resourceRepo != null && url.toString().toLowerCase()
						.startsWith(resourceRepo.getJFSRepository().getProjectAreasUrl().toLowerCase())) {
					Project resourceProject = ProjectUtil.getInstance()
							.getProject(uri.toString());
					needClose = resourceProject != null
							&& resourceProject.getJFSProject().getUrl()
									.equals(url.toString());
				}
			}
		}

		if (needClose) {
			closeEditor(reference);
		}
	}
	
	private void closeEditor(final IEditorReference reference)
	{
		// syncExec runs the close on the UI thread and blocks this listener until it is done.
		Display.getDefault().syncExec(new Runnable(){

			public void run() {
				EditorUtil.closeEditor(reference);				
			}
			
		});
			
	}
	
	/**
	 * Returns true when the editor should stay open: the user dashboard, editors without an input
	 * URI, and editors whose input lies under a listed repository.
	 */
	private boolean isInValidRepository(IEditorReference reference)
	{
		
		if(reference.getId().equals("com.ibm.rdm.ui.explorer.userdashboard.UserDashboard")) //$NON-NLS-1$
		{
			// the user dashboard is always kept open
			return true;
		}
		else
		{
			URI editorURI = EditorUtil.getEditorInputURI(reference);
			if(editorURI == null)
			{
				/* Input URI is null- weird, let it live.*/
				return true;
			}
			
			boolean isProjectEditor = "com.ibm.rdm.ui.explorer.ProjectEditor".equals(reference.getId()); //$NON-NLS-1$
			List<Repository> repos = RepositoryList.getInstance().getRepositories();
			for(int i=0; i<repos.size(); i++)
			{
				// Project editors are matched against the repository's teams URL; all other
				// editors are matched against its JFS resources URL.
				String resourceURL = isProjectEditor ? repos.get(i).getTeamsUrl().toString() : 
						repos.get(i).getJFSRepository().getResourcesUrl();
				if(editorURI.toString().toLowerCase().startsWith(resourceURL.toLowerCase()))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	public void repositoryListChanged(RepositoryListEvent event) {

		// close any editors whose repository has been removed
		List<IEditorReference> references = EditorUtil.getEditorReferences();
		for (int i = 0; i < references.size(); i++) {
			if(!isInValidRepository(references.get(i)))
			{
				closeEditor(references.get(i));
			}
		}

		// set a new default repository if needed
		Repository defaultRepository = RepositoryList.getInstance().getDefaultRepository();
		if (defaultRepository != null && !defaultRepository.isAvailable()) {

			// The first available repository in list order becomes the default. If none is
			// available, the default is left unchanged.
			Iterator iterator = RepositoryList.getInstance().getRepositories().iterator();
			while (iterator.hasNext()) {
				Repository repo = (Repository) iterator.next();
				if (repo.isAvailable()) {
					RepositoryList.getInstance().setDefaultRepository(repo);
					break;
				}
			}
		}
		// State is saved after every list change, whether or not the default changed.
		RDMUIPlugin.getDefault().saveRepositoryState();
	}
}
