/*
 * Supplies the query service to a dependent component wrapped in a SecureQueryService, built from
 * the original service, the read-only context manager and the dependent component's id.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;

import java.util.Map;

public class QueryServiceWrapperFactory implements IServiceProviderWrapperFactory<IQueryService> {

    /**
     * The prerequisite map is keyed by service class name, so a missing entry passes a null
     * context manager to the wrapper.
     */
    public IQueryService createWrappedService(IQueryService service, Map prerequisiteServices, String dependentComponentId) {
        // wrap the query service so that it is checked against the read-only context manager
        IReadOnlyContextManagerService contextManager = (IReadOnlyContextManagerService) prerequisiteServices.get(IReadOnlyContextManagerService.class.getName());
        return new SecureQueryService(service, contextManager, dependentComponentId);
    }

}
