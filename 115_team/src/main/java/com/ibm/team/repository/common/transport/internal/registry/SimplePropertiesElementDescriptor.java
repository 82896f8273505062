/*
 * Keeps property descriptors in an in-memory list, in the order add receives them; duplicates and
 * nulls are kept as given.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a provided service kept in memory.
 */
public class SimplePropertiesElementDescriptor implements IPropertiesElementDescriptor {

    private final List<IPropertyElementDescriptor> properties = new ArrayList<IPropertyElementDescriptor>();

    /**
     * Returns the live backing list, so changes made through it alter this descriptor.
     */
    public List<IPropertyElementDescriptor> getPropertyElementDescriptors() {
        return properties;
    }

    public void add(IPropertyElementDescriptor descriptor) {
        properties.add(descriptor);
    }
}
