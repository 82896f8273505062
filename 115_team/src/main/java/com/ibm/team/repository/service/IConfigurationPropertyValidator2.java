package com.ibm.team.repository.service;

import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * A validator that needs the services the validated service depends on.
 */
public interface IConfigurationPropertyValidator2 extends IConfigurationPropertyValidator {

    /**
     * @param services the services the validated service depends on, by interface name
     */
    Map<String, IStatus> validateProperties(Map<String, Object> properties, boolean fast, Map<String, Object> services);
}
