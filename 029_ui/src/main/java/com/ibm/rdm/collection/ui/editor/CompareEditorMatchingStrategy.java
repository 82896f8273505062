/*
 * Lets the workbench reuse an open collection compare editor instead of opening another. An editor
 * matches only if its ID is CompareEditor.ID, the new input is a URIEditorInput, and both input
 * URIs are equal; any PartInitException yields no match.
 */
package com.ibm.rdm.collection.ui.editor;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;

/**
 * Matching strategy for the Collection compare editor
 *
 */
public class CompareEditorMatchingStrategy implements
		IEditorMatchingStrategy {

	public boolean matches(IEditorReference editorRef, IEditorInput input) {
		boolean result = false;
		if (editorRef.getId().equals(CompareEditor.ID)){
			if (input instanceof URIEditorInput) {
				URI uri = ((URIEditorInput)input).getURI();
				try {
					IEditorInput editorInput = editorRef.getEditorInput();
					URI editorURI = ((URIEditorInput)editorInput).getURI();
					result = uri.equals(editorURI);
				} catch (PartInitException e) {
					// don't match if an error occurs
				}
			}
		}

		return result;
	}

}
