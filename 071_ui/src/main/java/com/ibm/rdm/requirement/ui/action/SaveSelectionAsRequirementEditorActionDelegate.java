/*
 * Connects an editor action contribution to SaveSelectionAsRequirementAction, rebuilding the
 * action for each active editor and disposing the old one. Selection changes update the action and
 * copy its enablement to the contributed action.
 */
package com.ibm.rdm.requirement.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action delegate for SaveSelectionAsRequirementAction
 */
public class SaveSelectionAsRequirementEditorActionDelegate implements IEditorActionDelegate {
	private SaveSelectionAsRequirementAction saveSelectionAction;

	public SaveSelectionAsRequirementEditorActionDelegate() {
	}
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {		
		if (saveSelectionAction != null) {
			saveSelectionAction.dispose();			
		}

		saveSelectionAction = new SaveSelectionAsRequirementAction(targetEditor);		
	}

	@Override
	public void run(IAction action) {
		// Assumes an editor was set earlier; before that the field is null.
		saveSelectionAction.run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (saveSelectionAction != null) {
			saveSelectionAction.setSelection(selection);
			action.setEnabled(saveSelectionAction.isEnabled());
		}
	}
}
