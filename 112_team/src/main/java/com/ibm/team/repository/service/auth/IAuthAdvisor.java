package com.ibm.team.repository.service.auth;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import javax.servlet.http.HttpServletRequest;

/**
 * Chooses the auth handler for a request. It may fail with TeamServiceRegistryException while
 * looking up the registry.
 */
public interface IAuthAdvisor {
	
	IAuthHandler getAuthHandler(HttpServletRequest request) throws TeamServiceRegistryException;
}
