package com.ibm.team.repository.common.transport.internal.registry;

import java.util.List;

/**
 * What a service needs: the services it requires, the ones it uses when they are there, and its
 * configuration properties.
 */
public interface IPrerequisitesElementDescriptor {

    /**
     * Services that must all be present before the service is activated.
     */
    List<IRequiredServiceElementDescriptor> getRequiredServiceElementDescriptors();

    /**
     * Services bound when they are present; the service does not wait for them.
     */
    List<IOptionalServiceElementDescriptor> getOptionalServiceElementDescriptors();

    /**
     * @return the required service of the interface, or null when it is not required
     */
    IRequiredServiceElementDescriptor getRequiredServiceElementDescriptors(String serviceInterfaceClassName);

    /**
     * @return the optional service of the interface, or null when it is not used
     */
    IOptionalServiceElementDescriptor getOptionalServiceElementDescriptors(String serviceInterfaceClassName);

    /**
     * @return the configuration properties, or null when the service has none
     */
    IConfigurationPropertiesElementDescriptor getConfigurationPropertiesElementDescriptor();

    /**
     * PrerequisitesElementDescriptor calls this for each requiredService child, and
     * addOptionalService for each optionalService child.
     */
    void addRequiredService(IRequiredServiceElementDescriptor descriptor);

    void addOptionalService(IOptionalServiceElementDescriptor descriptor);

    void removeRequiredServiceElementDescriptor(IRequiredServiceElementDescriptor descriptor);

    void removeOptionalServiceElementDescriptor(IOptionalServiceElementDescriptor descriptor);
}
