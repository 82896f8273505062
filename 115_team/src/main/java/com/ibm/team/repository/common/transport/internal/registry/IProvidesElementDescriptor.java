/*
 * Gives a provider's offered services, listed or found by interface name, plus the provides
 * element's own properties.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.List;
public interface IProvidesElementDescriptor {

    IPropertiesElementDescriptor getPropertiesElementDescriptor();

    IProvidedServiceElementDescriptor getProvidedServiceElementDescriptors(String interfaceClassName);

    List<IProvidedServiceElementDescriptor> getProvidedServiceElementDescriptors();
}
