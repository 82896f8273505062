/*
 * A context for the main diagram viewer, with a fixed context id and no global actions to install
 * or restore.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IEditorSite;

public class GraphicalContext extends EditorContext {

	/**
	 * A package-visible instance field rather than a constant; getContextId returns it.
	 */
	String CONTEXT_GRAPHICAL = "rdm.context.graphical";


	public GraphicalContext(EditPartViewer viewer) {
		super(viewer);
	}

	@Override
	public String getContextId() {
		return CONTEXT_GRAPHICAL;
	}
	
	@Override
	public void restoreGlobalActions(IEditorSite editorSite) {
	}

	@Override
	public void updateGlobalActions(IEditorSite editorSite) {
	}

}
