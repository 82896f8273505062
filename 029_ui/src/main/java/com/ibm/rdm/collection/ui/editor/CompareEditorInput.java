package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.ui.utils.PathEditorInput;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IPersistableElement;

/**
 * Editor input for the compare editor; it is not restored across workbench sessions.
 */
public class CompareEditorInput extends PathEditorInput {

	public CompareEditorInput(URI uri) {
		super(uri);
	}

	public IPersistableElement getPersistable() {
		// there is no persistable type for this editor
		return null;
	}
}
