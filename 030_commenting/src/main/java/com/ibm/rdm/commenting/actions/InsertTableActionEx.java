/*
 * Adapts the rich-text insert-table action to listen for selection changes; every change calls the
 * inherited update() so the action re-evaluates against the current selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.InsertTableAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class InsertTableActionEx extends InsertTableAction implements ISelectionChangedListener {

    public InsertTableActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
