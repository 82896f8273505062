/*
 * Registers the workbench Delete action id as a global action key and builds no actions of its
 * own.
 */
package com.ibm.rdm.ui.search;

import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.ui.actions.ActionFactory;

public class SearchBrowserActionContributor extends ActionBarContributor { 

	protected void buildActions() {
	}

	protected void declareGlobalActionKeys() {
		addGlobalActionKey(ActionFactory.DELETE.getId());
	}
	
}
