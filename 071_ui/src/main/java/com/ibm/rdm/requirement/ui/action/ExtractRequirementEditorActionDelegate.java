/*
 * Connects an editor action contribution to ExtractRequirementAction. Each newly active editor
 * gets a fresh action and the previous one is disposed. Selection changes are forwarded to the
 * action and its enablement is copied to the contributed action, while run delegates to it.
 */
package com.ibm.rdm.requirement.ui.action;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action delegate for ExtractRequirementAction
 */
public class ExtractRequirementEditorActionDelegate implements IEditorActionDelegate {
	private ExtractRequirementAction extractAction;

	public ExtractRequirementEditorActionDelegate() {
	}
	@Override
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {		
		if (extractAction != null) {
			extractAction.dispose();			
		}

		extractAction = new ExtractRequirementAction(targetEditor);		
	}

	@Override
	public void run(IAction action) {
		// Relies on setActiveEditor having run first; the field is null before that.
		extractAction.run();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (extractAction != null) {
			extractAction.setSelection(selection);
			action.setEnabled(extractAction.isEnabled());
		}
	}
}
