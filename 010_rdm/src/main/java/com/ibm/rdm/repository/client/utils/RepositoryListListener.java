package com.ibm.rdm.repository.client.utils;

/**
 * The listener interface for receiving repository list changed events.  The class that
 * is interested in listening for changed events implements
 * this interface.  After that add it to an RepositoryList instance
 * using the addListener() method clients can register themselves to receive
 * notifications of changes to the list of known repositories.  When those
 * changes occur the registered listeners are notified using this interface.
 * 
 * @see RepositoryListEvent
 */
public interface RepositoryListListener {

	/**
	 * Called when the list of repositories changes
	 */
	public void repositoryListChanged(RepositoryListEvent e);

}
