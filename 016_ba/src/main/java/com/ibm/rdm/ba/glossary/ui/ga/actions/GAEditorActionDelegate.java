/*
 * Connects an editor action contribution to a GALinkAction. setActiveEditor disposes the previous
 * delegate and builds a new one for the editor, selectionChanged forwards the selection and copies
 * the delegate's enablement, and run executes it.
 */
package com.ibm.rdm.ba.glossary.ui.ga.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public abstract class GAEditorActionDelegate implements IEditorActionDelegate {
	
	protected GALinkAction delegateAction;

	public void run(IAction action) {
		// Depends on setActiveEditor having created the delegate first.
		delegateAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if(delegateAction != null){
			delegateAction.setSelection(selection);
			action.setEnabled(delegateAction.isEnabled());
		}
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        if (delegateAction != null) {
            delegateAction.dispose();
        }
        delegateAction = createDelegateAction(targetEditor);
	}
	
	public abstract GALinkAction createDelegateAction(IEditorPart targetEditor);

}
