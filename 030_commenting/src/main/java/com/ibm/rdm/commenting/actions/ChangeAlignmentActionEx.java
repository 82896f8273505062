/*
 * Ties the inherited alignment action, fixed to one AlignmentEnum value at construction, to
 * selection change events so each selection refreshes it.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.ui.richtext.actions.ChangeAlignmentAction;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeAlignmentActionEx extends ChangeAlignmentAction implements ISelectionChangedListener {

	public ChangeAlignmentActionEx(IWorkbenchPart part, AlignmentEnum alignment) {
		super(part, alignment);
	}
	
	/**
	 * Ignores the event's contents and only calls the inherited update().
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		update();
	}

}
