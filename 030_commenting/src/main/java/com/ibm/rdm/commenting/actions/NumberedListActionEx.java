package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.NumberedListAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Adapts NumberedListAction as a selection listener, so enablement is recomputed whenever the
 * selection changes.
 */
public class NumberedListActionEx extends NumberedListAction implements ISelectionChangedListener {

    /**
     * Create an instance of this action.
     * 
     * @param part
     *            the part associated with this action
     */
    public NumberedListActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
