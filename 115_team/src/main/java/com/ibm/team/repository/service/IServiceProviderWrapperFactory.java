package com.ibm.team.repository.service;

import java.util.Map;

/**
 * Wraps the instance of a service handed to a dependent service (e.g. to limit it to the
 * dependent service's component).
 *
 * @param <T> the service interface
 */
public interface IServiceProviderWrapperFactory<T> {

    /**
     * dependentComponentId is the component of the service the wrapped instance is handed to.
     */
    T createWrappedService(T serviceInstance, Map<String, Object> prerequisiteServices, String dependentComponentId);
}
