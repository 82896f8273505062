package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;

/**
 * Gives the configuration of the server's services.
 */
public interface IServerConfigurationService {

    /**
     * @param implementationClassName
     *            the fully qualified class name of the service implementation
     * @return the configuration of the service
     * @throws TeamRepositoryException
     *             when the service has no configuration
     */
    ServiceConfiguration getConfiguration(String implementationClassName) throws TeamRepositoryException;
}
