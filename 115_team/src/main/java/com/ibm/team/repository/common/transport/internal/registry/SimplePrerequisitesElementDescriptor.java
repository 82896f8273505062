/*
 * Keeps prerequisites in two lists and one field, filled through the add and set methods and read
 * back through getters that return the lists themselves, so a caller's changes show up in later
 * lookups.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Prerequisites of a service kept in memory.
 */
public class SimplePrerequisitesElementDescriptor implements IPrerequisitesElementDescriptor {

    private final List<IRequiredServiceElementDescriptor> requiredServices = new ArrayList<IRequiredServiceElementDescriptor>();
    private final List<IOptionalServiceElementDescriptor> optionalServices = new ArrayList<IOptionalServiceElementDescriptor>();
    private IConfigurationPropertiesElementDescriptor configurationProperties;

    public List<IRequiredServiceElementDescriptor> getRequiredServiceElementDescriptors() {
        return requiredServices;
    }

    public List<IOptionalServiceElementDescriptor> getOptionalServiceElementDescriptors() {
        return optionalServices;
    }

    /**
     * Linear search returning the first descriptor, in insertion order, whose interface equals the
     * name; the name must not be null, while a descriptor with a null interface simply never
     * matches.
     */
    public IRequiredServiceElementDescriptor getRequiredServiceElementDescriptors(String serviceInterfaceClassName) {
        for (IRequiredServiceElementDescriptor descriptor : requiredServices) {
            if (serviceInterfaceClassName.equals(descriptor.getInterfaceAttribute())) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Same search over the optional list only, so an interface listed as both required and
     * optional is found by each lookup separately.
     */
    public IOptionalServiceElementDescriptor getOptionalServiceElementDescriptors(String serviceInterfaceClassName) {
        for (IOptionalServiceElementDescriptor descriptor : optionalServices) {
            if (serviceInterfaceClassName.equals(descriptor.getInterfaceAttribute())) {
                return descriptor;
            }
        }
        return null;
    }

    public IConfigurationPropertiesElementDescriptor getConfigurationPropertiesElementDescriptor() {
        return configurationProperties;
    }

    /**
     * Protected setter for subclasses and this package; each call replaces the earlier value.
     */
    protected void setConfigurationPropertiesElementDescriptor(IConfigurationPropertiesElementDescriptor descriptor) {
        this.configurationProperties = descriptor;
    }

    public void addRequiredService(IRequiredServiceElementDescriptor descriptor) {
        requiredServices.add(descriptor);
    }

    public void addOptionalService(IOptionalServiceElementDescriptor descriptor) {
        optionalServices.add(descriptor);
    }

    /**
     * Removes only the first equal entry, as List.remove does; descriptors that keep Object's
     * equals are matched by identity.
     */
    public void removeRequiredServiceElementDescriptor(IRequiredServiceElementDescriptor descriptor) {
        requiredServices.remove(descriptor);
    }

    public void removeOptionalServiceElementDescriptor(IOptionalServiceElementDescriptor descriptor) {
        optionalServices.remove(descriptor);
    }
}
