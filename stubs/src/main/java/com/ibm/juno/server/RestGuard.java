/*
 * Stand-in for com.ibm.juno.server.RestGuard of a REST/serialization framework,
 * which can't be had: decides before a REST method runs whether the request may call it.
 */
package com.ibm.juno.server;

public abstract class RestGuard {

	/**
	 * Lets the request through (true), or answers it itself and stops it (false). By default a
	 * request that isRequestAllowed refuses ends with 403.
	 */
	public boolean guard(RestRequest req, RestResponse res) throws RestException {
		if (!isRequestAllowed(req))
			throw new RestException(403, "Access denied by guard");
		return true;
	}

	public abstract boolean isRequestAllowed(RestRequest req);
}
