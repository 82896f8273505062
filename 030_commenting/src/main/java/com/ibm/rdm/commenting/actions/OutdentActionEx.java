/*
 * Makes the rich-text outdent action a selection listener whose selectionChanged just calls the
 * inherited update(), keeping the action current with each new selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.OutdentAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class OutdentActionEx extends OutdentAction implements ISelectionChangedListener {

    public OutdentActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
