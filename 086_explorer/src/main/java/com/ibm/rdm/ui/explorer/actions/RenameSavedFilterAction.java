/*
 * F2 action that starts in-place renaming of the saved filter focused in the saved-filter viewer.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;
import com.ibm.rdm.ui.explorer.figures.SavedFilterFigureLocator;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;

import org.eclipse.swt.SWT;

public class RenameSavedFilterAction extends SavedFilterViewerAction {
	public static final String ID = "rdm.ui.savedfilter.rename"; //$NON-NLS-1$

	public RenameSavedFilterAction(AbstractArtifactsPage.SavedFilterViewer savedFilterViewer) {
		super(savedFilterViewer, ExplorerMessages.RenameSavedFilterAction_0);
		setId(ID);
		setAccelerator(SWT.F2);
	}

	@Override
	public void run() {
		// Does nothing unless the viewer's focus part is a SavedFilterPart; the instanceof test
		// also rules out null.
		if (savedFilterViewer.getFocusEditPart() != null && savedFilterViewer.getFocusEditPart() instanceof SavedFilterPart){
			SavedFilterPart savedFilterPart = (SavedFilterPart) savedFilterViewer.getFocusEditPart();
			// The text editor is placed by a locator over the filter figure, seeded with the
			// filter's current name and drawn in the figure's font.
			NoContextTextDirectEditManager.show(savedFilterPart,
					new SavedFilterFigureLocator(savedFilterPart.getSavedFilterFigure()), savedFilterPart.getModel()
							.getName(), savedFilterPart.getSavedFilterFigure().getFont());
		}
	}
}
