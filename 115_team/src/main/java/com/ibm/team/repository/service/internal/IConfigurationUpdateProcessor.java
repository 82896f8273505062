package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;

import java.util.Map;

/**
 * What ServerConfigurationRestService does with the configuration updates posted for one service
 * (apply or validate them).
 */
interface IConfigurationUpdateProcessor {

    /**
     * @param config the configuration of the service
     * @param updates the new values of the service's properties by property name (null removes
     *        the value)
     * @param allUpdates the updates of all services of the request, by service implementation class
     *        name
     */
    void processUpdate(ServiceConfiguration config, Map<String, String> updates, Map<String, Map<String, String>> allUpdates)
            throws TeamServiceRegistryException;
}
