/*
 * Registers the GEF undo action as a JFace selection listener, so each selection change runs the
 * inherited update() and refreshes the action.
 */
package com.ibm.rdm.commenting.actions;

import org.eclipse.gef.ui.actions.UndoAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class UndoActionEx extends UndoAction implements ISelectionChangedListener {

	public UndoActionEx(IWorkbenchPart part) {
		super(part);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		update();
	}
	
	
}
