/*
 * Reads a service element's uri and version attributes into fields, checks that the uri is set,
 * and adds both attributes to the descriptor's printed form. Each override first calls the base
 * method, so the base class's own attributes, checks and output are handled before these. The
 * getters only return what initialize stored.
 */
package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A <code>service</code> child of a <code>component</code> element:
 * <code>&lt;service uri="<i>interface name</i>" version="<i>version</i>"/&gt;</code>.
 */
class ServiceElementDescriptor extends AbstractElementDescriptor implements IServiceElementDescriptor {

    static final String ELEMENT_NAME = "service"; //$NON-NLS-1$
    private static final String ATTR_URI = "uri"; //$NON-NLS-1$
    private static final String ATTR_VERSION = "version"; //$NON-NLS-1$

    private String uri;
    private String version;

    ServiceElementDescriptor(IConfigurationElement element) {
        super(element, ELEMENT_NAME);
    }

    @Override
    protected void initialize() {
        super.initialize();
        uri = getAttribute(ATTR_URI);
        version = getAttribute(ATTR_VERSION, ""); //$NON-NLS-1$
    }

    @Override
    protected void checkElement() {
        super.checkElement();
        // Only uri is required. Version is read through the two-argument getAttribute with a
        // fallback value and is never checked.
        checkAttributeIsSet(uri, ATTR_URI);
    }

    public String getUriAttribute() {
        return uri;
    }

    public String getVersionAttribute() {
        return version;
    }

    @Override
    protected void printOn(StringBuffer buffer) {
        super.printOn(buffer);
        printOn(buffer, ATTR_URI, uri);
        printOn(buffer, ATTR_VERSION, version);
    }
}
