package com.ibm.rdm.linking.requirements.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * 
 * 
 * Single Object action delegate to invoke the
 * 'Create Requirement' action
 * 
 *
 */
public class CreateRequirementObjectActionDelegate implements IObjectActionDelegate {

	/**
	 * ID of this object delegate
	 */
	private static final String DELEGATE_ID = "com.ibm.rdm.linking.requirements.ui.actions.CreateRequirementObjectActionDelegateID"; //$NON-NLS-1$
	
	private ManageRequirementsAction createRequirementAction;

	/**
	 * @see IActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		// Each new active part gets a fresh action; the previous one is disposed first so it does
		// not stay attached to the old part.
		if (createRequirementAction != null)
			createRequirementAction.dispose();
		
		createRequirementAction = new ManageRequirementsAction(targetPart, true);
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// Assumes setActivePart has already run; otherwise the action is null.
		createRequirementAction.run();
	}
		
	public void selectionChanged(IAction action, ISelection selection) {
		if( createRequirementAction != null ) {
			createRequirementAction.setSelection(selection);
			// Selections arriving before any part is active are ignored and leave the enablement
			// untouched.
			action.setEnabled(createRequirementAction.isEnabled());	// Enable only if the action can handle the selection
		}
	}
}
