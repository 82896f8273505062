package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A handler element of a projectMoveHandler extension (sourceHandler, targetHandler,
 * dataHandler): its <code>name</code> attribute and the <code>extensionService</code> child that
 * provides the implementation.
 */
public abstract class AbstractProjectMoveHandlerDescriptor extends AbstractElementDescriptor {

    private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    /**
     * elementName is the element this descriptor wraps, such as dataHandler or targetHandler.
     */
    protected AbstractProjectMoveHandlerDescriptor(IConfigurationElement element, String elementName) {
        super(element, elementName);
    }

    /**
     * Reads the extensionService child that provides the handler.
     */
    protected abstract void processProjectMoveHandler(IConfigurationElement child);

    @Override
    protected void processChild(IConfigurationElement child) {
        // The child name is matched ignoring case; any other child falls through to the
        // superclass.
        if (child.getName().equalsIgnoreCase(ELEMENT_EXTENSION_SERVICE)) {
            processProjectMoveHandler(child);
        } else {
            super.processChild(child);
        }
    }

    public String getNameAttribute() {
        return getAttribute(ATTRIBUTE_NAME);
    }

    /**
     * Subclasses start the implementation descriptor built by processProjectMoveHandler, so that
     * child must have been read first.
     */
    public abstract void start() throws TeamServiceRegistryException;

    public abstract void stop() throws TeamServiceRegistryException;
}
