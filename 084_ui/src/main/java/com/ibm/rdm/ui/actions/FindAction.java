package com.ibm.rdm.ui.actions;

import org.eclipse.jface.action.Action;

public class FindAction extends Action {

	public String getId() {
		return org.eclipse.ui.actions.ActionFactory.FIND.getId();
	}
	
	/**
	 * Binds this action to the standard workbench find/replace command so its key binding applies.
	 */
	public FindAction() {
		/*
		 * Definition ID of the workbench find/replace command.
		 */
		setActionDefinitionId("org.eclipse.ui.edit.findReplace"); //$NON-NLS-1$
	}    
}
