/*
 * Editor context for the glossary diagram that reports a fixed context id and leaves global
 * actions untouched, since both action hooks are empty.
 */
package com.ibm.rdm.ba.glossary.ui.editor;

import com.ibm.rdm.ba.ui.diagram.editors.EditorContext;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IEditorSite;

/**
 *  The EMF based glossary diagram context
 */
public class GlossaryContext extends EditorContext {

	static final String CONTEXT_GLOSSARY = "rdm.context.glossary"; //$NON-NLS-1$

	public GlossaryContext(EditPartViewer viewer) {
		super(viewer);
	}

	public String getContextId() {
		return CONTEXT_GLOSSARY;
	}

	public void restoreGlobalActions(IEditorSite editorSite) {
	}

	public void updateGlobalActions(IEditorSite editorSite) {
	}

}
