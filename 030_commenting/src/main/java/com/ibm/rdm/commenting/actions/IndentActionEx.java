/*
 * Lets the rich-text indent action act as a selection listener: each selection change calls the
 * inherited update() so the action refreshes for the new selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.IndentAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class IndentActionEx extends IndentAction implements ISelectionChangedListener {

    public IndentActionEx(IWorkbenchPart part) {
        super(part);
    }

    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
