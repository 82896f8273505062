/*
 * Decides whether an open search browser editor can be reused for a new input: the input must be a
 * URI editor input, and a repository HEAD request on that URI must report the folder or project
 * MIME type.
 */
package com.ibm.rdm.ui.search;

import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;

public class FolderrMatchingStrategy implements IEditorMatchingStrategy {  
	public static final String FOLDER_MIME_TYPE = MimeTypeRegistry.FOLDER.getMimeType();
	public static final String PROJECT_MIME_TYPE = MimeTypeRegistry.PROJECT.getMimeType();
			
	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		boolean result = false;
		// Only search browser editors are considered, and only URI inputs, because the URI is what
		// can be turned into a URL for the request.
		if(editorRef.getId().equals(SearchBrowser.ID) && input instanceof URIEditorInput) {  
			URI uri =  (( URIEditorInput) input).getURI();  
			try {
				// A malformed URI or a failed request is swallowed, leaving result false, so the
				// editor is treated as not matching.
				Token token = RepositoryClient.INSTANCE.head(new URL(uri.toString()));
				result = FOLDER_MIME_TYPE.equals(token.getMimeType()) || PROJECT_MIME_TYPE.equals(token.getMimeType());
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}
		}  
		return result;  
	}
}
