/*
 * Ties the inherited add-column-before action to selection change events, so each new selection in
 * the viewer refreshes its state.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.AddColumnBeforeAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class AddColumnBeforeActionEx extends AddColumnBeforeAction implements ISelectionChangedListener {
	
	public AddColumnBeforeActionEx(IWorkbenchPart part) {
		super(part);
	}

	 /**
	  * Ignores the event's contents and only calls the inherited update().
	  */
	 public void selectionChanged(final SelectionChangedEvent event) {
		 update();
	 }
}
