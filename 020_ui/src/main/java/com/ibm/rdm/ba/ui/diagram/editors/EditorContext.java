/*
 * Wraps one EditPartViewer as a switchable editor context: the viewer gives the control, the
 * selection provider and the selection feedback, while subclasses supply the context id and
 * install or restore global actions when the context is activated or deactivated.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.ui.gef.editor.MaskableSelectionManager;
import com.ibm.rdm.ui.gef.requests.SelectionMaskRequest;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;

public abstract class EditorContext {

	protected EditPartViewer viewer;
	
	public EditorContext(EditPartViewer viewer) {
		this.viewer = viewer;
	}
	
	protected ActionRegistry getActionRegistry(IEditorSite editorSite) {
		// Resolves the active editor of the window's active page, which is not necessarily the
		// editor owning this viewer.
		IEditorPart editorPart= editorSite.getWorkbenchWindow().getActivePage().getActiveEditor();
		return editorPart.getAdapter(ActionRegistry.class);	
	}
	
	public abstract String getContextId();
	
	public abstract void restoreGlobalActions(IEditorSite editorSite);
	
	public abstract void updateGlobalActions(IEditorSite editorSite);
	
	public Control getControl() {
		return viewer.getControl();
	}
	
	public ISelectionProvider getSelectionProvider() {
		// The viewer itself is the selection provider, since EditPartViewer implements
		// ISelectionProvider.
		return viewer;
	}

	public void updateSelectionFeedback(SelectionMaskRequest request) {
		SelectionManager sm = viewer.getSelectionManager();
		// Any other selection manager ignores the feedback request.
		if (sm instanceof MaskableSelectionManager) {
			((MaskableSelectionManager)sm).updateSelectionFeedback(request);
		}
	}

}
