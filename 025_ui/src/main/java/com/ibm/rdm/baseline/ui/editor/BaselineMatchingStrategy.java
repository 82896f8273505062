/*
 * Decides whether an already open baseline editor should be reused for a new input. Only editors
 * with BaselineEditor's ID and URIEditorInput inputs whose URI ends in one segment after
 * "/baselines/" are considered. An identical URI matches at once. Otherwise a PathEditorInput's
 * baseline entry, either taken from its data or fetched from the repository, matches when its
 * project URL equals the open editor's project URL. So a different baseline of the same project is
 * opened in that project's existing editor.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.utils.PathEditorInput;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class BaselineMatchingStrategy implements IEditorMatchingStrategy {
	public static final String PROJECT_MIME_TYPE = MimeTypeRegistry.PROJECT.getMimeType();
	

	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		if(editorRef.getId().equals(BaselineEditor.ID)) {
			if (input instanceof URIEditorInput) {
				URI uri = ((URIEditorInput)input).getURI();
				
				String uriString = uri.toString();
				
				// only a single baseline resource is matched
				if (uriString.matches("^.*/baselines/[^/]+$")) {  //$NON-NLS-1$
					try {
						URIEditorInput editorInput = (URIEditorInput) editorRef.getEditorInput();
						URI editorURI = editorInput.getURI();
						if (uri.equals(editorURI))
						{
							return true;
						}
						
						if (!(input instanceof PathEditorInput)) return false;
						
						Entry baselineEntry = null;
						Object data = ((PathEditorInput)input).getData();
						// Data that is already a BaselineEntry is used as it is; any other data
						// makes the entry be fetched from the repository holding the URI.
						if (data instanceof BaselineEntry) baselineEntry = (Entry)data;
						else baselineEntry = FetchProperties.fetch(RepositoryList.getInstance().findRepositoryForResource(uri.toString()).getJFSRepository(), uri.toString(), BaselineEntry.class);
						if (baselineEntry == null) return false;
						
						// getEditor(false) does not restore the editor, so an editor that has not
						// been instantiated never matches.
						BaselineEditor editor = (BaselineEditor)editorRef.getEditor(false);
						if (editor == null) return false;
						
						Project editorProject = (Project)editor.getAdapter(Project.class);
						if (editorProject == null) return false;
						
						return  baselineEntry.getProject().getUrl().equals(editorProject.getUrl());
					} catch (PartInitException e) {
						return false;
					}
				}
			}
			
			return false;
		}
		
		return false;
	}
}
