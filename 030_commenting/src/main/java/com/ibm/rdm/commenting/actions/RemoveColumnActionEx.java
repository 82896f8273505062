/*
 * Turns the rich-text remove-column action into a selection listener: each selection change calls
 * the inherited update() so the action reflects the new selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.RemoveColumnAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveColumnActionEx extends RemoveColumnAction implements ISelectionChangedListener {

    public RemoveColumnActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
