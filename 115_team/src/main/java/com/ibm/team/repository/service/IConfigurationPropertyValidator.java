package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks the configuration property values of a service before they are taken.
 */
public interface IConfigurationPropertyValidator {

    /**
     * @param properties the property values by name, of the types the properties declare
     * @param fast whether slow checks (e.g. over the network) are to be left out
     * @return the status of each property checked, by property name
     */
    Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast);
}
