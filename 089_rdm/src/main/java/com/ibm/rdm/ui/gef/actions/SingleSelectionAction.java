/*
 * Base for GEF selection actions that are enabled only when exactly one edit part is selected and
 * the subclass accepts it.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public abstract class SingleSelectionAction extends SelectionAction {

	public SingleSelectionAction(IWorkbenchPart part) {
		super(part);
	}
	
	@Override
	protected boolean calculateEnabled() {
		List selected = getSelectedObjects();
		if(selected.size() == 1 && selected.get(0) instanceof EditPart && calculateEnabled((EditPart) selected.get(0))) {
			return true;
		}
		return false;
	}
	
	protected abstract boolean calculateEnabled(EditPart part);
	
	/**
	 * Assumes the action is enabled; with an empty selection or a first element that is not an
	 * EditPart, the get or the cast throws.
	 */
	protected EditPart getSelectedPart() {
		return (EditPart) getSelectedObjects().get(0);
	}

}
