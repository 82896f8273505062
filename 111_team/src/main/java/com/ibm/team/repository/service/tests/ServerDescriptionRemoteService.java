/*
 * Exposes four server-description values to remote callers by forwarding each getter to the
 * IServerDescriptionService. That service is looked up again on every call, so nothing is cached
 * and each result is whatever that service currently returns.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

public class ServerDescriptionRemoteService extends AbstractService implements
		IServerDescriptionRemoteService {

	public String getAuthRealmName() {
		return getServerDescriptionService().getAuthRealmName();
	}

	public String getConfiguredJazzTeamServerURI() {
		return getServerDescriptionService().getConfiguredJazzTeamServerURI();
	}

	public String getJazzTeamServerURI() {
		return getServerDescriptionService().getJazzTeamServerURI();
	}

	public String getPublicUriRoot() {
		return getServerDescriptionService().getPublicUriRoot();
	}

	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}

}
