/*
 * Action service for the overview section that registers nine standard workbench action ids as
 * global actions when initialized and does not inherit the parent context's actions.
 */
package com.ibm.rdm.ui.sidebar;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.ui.actions.ActionFactory;

public class OverviewSectionActionService extends ActionService {

	public void init(UIContext<?> context) {
		super.init(context);
		registerGlobalActionIds();		
	}

	private void registerGlobalActionIds() {
		registerGlobalActionId(ActionFactory.COPY.getId());
		registerGlobalActionId(ActionFactory.CUT.getId());
		registerGlobalActionId(ActionFactory.DELETE.getId());
		registerGlobalActionId(ActionFactory.FIND.getId());
		registerGlobalActionId(ActionFactory.PASTE.getId());
		registerGlobalActionId(ActionFactory.PRINT.getId());
		registerGlobalActionId(ActionFactory.REDO.getId());
		registerGlobalActionId(ActionFactory.SELECT_ALL.getId());
		registerGlobalActionId(ActionFactory.UNDO.getId());
	}
	
	/**
	 * Returning false keeps the parent context's actions out of this section.
	 */
	protected boolean shouldInheritParentActions() {
		return false;
	}
}
