/*
 * Lets the user change a repository's name, server URL, user ID and password through a repository
 * dialog. It applies only when exactly one edit part is selected and its model is a Repository.
 * Before the dialog opens, any dirty editors for that repository must be saved, otherwise the
 * action stops. Once the dialog validates a connection, the callback closes editors tied to the
 * repository if the server or user changed. It then copies the new settings onto the existing
 * Repository object and resets it when the credentials or URL changed.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForRepositoryDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.utils.RDMUIRepositoryUtil;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EditRepositoryAction extends SelectionAction {

	public static final String ID = "rdm.explorer.edit.repository"; //$NON-NLS-1$

	public EditRepositoryAction(IWorkbenchPart part, ISelectionProvider selectionProvider) {
		super(part);
		setText(ExplorerMessages.Edit_Repository_Action);
		setId(ID);
		setSelectionProvider(selectionProvider);
	}	
	
	protected boolean calculateEnabled() {
		if(getRepository() != null) {
			return true;
		}
		return false;
	}
	
	protected Repository getRepository() {
		// Any other selection size, a selection that is not an EditPart, or a model of another
		// type yields null and disables the action.
		if(getSelectedObjects().size() == 1) {
			Object selection = getSelectedObjects().get(0);
			if(selection instanceof EditPart) {
				EditPart editPart = (EditPart)selection;
				if(editPart.getModel() instanceof Repository) {
					return (Repository)editPart.getModel();
				}
			}
		}
		return null;
	}

	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public void run() {

		final Repository repo = getRepository();

		IEditorPart[] dirtyEditors = SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repo);
		if (dirtyEditors.length != 0) {
			SaveAllDirtyEditorsForRepositoryDialog saveDialog = new SaveAllDirtyEditorsForRepositoryDialog(getShell(), dirtyEditors, repo);
			
			// A non-zero return means the save dialog was not confirmed. Editors still dirty
			// afterwards also stop the action, so the connection changes only once no editor for
			// it holds unsaved edits.
			if(saveDialog.open() != 0 || SaveAllDirtyEditorsForRepositoryDialog.getDirtyEditors(repo).length != 0) {
				return;
			}
		}
		
		RepositoryDialog dialog = new RepositoryDialog(getShell(), repo.getName(), repo, new RepositoryDialog.OnFinish() {
			
			public void doConnectionValidated(String name, Repository newRepo) {
				// A null result leaves the repository untouched.
				if(newRepo != null) {
					
					// old and new are different servers, so unload all open editors from the repo
					if (!repo.getUserId().equals(newRepo.getUserId())
							|| !repo.getUrl().toString().equals(newRepo.getUrl().toString())) {
						
						IWorkbenchWindow[] windows = RDMUIPlugin.getDefault().getWorkbench().getWorkbenchWindows();
						for (IWorkbenchWindow window : windows) {
							for (IWorkbenchPage page : window.getPages()) {
								for (IEditorReference ref : page.getEditorReferences() ) {
									// Passing false returns null for editors that were never
									// restored, so those are skipped instead of being loaded.
									IEditorPart editor = ref.getEditor(false);
									// only need do something if the editor was ever activated
									if (editor != null) {
										if (editor instanceof UserDashboard) {
											// Dashboards are matched by object identity with the
											// edited repository and closed without saving.
											if (((UserDashboard)editor).getRepository() == repo ) {
												editor.getEditorSite().getPage().closeEditor(editor, false);
											}
										}
										// does the repo have this resource?
										else {
											Resource adapter = editor.getAdapter(Resource.class);		
											if (adapter != null) {
												// Other editors are closed without saving when the
												// resource they adapt to resolves to this same
												// repository instance.
												if (repo == RepositoryList.getInstance().findRepositoryForResource(adapter.getURL())) {
													editor.getEditorSite().getPage().closeEditor(editor, false);
												}	
											}
										}
									}
								}						
							}
						}
					}

		
					repo.resetAuthenticationInfo();
					// A reset is needed when the URL or user ID changed, no password was stored,
					// or the password differs. A change of name alone does not trigger it. This
					// check must run before the setters below overwrite the old values.
					boolean needReset = !repo.getUrl().toString().equals(newRepo.getUrl().toString())
					|| !repo.getUserId().equals(newRepo.getUserId())
					|| repo.getPassword() == null
					|| !repo.getPassword().equals(newRepo.getPassword());
					
					// The existing object is updated in place instead of being replaced, so every
					// holder of this reference sees the new values.
					repo.setName(newRepo.getName());
					repo.setUserId(newRepo.getUserId());
					repo.setPassword(newRepo.getPassword());
					repo.setURL(newRepo.getUrl());
					RepositoryList.getInstance().repositoryUpdated(repo);
					if (needReset) {
						repo.saveAuthenticationInfo();
						RDMUIRepositoryUtil.resetRepository(repo);
					}
					repo.setAvailable(true);
				}
			}
		});
		
		RepositoryList.getInstance().getRepositories();
		
		dialog.create();	
		dialog.open();
	}
}
