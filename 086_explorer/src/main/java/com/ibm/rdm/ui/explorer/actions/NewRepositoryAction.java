/*
 * Adds a repository connection. The action is always enabled and opens a RepositoryDialog, whose
 * finish callback registers the validated repository in the shared RepositoryList and saves its
 * authentication info.
 */
package com.ibm.rdm.ui.explorer.actions;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.explorer.ExplorerMessages;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Action used to add a new repository connection.
 */
public class NewRepositoryAction extends SelectionAction {

	public static final String ID = "rdm.explorer.newrepository"; //$NON-NLS-1$

	public NewRepositoryAction(IWorkbenchPart part,
			ISelectionProvider provider) {
		super(part);
		setText(ExplorerMessages.New_Repository_Action); 
		setId(ID);

	    setImageDescriptor(Icons.REPOSITORY_ICON);
	    setSelectionProvider(provider);
	}
	
	/**
	 * Enablement does not depend on the selection.
	 */
	protected boolean calculateEnabled() {
		return true;
	}

	protected Shell getShell() {
		return PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
	}

	public void run() {
		update();
		
		RepositoryDialog dialog = new RepositoryDialog(getShell(), new RepositoryDialog.OnFinish() {
			// Called by the dialog once the connection is validated; the repository is added to
			// the list before its credentials are saved.
			public void doConnectionValidated(String repopath, Repository repo) {
				RepositoryList.getInstance().addRepository(repo);
				repo.saveAuthenticationInfo();
			}
		}); 
		// create builds the dialog's controls before open shows it.
		dialog.create();
		dialog.open();

	}
	
}
