/*
 * Base for actions on a saved-filter viewer: it holds the viewer and offers subclasses the focused
 * saved filter and the viewer's project.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;
import com.ibm.rdm.ui.explorer.figures.SavedFilterFigure;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.jface.action.Action;

public class SavedFilterViewerAction extends Action {
	public static final String ID = "rdm.ui.savedfilter.action"; //$NON-NLS-1$
	protected AbstractArtifactsPage.SavedFilterViewer savedFilterViewer;
	protected SavedFilterFigure fig;

	public SavedFilterViewerAction(AbstractArtifactsPage.SavedFilterViewer savedFilterViewer, String actionName) {
		super(actionName);
		this.savedFilterViewer = savedFilterViewer;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public SavedFilter getSelectedSavedFilter() {
		// Returns the model of the focused part only when it is a SavedFilterPart, and null
		// otherwise, including when nothing has focus.
		if (savedFilterViewer.getFocusEditPart() != null && savedFilterViewer.getFocusEditPart() instanceof SavedFilterPart){
			SavedFilterPart savedFilterPart = (SavedFilterPart) savedFilterViewer.getFocusEditPart();
			return savedFilterPart.getModel();
		}
		return null;
	}
	
	public Project getProject() {
		return savedFilterViewer.getProject();
	}

}
