/*
 * Makes the inherited style-removal action a JFace selection listener, so each selection change
 * calls the inherited update() and the action re-evaluates itself against the new selection.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.RemoveStyleAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveStyleActionEx extends RemoveStyleAction implements ISelectionChangedListener {

	public RemoveStyleActionEx(IWorkbenchPart part) {
		super(part);
	}
	
	public void selectionChanged(SelectionChangedEvent event) {
		update();
	}
	

}
