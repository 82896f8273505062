package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.services.IService;
import java.util.Map;

/**
 * A wrapper factory that is also given the dependent service and its prerequisites.
 *
 * @param <T> the service interface
 */
public interface IServiceProviderWrapperFactory2<T> {

    /**
     * Unlike IServiceProviderWrapperFactory, this gets the dependent service itself and its
     * prerequisites, not a component id.
     */
    T createWrappedService(T service, Map<String, Object> prerequisiteServices, IService dependentService, Map<String, Object> dependentServicePrerequisites);
}
