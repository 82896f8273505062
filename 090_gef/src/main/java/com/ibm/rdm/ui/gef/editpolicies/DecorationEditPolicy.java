/*
 * Delays showing the handle decoration until the host is the only selected edit part, by
 * registering a viewer selection listener that waits for a single-element selection of the host.
 * The pending listener is shared with hideHandleDecoration, which cancels it.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class DecorationEditPolicy extends AbstractDecorationEditPolicy {

    /**
     * Non-null only while a show is pending.
     */
    private ISelectionChangedListener viewerListener;
    
    protected void hideHandleDecoration() {
        super.hideHandleDecoration();
        // cancel any listener waiting to show the decoration
        if (viewerListener != null) {
            getHost().getViewer().removeSelectionChangedListener(viewerListener);
            viewerListener = null;
        }
    }

    protected void showOrDelayHandleDecoration() {
        EditPartViewer viewer = getHost().getViewer();
        List selection = viewer.getSelectedEditParts();
        // For example, the host is primary among three selected parts, so a listener waits and
        // shows the handles once the selection shrinks to the host alone.
        if (selection.size() == 1) {
            showHandleDecoration();
        } else if (viewerListener == null) {
            viewerListener = new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    IStructuredSelection selection = (IStructuredSelection) event.getSelection();
                    if (selection.size() == 1 && selection.getFirstElement() == getHost()) {
                        showHandleDecoration();
                    }
                }};
                viewer.addSelectionChangedListener(viewerListener);
        }
    }
}
