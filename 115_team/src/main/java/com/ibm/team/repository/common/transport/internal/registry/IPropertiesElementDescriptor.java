package com.ibm.team.repository.common.transport.internal.registry;

import java.util.List;

/**
 * The properties a provided service is registered with.
 */
public interface IPropertiesElementDescriptor {

    List<IPropertyElementDescriptor> getPropertyElementDescriptors();

    /**
     * Also fills the empty set given to a providedService element that has no properties child.
     */
    void add(IPropertyElementDescriptor descriptor);
}
