/*
 * Declares the contract for one extension service: the attributes it was configured with, the
 * prerequisite services it waits on (required or optional, each with or without a filter string),
 * and a life cycle of start, stop, register and unregister, with listeners told of activation and
 * deactivation.
 */
package com.ibm.team.repository.common.transport.registry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.IAbstractServiceElementDescriptor;
import com.ibm.team.repository.common.transport.internal.registry.IPrerequisitesElementDescriptor;
/**
 * An extension service of an extension element: the implementation class it names, the services it
 * needs, and its life cycle (started when its prerequisites are there, registered as an OSGi
 * service).
 */
public interface IExtensionServiceElementDescriptor<T> extends IAbstractServiceElementDescriptor {

    /**
     * Listeners are typed by the same service type T, so a listener can only watch descriptors of
     * its own service type.
     */
    void addListener(IExtensionServiceElementDescriptorListener<T> listener);

    void addOptionalPrerequisiteService(Class<?> serviceInterfaceClass);

    void addOptionalPrerequisiteService(Class<?> serviceInterfaceClass, String filter);

    void addRequiredPrerequisiteService(Class<?> serviceInterfaceClass);

    /**
     * Required and optional prerequisites are added separately, each with one form that takes a
     * filter string and one that does not.
     */
    void addRequiredPrerequisiteService(Class<?> serviceInterfaceClass, String filter);

    String getComponentIdAttribute();

    T getImplementation() throws TeamServiceRegistryException;

    T getImplementation(boolean mustActivate) throws TeamServiceRegistryException;

    /**
     * Resolves the class and can fail with ClassNotFoundException, while
     * getImplementationClassAttribute gives only the attribute text.
     */
    Class<T> getImplementationClass() throws ClassNotFoundException;

    String getImplementationClassAttribute();

    IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor();

    boolean isStarted();

    void registerService(Class<T> clazz) throws TeamServiceRegistryException;

    void removeListener(IExtensionServiceElementDescriptorListener<T> listener);

    /**
     * Removal takes only the interface class, with no filter, for optional and required
     * prerequisites alike.
     */
    void removeOptionalPrerequisiteService(Class<?> serviceInterfaceClass);

    void removeRequiredPrerequisiteService(Class<?> serviceInterfaceClass);

    <K extends T> void setKindOfImplementationClass(Class<K> kindOfImplementationClass);

    void start() throws TeamServiceRegistryException;

    void stop() throws TeamServiceRegistryException;

    void unregisterService() throws TeamServiceRegistryException;

    Class<T> getInterfaceClass();
}
