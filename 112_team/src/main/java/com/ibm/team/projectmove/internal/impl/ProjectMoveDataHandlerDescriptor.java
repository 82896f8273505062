/*
 * Reads one targetHandler element: the base class passes each child named extensionService (in any
 * letter case) to processProjectMoveHandler, which builds the typed descriptor that start, stop
 * and getDataHandler then delegate to.
 */
package com.ibm.team.projectmove.internal.impl;

import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Wraps a dataHandler element; its extensionService child provides the implementation.
 */
public class ProjectMoveDataHandlerDescriptor extends AbstractProjectMoveHandlerDescriptor {

    public static final String ELEMENT = "dataHandler"; //$NON-NLS-1$

    /**
     * Null until an extensionService child has been processed; if there are several, each one
     * replaces the descriptor built for the one before it.
     */
    private IExtensionServiceElementDescriptor<IProjectMoveDataHandler> dataHandlerElementDescriptor;

    public ProjectMoveDataHandlerDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    @Override
    protected void processProjectMoveHandler(IConfigurationElement child) {
        dataHandlerElementDescriptor = new ExtensionServiceElementDescriptor<IProjectMoveDataHandler>(child, IProjectMoveDataHandler.class);
    }

    @Override
    public void start() throws TeamServiceRegistryException {
        // The field must already be set, so an extensionService child has to have been processed
        // before this is called.
        dataHandlerElementDescriptor.start();
    }

    @Override
    public void stop() throws TeamServiceRegistryException {
        dataHandlerElementDescriptor.stop();
    }

    public IProjectMoveDataHandler getDataHandler() throws TeamServiceRegistryException {
        return dataHandlerElementDescriptor.getImplementation();
    }
}
