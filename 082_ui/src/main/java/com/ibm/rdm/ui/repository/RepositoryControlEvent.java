package com.ibm.rdm.ui.repository;

import com.ibm.rdm.repository.client.Repository;

import java.net.URL;

/**
 * event fired when the active repository changes
 *
 */
public class RepositoryControlEvent {

	/**
	 * Can be null when the list has no default repository.
	 */
	private Repository repository;
	
	/**
	 * Construct a new RepositoryControlEvent
	 * @param repository
	 */
	public RepositoryControlEvent(Repository repository){
		super();
		this.repository = repository;
	}
	

	/**
	 * get the active repository connection
	 * @return connection
	 */
	public Repository getRepository() {
		return repository;
	}


	/**
	 * get the active URL
	 * @return url
	 */
	public URL getRepositoryURL(){
		return repository.getUrl();
	}
}
