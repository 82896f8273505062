/*
 * Answers REST queries about this server's role, its mode and its JTS location by handing each
 * method to the IServerDescriptionService looked up through getService. It keeps no state of its
 * own, so every answer is whatever the delegated service reports at call time.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionRestService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;

/**
 * REST service methods for high-level information about the repository server
 */

public class ServerDescriptionRestService extends TeamRawService implements IServerDescriptionRestService {

    public boolean getIsJazzTeamServer() throws TeamRepositoryException {
        return getServerDescriptionService().isThisJazzTeamServer();
    }

    public String getConfiguredJazzTeamServerURI() throws TeamRepositoryException {
        return getServerDescriptionService().getConfiguredJazzTeamServerURI();
    }

    public String getJazzTeamServerURI() throws TeamRepositoryException {
        return getServerDescriptionService().getJazzTeamServerURI();
    }
    
    /**
     * Looked up on each call rather than held in a field, so every getter here depends on the
     * service lookup succeeding at that moment.
     */
    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    public boolean getIsApplication() throws TeamRepositoryException {
        return getServerDescriptionService().isThisApplication();
    }

	public boolean getIsStandalone() throws TeamRepositoryException {
		return getServerDescriptionService().isThisStandalone();
	}

    /**
     * Unlike the other getters this declares no TeamRepositoryException.
     */
    public String getServerModeString() {
        return getServerDescriptionService().getServerModeString();
    }
}
