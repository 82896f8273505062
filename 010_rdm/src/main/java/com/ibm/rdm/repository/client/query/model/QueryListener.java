package com.ibm.rdm.repository.client.query.model;

/**
 * Told of the results of a scheduled query when it finishes.
 */
public interface QueryListener {

	/**
	 * Called when the query finishes; the results also carry its status.
	 */
	void queryFinished(Results results);
}
