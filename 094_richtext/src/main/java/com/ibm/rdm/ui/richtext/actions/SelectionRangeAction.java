/*
 * Base for actions that work on a text SelectionRange rather than on a list of selected objects.
 * getSelectionRange takes the first element of a structured selection and returns it only if it is
 * a SelectionRange that is writable, or if the subclass overrides supportsReadOnly to accept
 * read-only ranges; otherwise it returns null.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

public abstract class SelectionRangeAction extends SelectionAction {
	
	public SelectionRangeAction(IWorkbenchPart part) {
		super(part);
	}

	public SelectionRangeAction(IWorkbenchPart part, int style) {
		super(part, style);
	}

	/**
	 * Returns null when there is no usable range, and otherwise the contracted form of the range.
	 */
	protected SelectionRange getContractedRange() {
		SelectionRange range = getSelectionRange();
		if (range != null)
			range = range.getContracted();
		return range;
	}
	
	protected List getSelectedObjects() {
		assert false;
		return Collections.EMPTY_LIST;
		
	}
	
	protected SelectionRange getSelectionRange() {
		if (getSelection() instanceof IStructuredSelection)
		{
			Object selection = ((IStructuredSelection)getSelection()).getFirstElement();
			if (selection instanceof SelectionRange) {
				SelectionRange range = (SelectionRange)selection;
				if (!range.isReadOnly() || supportsReadOnly())
					return range;
			}
				
		}
		return null;
	}

	public boolean supportsReadOnly() {
		return false;
	}
	
}
