/*
 * Action service that, on init, registers the standard workbench ids for copy, cut, delete, find,
 * paste, print, redo, select all and undo as global action ids. It does not inherit actions from a
 * parent context.
 */
package com.ibm.rdm.ui.gef.find;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.ui.actions.ActionFactory;

public class FindReplaceActionService extends ActionService {
	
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

	protected boolean shouldInheritParentActions() {
		return false;
	}

}
