/*
 * Lets the workbench reuse an open folder browser for an input. It matches only when the editor's
 * id is FolderBrowser.ID, the new input is a URIEditorInput, and both inputs' URIs are equal.
 */
package com.ibm.rdm.ui.explorer;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

public class FolderrMatchingStrategy implements IEditorMatchingStrategy {

    public boolean matches(IEditorReference editorRef, IEditorInput input) {
    	boolean result = false;
        if (editorRef.getId().equals(FolderBrowser.ID)
        		&& input instanceof URIEditorInput) {
        	URI uri = ((URIEditorInput)input).getURI();
        	try {
        		// If the editor's input cannot be restored, getEditorInput throws and the result
        		// stays false.
        		URI editorURI = ((URIEditorInput)editorRef.getEditorInput()).getURI();
        		result = uri.equals(editorURI);
			} catch (PartInitException e) {
				// ignore
			}
        }
        return result; 

    }
}
