/*
 * Object-contribution delegate that builds a new ShowHideLabelAction each time the target part
 * changes, disposing the previous one. It forwards selection changes to that action and copies the
 * action's enabled state onto the workbench proxy action. Run and selection calls made before any
 * part is set do nothing.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

public class ShowHideLabelActionDelegate implements IObjectActionDelegate {

	private ShowHideLabelAction createShowHideAction;
	
	public ShowHideLabelActionDelegate() {
		super();
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		if (createShowHideAction != null) {
			createShowHideAction.dispose();
		}
		
		createShowHideAction= new ShowHideLabelAction(targetPart);
	}

	public void run(IAction action) {
		if (createShowHideAction != null) {
			createShowHideAction.run();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (createShowHideAction != null) {
			createShowHideAction.setSelection(selection);
			action.setEnabled(createShowHideAction.isEnabled());
		}
	}

}
