package com.ibm.team.repository.service.auth;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells whether the auth handler it is paired with (see the servlet's AuthAdvisorRegistry) takes
 * on a request.
 */
public interface IAuthAdvisor {

	boolean shouldHandleRequest(HttpServletRequest request);
}
