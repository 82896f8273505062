package com.ibm.rdm.ba.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Supplies the actions for each elaboration type.
 */
public interface IBAElaborateActionFactory {
	/**
	 * Returns the action identified by the given key.
	 * 
	 * @param key the key for the action.
	 * @param part the workbench part which is requesting this action.
	 * 
	 * @return the action for the given key
	 */
	public IAction getAction(ElaborateActionType key, IWorkbenchPart part);
	
	/**
	 * The keys that getAction accepts.
	 */
	public enum ElaborateActionType {
	    elaborateWithStoryboard,
	    elaborateWithSketch,
	    elaborateWithUseCase;
	};
}
