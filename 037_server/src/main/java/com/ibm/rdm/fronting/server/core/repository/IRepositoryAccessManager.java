package com.ibm.rdm.fronting.server.core.repository;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Checks if site is open for business (not requiring migration or
 * configuration).  
 *
 */
public interface IRepositoryAccessManager {
	/**
	 * Returns true when a request may be served in the current repository state.
	 */
	public boolean isOpenForBusiness(HttpRequest request);
	public void makeErrorResponse(HttpRequest request, HttpResponse response);
	public void recalculateRepositoryState();
}
