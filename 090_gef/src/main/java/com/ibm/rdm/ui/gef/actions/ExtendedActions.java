/*
 * Contract for contributors that add extra actions to an editor's action registry and list the ids
 * of their decorator actions.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.ui.IWorkbenchPart;

public interface ExtendedActions {
	
	public static final String SEPARATOR_ID = "com.ibm.rdm.ui.gef.actions.SeparatorID"; //$NON-NLS-1$

	void addExtendedActionsToRegistry(ActionRegistry actionRegistry,
	IWorkbenchPart part, EditPartViewer editPartViewer, List globalActions,
			List selectionActions);

	List getDecoratorActionIds();
}
