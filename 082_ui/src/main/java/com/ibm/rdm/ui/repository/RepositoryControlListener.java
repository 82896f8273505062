package com.ibm.rdm.ui.repository;

/**
 * interface for receiving notification of a repository change
 *
 */
public interface RepositoryControlListener {

	/**
	 * Called on the UI thread after the active repository changes.
	 */
	public void repositoryChanged(RepositoryControlEvent event);
}
