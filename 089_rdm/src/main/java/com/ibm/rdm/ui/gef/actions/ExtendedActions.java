/*
 * Contract for adding extra actions to a GEF action registry for a given workbench part and
 * viewer, and for reporting decorator action ids.
 */
package com.ibm.rdm.ui.gef.actions;

import java.util.List;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.ui.IWorkbenchPart;

public interface ExtendedActions {
	public void addExtendedActionsToRegistry(ActionRegistry registry, IWorkbenchPart part, EditPartViewer viewer, 
			List retargetActionIDs, List unregisteredSelectionActionsIDs);
	
	public List getDecoratorActionIds();
}
