/*
 * Ties the inherited add-row-after action to selection change events, so each new selection in the
 * viewer refreshes its state.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.AddRowAfterAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class AddRowAfterActionEx extends AddRowAfterAction implements ISelectionChangedListener {

	public AddRowAfterActionEx(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Ignores the event's contents and only calls the inherited update().
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		update();
	}
}
