/*
 * Keeps one SaveSelectionAsUseCaseAction for the current editor and disposes the previous one
 * whenever the editor changes. Selection changes go to that action, and its enabled state is
 * copied onto the proxy action.
 */
package com.ibm.rdm.ba.client.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Editor action delegate that forwards to a {@link SaveSelectionAsUseCaseAction}
 * created for the active editor.
 */
public class SaveSelectionAsUseCaseEditorActionDelegate implements IEditorActionDelegate {

	private SaveSelectionAsUseCaseAction saveSelectionAction;

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// The old action is disposed before it is replaced, so only one action is tied to an
		// editor at a time.
		if (saveSelectionAction != null) {
			saveSelectionAction.dispose();
		}
		saveSelectionAction= new SaveSelectionAsUseCaseAction(targetEditor);
	}

	public void run(IAction action) {
		// Relies on setActiveEditor having created the action first.
		saveSelectionAction.run();
	}

	public void selectionChanged(IAction action, ISelection selection) {
		if (saveSelectionAction != null) {
			saveSelectionAction.setSelection(selection);
			// Enablement is recomputed from the new selection and mirrored onto the proxy action.
			action.setEnabled(saveSelectionAction.isEnabled());
		}
	}

}
