package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.repository.client.IRepository;

import org.eclipse.swt.widgets.Shell;

/**
 * An instance of the repository connection failed dialog 
 */
public interface IRepositoryConnectionFailedDialog {
	
	/**
	 * Returns the shell for which to display this dialog
	 * 
	 * @return the shell for which to display this dialog
	 */
	public Shell getShell();
	
	
	/**
	 * Returns the IRepository for which the dialog was created.
	 * 
	 * @return the IRepository for which the dialog was created
	 */
	public IRepository getRepository();

	
	/**
	 * Returns true if the operation should be tried again,
	 * else false;
	 */
	public boolean canTryAgain();
	
}
