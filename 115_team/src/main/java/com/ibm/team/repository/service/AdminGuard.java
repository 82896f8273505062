/*
 * Lets a REST request through only when the caller holds the JazzAdmins role.
 */
package com.ibm.team.repository.service;

import com.ibm.juno.server.RestGuard;
import com.ibm.juno.server.RestRequest;

public class AdminGuard extends RestGuard {

	@Override
	public boolean isRequestAllowed(RestRequest req) {
				
		return req.isUserInRole("JazzAdmins");
	}
	

}
