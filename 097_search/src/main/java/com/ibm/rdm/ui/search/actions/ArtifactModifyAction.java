package com.ibm.rdm.ui.search.actions;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base for actions that change the selected artifacts: enabled only when something is selected
 * and the user may change every selected artifact.
 */
public abstract class ArtifactModifyAction extends SelectionAction {

	public ArtifactModifyAction(IWorkbenchPart part) {
		super(part);
	}

	protected boolean calculateEnabled() {
		List selection = getSelectedObjects();
		// An empty selection disables the action; otherwise "every selected artifact" would hold
		// for nothing.
		if (selection.isEmpty()) {
			return false;
		}
		for (int i = 0; i < selection.size(); i++) {
			// One artifact the user may not change disables the action for the whole selection;
			// the check stops at the first such artifact.
			if (!isWriterFor(selection.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the user may change the artifact behind the selected object.
	 */
	protected abstract boolean isWriterFor(Object selectedObject);
}
