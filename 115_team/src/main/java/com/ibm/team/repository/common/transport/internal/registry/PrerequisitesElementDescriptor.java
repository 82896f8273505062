/*
 * Builds a service's prerequisites from a configuration element by reading each direct child once,
 * in document order, and storing the results in the superclass's in-memory lists and field.
 * Attribute values are copied into small anonymous descriptors at construction, so later lookups
 * never go back to the configuration element.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The prerequisites child of a service element: requiredService and optionalService children
 * (attributes interface and filter) and a configurationProperties child.
 */
public class PrerequisitesElementDescriptor extends SimplePrerequisitesElementDescriptor {

    /**
     * The superclass's field initializers have already run before this body, so its lists exist
     * when the add calls below use them.
     */
    public PrerequisitesElementDescriptor(IConfigurationElement element) {
        // Names match in any case; children with other names are skipped, and each requiredService
        // or optionalService child adds its own entry, duplicates included.
        for (IConfigurationElement child : element.getChildren()) {
            String name = child.getName();
            if (name.equalsIgnoreCase("requiredService")) { //$NON-NLS-1$
                final String interfaceName = child.getAttribute("interface"); //$NON-NLS-1$
                final String filter = child.getAttribute("filter"); //$NON-NLS-1$
                addRequiredService(new IRequiredServiceElementDescriptor() {
                    public String getInterfaceAttribute() {
                        return interfaceName;
                    }

                    public String getFilterAttribute() {
                        return filter;
                    }
                });
            } else if (name.equalsIgnoreCase("optionalService")) { //$NON-NLS-1$
                final String interfaceName = child.getAttribute("interface"); //$NON-NLS-1$
                final String filter = child.getAttribute("filter"); //$NON-NLS-1$
                addOptionalService(new IOptionalServiceElementDescriptor() {
                    public String getInterfaceAttribute() {
                        return interfaceName;
                    }

                    public String getFilterAttribute() {
                        return filter;
                    }
                });
            } else if (name.equalsIgnoreCase("configurationProperties")) { //$NON-NLS-1$
                // A second configurationProperties child replaces the first.
                setConfigurationPropertiesElementDescriptor(new ServiceProviderElementDescriptor.ConfigurationPropertiesElementDescriptor(child));
            }
        }
    }
}
