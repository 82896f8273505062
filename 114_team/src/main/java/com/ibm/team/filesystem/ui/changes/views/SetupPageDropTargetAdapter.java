/*
 * Accepts drops of the local selection and activates the repository workspace of each dropped
 * place wrapper. The dropped elements are never read from the event; dragOver and drop both fetch
 * them from the shared LocalSelectionTransfer singleton. dragEnter turns a default operation into
 * a copy. dragOver shows copy feedback only when getDragType classifies the whole selection as
 * workspaces. drop hands the selected elements to dropTo, which does the activation.
 */
package com.ibm.team.filesystem.ui.changes.views;

import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.ui.views.navigator.LocalSelectionTransfer;

public class SetupPageDropTargetAdapter extends DropTargetAdapter {
    
    JobRunner jobRunner = new JobRunner(true);

    /**
     * A default operation becomes a copy when the source offers copying, and is refused otherwise;
     * operations the source chose explicitly are left unchanged.
     */
    public void dragEnter(DropTargetEvent event) {
        if (event.detail == DND.DROP_DEFAULT) {
            if ((event.operations & DND.DROP_COPY) != 0) {
                event.detail = DND.DROP_COPY;
            } else {
                event.detail = DND.DROP_NONE;
            }
        }
        
    }
    
    @Override
    public void dragOperationChanged(DropTargetEvent event) {}

    @Override
    public void drop(DropTargetEvent event) {
        // Other transfer types are ignored, because the elements are taken from the transfer
        // singleton and not from event.data.
        if (!LocalSelectionTransfer.getInstance().isSupportedType(event.currentDataType)) {
            return;
        }
        ISelection selection = LocalSelectionTransfer.getInstance().getSelection();
        // A missing or unstructured selection drops nothing.
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        IStructuredSelection s = (IStructuredSelection)selection;
        Object[] elements = s.toArray();
        // dropTo skips elements that are not place wrappers, so only wrappers take effect.
        dropTo(elements);
    }
    
    @Override
    public void dragOver(DropTargetEvent event) {
        ISelection selection = LocalSelectionTransfer.getInstance().getSelection();
        if (!(selection instanceof IStructuredSelection)) {
            event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
            event.detail = DND.DROP_NONE;
            return;
        }
        IStructuredSelection s = (IStructuredSelection)selection;
        Object[] elements = s.toArray();
        ChangesDropTargetAdapter.DragType dragType = getDragType(elements);
        switch (dragType) {
        case ACTIVATE_WORKSPACE:
            event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL;
            event.detail = DND.DROP_COPY; 
            break;
        case NONE:
            event.feedback = DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
            event.detail = DND.DROP_NONE; 
            break;
        }
    }

    /**
     * Yields ACTIVATE_WORKSPACE only when every element is an AbstractPlaceWrapper: [wrapper,
     * wrapper] activates, while [wrapper, "x"] stops at "x" and yields NONE. An empty array never
     * clears the flag, so it also yields ACTIVATE_WORKSPACE.
     */
    private ChangesDropTargetAdapter.DragType getDragType(Object[] elements) {
        boolean allAbstractPlaceWrappers = true;
        for (Object element : elements) {
            if (!(element instanceof AbstractPlaceWrapper)) {
                allAbstractPlaceWrappers = false;
                break;
            }
        }
        if (allAbstractPlaceWrappers) {
            return ChangesDropTargetAdapter.DragType.ACTIVATE_WORKSPACE;
        }
        return ChangesDropTargetAdapter.DragType.NONE;
    }

    /**
     * Each wrapper's workspace is activated in array order through the active workspace manager.
     */
    void dropTo(Object[] elements) {
        for (Object element : elements) {
            if (element instanceof AbstractPlaceWrapper) {
                AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper)element;
                FileSystemResourcesPlugin.getActiveWorkspaceManager().activate(wrapper.getWorkspace());
            }
        }
    }

}
