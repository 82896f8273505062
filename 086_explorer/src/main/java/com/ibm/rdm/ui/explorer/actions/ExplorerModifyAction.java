/*
 * Base for explorer actions that change repository content: they are enabled only when the
 * save-resource permission is allowed for the projects concerned.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.ui.explorer.RepositoryExplorer;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.net.URL;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class ExplorerModifyAction extends SelectionAction {

	public ExplorerModifyAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * In a RepositoryExplorer, every active project must allow saving, so one denying project
	 * disables the action, while an empty project list enables it. In an editor, a project is
	 * built from the editor input's URI; any exception while doing so, or any other kind of part,
	 * leaves the action disabled.
	 */
	protected boolean calculateEnabled() {
		IWorkbenchPart part = getWorkbenchPart();
		if(part instanceof RepositoryExplorer){
			RepositoryExplorer explorer = (RepositoryExplorer) part;
			List<Project> activeProjects = explorer.getActiveProjects();
			for(Project activeProject : activeProjects) {
				if(activeProject.getPermission("com.ibm.rrs.saveResource").getIsAllowed() == false) { //$NON-NLS-1$
					return false;
				}
			}
			return true;
		} else if (part instanceof IEditorPart) {
			// In an editor, check the save permission of the project owning the edited resource
			IEditorPart editor = (IEditorPart)part;
			URI uri = EditorInputHelper.getURI(editor.getEditorInput());
			try {
				URL location = new URL(uri.toString());
				Project project = Factory.createProject(location);
				return project.getPermission("com.ibm.rrs.saveResource").getIsAllowed(); //$NON-NLS-1$
			} catch (Exception e) {
				// not a repository resource: treat as not modifiable
			}
		}
		return false;
	}
}
