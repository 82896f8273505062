/*
 * Builds, for each dependent component, a ComponentRepositoryItemService around the configuration
 * aware item service. It hands the wrapper the two read-only context manager services, looked up
 * among the prerequisite services by interface class name.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalReadOnlyContextManagerService;

import java.util.Map;

/**
 * Wraps the configuration aware item service per dependent component, like {@link RepositoryItemServiceWrapperFactory}
 * does for the item service: the component's calls go through a {@link ComponentRepositoryItemService}.
 */
public class ConfigurationAwareRepositoryItemServiceWrapperFactory implements IServiceProviderWrapperFactory<IConfigurationAwareRepositoryItemService>
{

    public IConfigurationAwareRepositoryItemService createWrappedService(IConfigurationAwareRepositoryItemService serviceInstance,
            Map<String, Object> prerequisiteServices, String dependentComponentId)
    {
        // Prerequisites are keyed by fully qualified interface name; if an entry is absent, the
        // lookup gives null and that null is passed on as is.
        IReadOnlyContextManagerService contextManager = (IReadOnlyContextManagerService) prerequisiteServices
                .get(IReadOnlyContextManagerService.class.getName());
        IInternalReadOnlyContextManagerService internalContextManager = (IInternalReadOnlyContextManagerService) prerequisiteServices
                .get(IInternalReadOnlyContextManagerService.class.getName());
        // Each call makes a new wrapper bound to its component id, so components get separate
        // wrappers over one underlying service.
        return new ComponentRepositoryItemService(serviceInstance, contextManager, internalContextManager, dependentComponentId);
    }
}
