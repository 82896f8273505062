/*
 * Wraps a server query service in a SecureServerQueryService, giving it the read-only context
 * manager taken from the prerequisite services and the id of the component that depends on the
 * query service.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.internal.IReadOnlyContextManagerService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.IServiceProviderWrapperFactory;

import java.util.Map;

public class ServerQueryServiceWrapperFactory implements IServiceProviderWrapperFactory<IServerQueryService>{

    public IServerQueryService createWrappedService(IServerQueryService service, Map prerequisiteServices, String dependentComponentId) {
        // Prerequisites are looked up by the interface's fully qualified class name; if that key
        // is absent, the map returns null and null is handed to the wrapper.
        IReadOnlyContextManagerService contextManagerService = (IReadOnlyContextManagerService) prerequisiteServices.get(IReadOnlyContextManagerService.class.getName());   
        return new SecureServerQueryService(service, contextManagerService, dependentComponentId);
    }

}
