package com.ibm.team.repository.common.transport.internal.registry;

/**
 * What the descriptors of services (service providers and extension services) have in common.
 */
public interface IAbstractServiceElementDescriptor {

    /**
     * @return the id of the component the service belongs to
     */
    String getComponentIdAttribute();

    /**
     * @return the name of the class that implements the service
     */
    String getImplementationClassAttribute();

    /**
     * @return what the service needs, or null when it needs nothing
     */
    IPrerequisitesElementDescriptor getPrerequisitesElementDescriptor();

    /**
     * @return the symbolic name of the bundle that contributes the service
     */
    String getBundleSymbolicName();
}
