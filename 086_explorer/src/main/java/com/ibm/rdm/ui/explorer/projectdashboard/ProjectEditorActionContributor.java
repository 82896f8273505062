/*
 * Contributes editor action bars that register only the workbench Delete command as a global
 * action key; no actions of its own are built.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.ui.actions.ActionFactory;

public class ProjectEditorActionContributor extends ActionBarContributor {
	
	protected void declareGlobalActionKeys() {
		addGlobalActionKey(ActionFactory.DELETE.getId());
	}

	protected void buildActions() {
		
	}

}
