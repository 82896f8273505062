/*
 * Tells the auth framework to handle a request only when ScmReplicationServlet has wrapped it
 * after a successful token check.
 */
package com.ibm.team.scm.service.internal.replication;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.auth.IAuthAdvisor;
import com.ibm.team.scm.service.internal.ScmReplicationServlet;

import javax.servlet.http.HttpServletRequest;

public class ScmAuthAdvisor extends AbstractService implements IAuthAdvisor {

	public boolean shouldHandleRequest(HttpServletRequest request) {
		return ScmReplicationServlet.isReplicationRequest(request);
	}

}
