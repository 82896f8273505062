package com.ibm.rdm.ui.explorer.editparts.policies;

import com.ibm.rdm.ui.explorer.commands.RenameSavedFilterCommand;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Renames a saved filter with the name typed in its in-place editor.
 */
public class SavedFilterEditPolicy extends DirectEditPolicy {

	private AbstractArtifactsPage.SavedFilterViewer viewer;
	private SavedFilterPart savedFilterPart;

	public SavedFilterEditPolicy(AbstractArtifactsPage.SavedFilterViewer viewer, SavedFilterPart savedFilterPart) {
		this.viewer = viewer;
		this.savedFilterPart = savedFilterPart;
	}

	protected Command getDirectEditCommand(DirectEditRequest request) {
		// The cast expects a cell editor whose value is a String, such as a text cell editor; any
		// other value type throws ClassCastException.
		return new RenameSavedFilterCommand(viewer, savedFilterPart, (String) request.getCellEditor().getValue());
	}

	/**
	 * The figure keeps the old name while the new one is typed.
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
	}
}
