package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import org.eclipse.swt.widgets.Shell;

/**
 * Helper to check for repository connections... 
 *
 */
public class RepositoryDialogChecker {

	/**
	 * checks to see if any repositories have been defined. If not...
	 * provide a dialog to let the user set one up. 
	 * @param shell
	 */
	public static final void showRepositoryDialog(Shell shell) {
		// Opens the connection dialog only when no repositories are defined; on a validated
		// connection the repository is added and its credentials are saved.
		if (RepositoryList.getInstance().getRepositories().size() == 0) {
			RepositoryDialog d = new RepositoryDialog(shell, new RepositoryDialog.OnFinish() {
				public void doConnectionValidated(String connectionString, Repository repo) {
					RepositoryList.getInstance().addRepository(repo);
					repo.saveAuthenticationInfo();
				}					
			});					
			
			d.create();
			d.open();
		}
	}

}
