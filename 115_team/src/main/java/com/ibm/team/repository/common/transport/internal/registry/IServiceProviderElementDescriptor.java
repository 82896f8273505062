package com.ibm.team.repository.common.transport.internal.registry;

import org.osgi.framework.BundleContext;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.services.IService;

/**
 * Describes a serviceProvider extension element: the implementation class of a service, the
 * services it provides and the services it needs.
 */
public interface IServiceProviderElementDescriptor extends IAbstractServiceElementDescriptor {

    /**
     * When a service provider is started: EARLY when its bundle's services are started, LAZY only
     * when another service needs one of the services it provides.
     */
    public enum StartPolicy {
        EARLY, LAZY
    }

    /**
     * In ServiceProviderElementDescriptor, a missing or blank attribute means EARLY, and a value
     * that names no constant makes valueOf throw IllegalArgumentException.
     */
    StartPolicy getStartPolicy();

    /**
     * @return the services the provider provides, or null when it declares none
     */
    IProvidesElementDescriptor getProvidesElementDescriptor();

    /**
     * @return whether the provider provides the service of that interface
     */
    boolean providesInterface(String interfaceClassName);

    /**
     * @return the implementation (created when there is none yet)
     */
    IService getImplementation() throws TeamServiceRegistryException;

    /**
     * @return the implementation, created when there is none yet and create is set; else null
     */
    IService getImplementation(boolean create) throws TeamServiceRegistryException;

    /**
     * Loaded through the bundle that declares the provider. A class that can't be found there
     * throws ClassNotFoundException.
     */
    Class<?> getImplementationClass() throws ClassNotFoundException;

    /**
     * @return the symbolic name of the bundle that declares the provider
     */
    String getBundleSymbolicName();

    /**
     * @return the context of the bundle that declares the provider
     */
    BundleContext getBundleContext();
}
