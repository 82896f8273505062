/*
 * Deletes the saved filter chosen in a saved-filter viewer after the user confirms in a yes/no
 * dialog. The selected filter comes from the inherited getSelectedSavedFilter, and the action is
 * enabled only while that returns a filter. The deletion is handed to the editor behind the
 * viewer's edit domain, and only when that editor is an ISavedFilterHandler. That handler also
 * updates the viewer on the viewer's host page.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.gef.EditDomain;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class DeleteSavedFilterAction extends SavedFilterViewerAction {

	public final static String ID = "rdm.ui.savedfilter.delete";
	
	int responseCode;
	public DeleteSavedFilterAction(AbstractArtifactsPage.SavedFilterViewer savedFilterViewer) {
		super(savedFilterViewer, ExplorerMessages.DeleteSavedFilterAction_0);
		setId(ID);
		setAccelerator(SWT.DEL);
	}

	/**
	 * Use this when you want the ability to display a menu item but not use it directly in a savedFilterViewer
	 */
	public DeleteSavedFilterAction(String actionName) {
		super(null, actionName);
		setId(ID);
		setAccelerator(SWT.DEL);
	}
	
	public void run() {
		boolean confirm;
		
		// get the saved filter to delete
		SavedFilter query = getSelectedSavedFilter();
		
		if(query != null) {
		
			// The question names the filter so the user sees which one will go, and answering no
			// leaves everything unchanged.
			confirm = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), 
					ExplorerMessages.DeleteSavedFilterAction_1,
					NLS.bind(ExplorerMessages.DeleteSavedFilterAction_2,
							query.getName()));
		
			if(confirm) {
				try {
					EditDomain domain = savedFilterViewer.getEditDomain();
					// If the domain is not the saved-filter kind, or its editor is not an
					// ISavedFilterHandler, nothing is deleted and no message is shown.
					if (domain instanceof AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain) {
						IEditorPart editor = ((AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain)domain).getEditorPart();
						if (editor instanceof ISavedFilterHandler) {
							((ISavedFilterHandler)editor).deleteSavedFilterAndUpdateSavedFilterViewer(query.getName(),savedFilterViewer.getHostPage());
						}
					}
					
				} catch(Exception e) {
					// Any exception from the lookup or the deletion is logged instead of being
					// shown to the user.
					RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
				}
			}
		}
	}

	@Override
	public boolean isEnabled() {
		if(getSelectedSavedFilter() != null) {
			return true;
		}
		return false;
	}
}
