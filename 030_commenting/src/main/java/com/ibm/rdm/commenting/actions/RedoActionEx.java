/*
 * Makes the GEF redo action a selection listener; each selection change triggers the inherited
 * update(), so the action is refreshed against the current state.
 */
package com.ibm.rdm.commenting.actions;

import org.eclipse.gef.ui.actions.RedoAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class RedoActionEx extends RedoAction implements ISelectionChangedListener {

    public RedoActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
