package com.ibm.team.repository.common.transport.internal.registry;

import org.osgi.framework.Filter;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

/**
 * The activation manager owner of a service provider: it also hands out the services the provider
 * exports, activating the provider first.
 */
public interface IServiceProviderActivationManagerOwner extends IActivationManagerOwner {

    <T> T getService(Class<T> serviceClass) throws TeamServiceRegistryException;

    /**
     * @throws ServiceNotFoundCheckedException when the service's properties don't match the filter
     */
    <T> T getService(Class<T> serviceClass, Filter filter) throws TeamServiceRegistryException;
}
