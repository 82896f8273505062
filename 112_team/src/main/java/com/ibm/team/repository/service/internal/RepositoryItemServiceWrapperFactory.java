/*
 * Builds the IRepositoryItemService handed to a dependent component by wrapping the raw service
 * instance in a ComponentRepositoryItemService. The wrapper is given the two read-only context
 * manager services, found in the prerequisite map under their interface class names, and the id of
 * the dependent component.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;

import java.util.Map;

public class RepositoryItemServiceWrapperFactory implements IServiceProviderWrapperFactory<IRepositoryItemService>
{

    public IRepositoryItemService createWrappedService(IRepositoryItemService serviceInstance,
            Map<String, Object> prerequisiteServices, String dependentComponentId)
    {
        // A service missing from the map comes back from Map.get as null and is passed on to the
        // wrapper as null.
        IReadOnlyContextManagerService contentManager = (IReadOnlyContextManagerService) prerequisiteServices
                .get(IReadOnlyContextManagerService.class.getName());
        IInternalReadOnlyContextManagerService internalContextManager = (IInternalReadOnlyContextManagerService) prerequisiteServices
                .get(IInternalReadOnlyContextManagerService.class.getName());
        return new ComponentRepositoryItemService(serviceInstance, contentManager, internalContextManager, dependentComponentId);
    }

}
