/*
 * Adapts the rich-text remove-link action to listen for selection changes and calls update() on
 * each one.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.ui.richtext.actions.RemoveLinkAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class RemoveLinkActionEx extends RemoveLinkAction implements ISelectionChangedListener{


	public RemoveLinkActionEx(IWorkbenchPart part) {
		super(part);
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.richtext.actions.RemoveLinkAction#isWriteEnabled()
	 */
	protected boolean isWriteEnabled() {
		// Reports writing as always permitted, whatever the inherited check would decide.
		return true;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		update();
	}

}
