/*
 * Offers to save the artifact open in the active editor as a template. selectionChanged ignores
 * the selection itself and tracks the active editor, caching its resource URL, project and MIME
 * type. Both run and calculateEnabled read those cached fields. run checks that the resource still
 * exists and offers to save unsaved edits before opening CreateTemplateDialog.
 */
package com.ibm.rdm.ui.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.CreateTemplateDialog;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;

public class CreateTemplateAction extends AbstractActionDelegate {
	private Project project = null;
	private String mimeType = null;
	private URL artifactURL = null;
	private IEditorPart activeEditor = null;
	
	public CreateTemplateAction() {
	}
	
	/**
	 * Runs the action
	 * @param action
	 */
	@Override
	public void run(IAction action) {
		if (activeEditor != null) {
			if (!ResourceUtil.exists(artifactURL)) {
				MessageDialog.openError(window.getShell(),
						RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_title, NLS
								.bind(RDMUIMessages.DocumentUtil_ResourceDoesNotExistDialog_message, activeEditor
										.getTitle()));
				return;
			}
			
			// If the user declines the save, the dialog still opens; only the save step is
			// skipped.
			if (activeEditor.isDirty()) {
				boolean save = MessageDialog.openQuestion(window.getShell(), RDMUIMessages.CreateTemplateAction_Save_changes_title,
						RDMUIMessages.bind(RDMUIMessages.CreateTemplateAction_Save_changes_question, activeEditor.getTitle()));
				
				if (save) {
					activeEditor.doSave(null);
				}
			}
			
			CreateTemplateDialog dlg = new CreateTemplateDialog(project, artifactURL, mimeType);
			dlg.openDialog(NLS.bind(RDMUIMessages.CreateTemplateDialog_Template, activeEditor.getTitle()));
		}
	}
	
	/**
	 * Updates fields depending on the currently selected artifact
	 * @param action
	 * @param selection
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		try {
			IEditorPart newEditor = window.getActivePage().getActiveEditor();
			// Because of this early return, enablement is recomputed only when the active editor
			// switches.
			if (newEditor == activeEditor) {
				return;
			}
			
			activeEditor = newEditor;
			if (activeEditor == null) {
				// Switching to no editor leaves enablement and the cached fields untouched, and
				// run then does nothing because activeEditor is null.
				return;
			}
			
			Resource res = activeEditor.getAdapter(Resource.class);
			if (res != null) {
				artifactURL = res.getURL();
				String projectName = res.getProjectName();
				
				// Without a project name, the project is resolved from the URL. Otherwise it is
				// built from the repository owning the URL and that name.
				if (projectName == null) {
					project = ProjectUtil.getInstance().getProject(artifactURL);
				}
				else {
					Repository repository = RepositoryList.getInstance().findRepositoryForResource(artifactURL);
					project = Factory.createProject(repository, projectName);
				}
				
				mimeType = res.getMimeType();
				
				action.setEnabled(calculateEnabled());
			} else {
				action.setEnabled(false);
			}
		} catch (Exception e) {
			if (action != null) {
				action.setEnabled(false);
			}
		}
	}

	protected boolean calculateEnabled() {
		if (activeEditor != null && project != null && artifactURL != null) {
			if (project.getRepository().isResourceURL(artifactURL)) {
				// Enabling requires a repository resource URL and the com.ibm.rrs.saveTemplate
				// permission. The content type must also be known, not term or glossary, and
				// listed in ARTIFACT_TYPES_LIST.
				UserOperationsUtil.Permission p = project.getPermission("com.ibm.rrs.saveTemplate");//$NON-NLS-1$
				if (p.getIsAllowed()) {
					// The cached MIME type is used when present; only when it is null is the
					// content type fetched through ProjectUtil.
					String ct = mimeType != null?mimeType:ProjectUtil.getInstance().getContentType(artifactURL);
					if (ct == null || MimeTypeRegistry.TERM.getMimeType().equals(ct) 
							|| MimeTypeRegistry.GLOSSARY.getMimeType().equals(ct)
							|| !MimeTypeRegistry.contains(ct, MimeTypeRegistry.ARTIFACT_TYPES_LIST)) {
						return false;
					} else {
						return true;
					}
				}
			}
		}
		return false;
	}
}
