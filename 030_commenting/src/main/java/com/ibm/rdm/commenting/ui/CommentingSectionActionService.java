/*
 * Action service for the commenting section that registers only the global Copy action id and does
 * not inherit actions from its parent context.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.UIContext;

import org.eclipse.ui.actions.ActionFactory;

public class CommentingSectionActionService extends ActionService {
	
	public void init(UIContext<?> context) {
		super.init(context);
		registerGlobalActionIds();
	}

	private void registerGlobalActionIds() {
		registerGlobalActionId(ActionFactory.COPY.getId());
	}

	protected boolean shouldInheritParentActions() {
		return false;
	}

}
