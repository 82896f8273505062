/*
 * Registers a refresh action under the workbench's standard refresh id. It is enabled only when
 * the part adapts to a repository Project. run casts the part to ProjectEditor and asks it to
 * refresh its current tab, so the part must be a ProjectEditor.
 */
package com.ibm.rdm.ui.explorer.projectdashboard;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class RefreshProjectAction extends WorkbenchPartAction {

	public RefreshProjectAction(IWorkbenchPart part) {
		super(part);
		setText(ExplorerMessages.UserDashboardHeaderEditPart_2);
		setId(ActionFactory.REFRESH.getId());
		setImageDescriptor(Icons.REFRESH);
		setDisabledImageDescriptor(Icons.REFRESH_DISABLED);
	}

	protected boolean calculateEnabled() {
		if (getWorkbenchPart() == null || getWorkbenchPart().getAdapter(Project.class) == null) {
			return false;
		}
		return true;
	}

	public void run() {
		ProjectEditor editor = (ProjectEditor) getWorkbenchPart();
		editor.refreshCurrentTab();
	}
}
