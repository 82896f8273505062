/*
 * Adapts the commenting edit action to rich text, where the selection's first element is a
 * SelectionRange. The action is enabled whenever such a range exists, and the part it acts on is
 * the block containing the range's start.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.SelectionRange;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public class EditCommentAction extends
        com.ibm.rdm.commenting.ui.EditCommentAction {
    
    public EditCommentAction(IWorkbenchPart part, GraphicalViewer viewer) {
        super(part, viewer);
    }

    protected boolean calculateEnabled() {
    	
    	if (getSelectionRange() != null)
    		return true;

    	return false;
    }
    
    protected EditPart getSelectedPart() {
        SelectionRange range = getSelectionRange();
        if (range == null)
            return null;
        return range.begin.part.getContainingBlock();
    }
    
    /**
     * Returns null when the selection is not structured or its first element is not a
     * SelectionRange, which disables the action.
     */
    protected SelectionRange getSelectionRange() {
        if (getSelection() instanceof IStructuredSelection) {
            Object o = ((IStructuredSelection)getSelection()).getFirstElement();
            if (o instanceof SelectionRange) {
                return (SelectionRange) o;
            }
        }
        return null;
    }
}
