/*
 * Renames a saved filter shown in a saved-filter viewer. When the viewer's edit domain exposes an
 * editor that handles saved filters, the new name is first checked for duplicates on the host page
 * and then applied through that editor. The part is then redrawn with a copy of the filter
 * carrying the new name, and the viewer's selection is reapplied.
 */
package com.ibm.rdm.ui.explorer.commands;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.editparts.SavedFilterPart;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import org.eclipse.gef.EditDomain;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;

public class RenameSavedFilterCommand extends Command {

	AbstractArtifactsPage.SavedFilterViewer viewer;
	SavedFilterPart savedFilterPart;
	String newName;

	public RenameSavedFilterCommand(
			final AbstractArtifactsPage.SavedFilterViewer viewer,
			SavedFilterPart savedFilterPart, String newName) {
		this.viewer = viewer;
		this.savedFilterPart = savedFilterPart;
		this.newName = newName;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canUndo() {
		// The rename cannot be undone from the command stack.
		return false;
	}

	@Override
	public void execute() {
		SavedFilter savedfilter = savedFilterPart.getModel();

		// The copy keeps the original URL and type; only the name changes.
		SavedFilter modifiedSavedFilter = new SavedFilter(newName, savedfilter
				.getUrl(), savedfilter.getType());
		try {
			EditDomain domain = viewer.getEditDomain();
			if (domain instanceof AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain) {
				IEditorPart editor = ((AbstractArtifactsPage.SavedFilterViewer.SavedFilterViewerEditDomain) domain)
						.getEditorPart();
				if (editor instanceof ISavedFilterHandler) {
					if (((ISavedFilterHandler) editor)
							.savedFilterAlreadyDefined(newName, viewer
									.getHostPage())) {
						// A duplicate name shows a warning and returns before the part is
						// refreshed, so nothing changes.
						MessageDialog.openWarning(Display.getDefault()
								.getActiveShell(),
								ExplorerMessages.RenameSavedFilterCommand_0,
								ExplorerMessages.RenameSavedFilterCommand_1);
						return;
					}
					((ISavedFilterHandler) editor).renameSavedFilter(savedfilter
							.getName(), newName, viewer.getHostPage());
				}
			}
			// This is reached even when the domain or editor is of another type, in which case
			// only the displayed part changes; any exception is logged, not rethrown.
			savedFilterPart.refresh(modifiedSavedFilter);
			viewer.setSelection(viewer.getSelection());
		} catch (Exception e) {
			RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
		}
	}

}
