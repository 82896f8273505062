/*
 * Callback through which Query hands over a finished query's ResultSet.
 */
package com.ibm.rdm.repository.client.query;

public interface QueryListener {

	void queryFinished(ResultSet results);

}
