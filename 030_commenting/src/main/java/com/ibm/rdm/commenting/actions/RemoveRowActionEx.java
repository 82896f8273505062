/*
 * Makes the inherited row-removal action a JFace selection listener, so each selection change
 * calls the inherited update() and the action re-evaluates itself against the new selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.RemoveRowAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveRowActionEx extends RemoveRowAction implements ISelectionChangedListener {

	public RemoveRowActionEx(IWorkbenchPart part) {
		super(part);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		update();
	}
	
	
}
