/*
 * Loads the saved filter selected in a saved-filter viewer into the dashboard. The filter's name
 * and the viewer's host page go to the editor reached through the viewer's edit domain, when that
 * editor handles saved filters.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.gef.EditDomain;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class LoadSavedFilterAction extends SavedFilterViewerAction {

	/**
	 * Action identifier, which the constructor also sets on the action.
	 */
	public static final String ID = "rdm.ui.savedfilter.load"; //$NON-NLS-1$
	
	public LoadSavedFilterAction(AbstractArtifactsPage.SavedFilterViewer savedFilterViewer) {
		super(savedFilterViewer, ExplorerMessages.LoadSavedFilterAction_0);
		setId(ID); 
	}

	/**
	 * With no selected filter the user gets a warning. If the edit domain is not the viewer's own
	 * kind, or its editor is not an ISavedFilterHandler, nothing happens.
	 */
	@Override
	public void run() {
		SavedFilter query = getSelectedSavedFilter();
		if(query != null) {
			EditDomain editDomain = savedFilterViewer.getEditDomain();
			if(editDomain instanceof AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain) {
				IEditorPart editorPart = ((AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain)editDomain).getEditorPart();
				if(editorPart instanceof ISavedFilterHandler) {
					ISavedFilterHandler savedFilterHandler = (ISavedFilterHandler)editorPart;
					savedFilterHandler.loadSavedFilterAndUpdateDashboard(query.getName(), savedFilterViewer.getHostPage());
				}
			}
		} else { 
			MessageDialog.openWarning(Display.getDefault().getActiveShell(), ExplorerMessages.LoadSavedFilterAction_1, ExplorerMessages.LoadSavedFilterAction_2); 
		}		
	}

}
