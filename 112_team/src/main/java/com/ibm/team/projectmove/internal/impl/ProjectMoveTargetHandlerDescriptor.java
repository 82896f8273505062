/*
 * Reads one targetHandler element in the same way as the data handler descriptor: the base class
 * hands each extensionService child to processProjectMoveHandler, and start, stop and
 * getTargetHandler all forward to the descriptor built there.
 */
package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Wraps a targetHandler element; its extensionService child provides the implementation.
 */
public class ProjectMoveTargetHandlerDescriptor extends AbstractProjectMoveHandlerDescriptor {

    public static final String ELEMENT = "targetHandler"; //$NON-NLS-1$

    /**
     * Stays null until the base class has processed an extensionService child; a later such child
     * overwrites it.
     */
    private IExtensionServiceElementDescriptor<IProjectMoveTargetHandler> targetHandlerElementDescriptor;

    public ProjectMoveTargetHandlerDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    @Override
    protected void processProjectMoveHandler(IConfigurationElement child) {
        // The class argument types the descriptor, so getImplementation returns an
        // IProjectMoveTargetHandler.
        targetHandlerElementDescriptor = new ExtensionServiceElementDescriptor<IProjectMoveTargetHandler>(child, IProjectMoveTargetHandler.class);
    }

    @Override
    public void start() throws TeamServiceRegistryException {
        // Works only after an extensionService child has set the field; before that it is still
        // null.
        targetHandlerElementDescriptor.start();
    }

    @Override
    public void stop() throws TeamServiceRegistryException {
        targetHandlerElementDescriptor.stop();
    }

    public IProjectMoveTargetHandler getTargetHandler() throws TeamServiceRegistryException {
        return targetHandlerElementDescriptor.getImplementation();
    }
}
