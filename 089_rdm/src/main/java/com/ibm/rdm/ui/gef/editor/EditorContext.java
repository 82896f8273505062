package com.ibm.rdm.ui.gef.editor;

import com.ibm.rdm.ui.gef.requests.SelectionMaskRequest;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.SelectionManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;

/**
 * A focusable part of an editor, such as a viewer, with its own workbench context id, selection
 * provider and global actions.
 */
public abstract class EditorContext {
    
    protected EditPartViewer viewer;
    
    public abstract String getContextId();

    /**
     * @return the control to which this context is associated
     */
    public Control getControl() {
        return viewer.getControl();
    }
    
    protected ActionRegistry getActionRegistry(IEditorSite site){
        // Assumes there is an active page and an active editor. It looks up the active editor,
        // which need not be the one owning this context.
        IEditorPart activeEditor = site.getWorkbenchWindow().getActivePage().getActiveEditor();
        return activeEditor.getAdapter(ActionRegistry.class);
    }
    
    public ISelectionProvider getSelectionProvider(){
        return viewer;
    }
    
    public EditorContext(EditPartViewer viewer) {
        this.viewer = viewer;
    }
    
    /**
     * Remove the non global actions associated with this context
     * 
     * @param site The editor where the context is active
     */
    public abstract void restoreGlobalActions(IEditorSite site);
    
    /**
     * Update any global actions associated with this context {@link EditorContext}
     * @param site The editor where the context is active
     */
    public abstract void updateGlobalActions(IEditorSite site);


	public void updateSelectionFeedback(SelectionMaskRequest request) {
		SelectionManager sm = viewer.getSelectionManager();
		// Only maskable selection managers can change their feedback. Other managers keep their
		// normal feedback.
		if(sm instanceof MaskableSelectionManager){
			((MaskableSelectionManager)sm).updateSelectionFeedback(request);
		}
	}

}
