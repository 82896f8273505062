package com.ibm.team.repository.service.setup.internal;

/**
 * Follows the setup of the server.
 */
public interface IServerSetupCompleteListenerService {

    /**
     * @return true once the setup of the server is complete
     */
    boolean isSetupComplete();
}
