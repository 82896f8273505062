/*
 * Adapts CreateRequirementAction to an editor action contribution. setActiveEditor disposes any
 * previous action and builds a new one for the editor, with refactoring set for a
 * RequirementEditor. Selection changes are forwarded to that action and its enabled state copied
 * onto the contributed action, and run delegates to it.
 */
package com.ibm.rdm.requirement.ui.action;

import com.ibm.rdm.requirement.ui.editor.RequirementEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class CreateRequirementEditorActionDelegate implements IEditorActionDelegate {

	public static final String DELEGATE_ID = "com.ibm.rdm.requirement.ui.action.CreateRequirementEditorActionDelegateID";  //$NON-NLS-1$
	
	private CreateRequirementAction createRequirementAction;

	public void run(IAction action) {
		// Assumes setActiveEditor has already created the action.
		createRequirementAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (createRequirementAction != null) {
			createRequirementAction.setSelection(selection);
			action.setEnabled(createRequirementAction.isEnabled());
		}
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (createRequirementAction != null) {
			createRequirementAction.dispose();
		}
		createRequirementAction = new CreateRequirementAction(targetEditor, (targetEditor instanceof RequirementEditor));
	}
}
