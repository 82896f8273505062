/*
 * Decides whether an open editor already shows a given input: first by equals, then, when both
 * inputs are URIEditorInput, by comparing their URI adapters, each falling back to getURI when the
 * adapter is null.
 */
package com.ibm.rdm.ui.utils;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

/**
 * Compares two editor inputs that may be referencing the same file
 * 
 *
 */
public class TempFileMatchingStrategy implements IEditorMatchingStrategy {

	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		IEditorInput editorInput;
		try {
			editorInput = editorRef.getEditorInput();
		} catch (PartInitException e) {
			// An editor whose input cannot be restored is treated as no match.
			return false;
		}
		if (editorInput.equals(input))
			return true;
		if (editorInput instanceof URIEditorInput && input instanceof URIEditorInput) {			
			URI uri1 = ((URIEditorInput)editorInput).getAdapter(URI.class);
			if (uri1 == null)
				uri1 = ((URIEditorInput)editorInput).getURI();
			URI uri2 = ((URIEditorInput)input).getAdapter(URI.class);
			if (uri2 == null)
				uri2 = ((URIEditorInput)input).getURI();
			return uri1.equals(uri2);
		}
		return false;
	}

}
