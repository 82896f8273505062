package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action factory returns an action.
 */
public interface ActionFactory {
	
	/**
	 * Identifier for the action
	 */
	public String getID();

	/**
	 * Creates the action
	 * @param workbenchPart
	 * @param selectionProvider
	 */
	public IAction createAction(IWorkbenchPart workbenchPart,
			ISelectionProvider selectionProvider);

	/**
	 * Group the action belongs to.
	 */
	public String getGroup();
}
