/*
 * Reads the serverRenameHandler extension point of the repository service plug-in and keeps a
 * descriptor for each contributed rename event handler. When an extension is added, a descriptor
 * is built, stored in a shared list and its service element is started. When it is removed, the
 * descriptor leaves the list and its element is stopped. getServerRenameEventHandlers turns the
 * current descriptors into handler instances, each named from its descriptor. A shared INSTANCE is
 * provided, although the constructor is public.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.consolidation.internal.nls.Messages;
import com.ibm.team.repository.service.mapping.IServerRenameEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public class ServerRenameHandlerRegistry extends ExtensionRegistryReader<ServerRenameHandlerDescriptor> {

    /** Message key logged when an extension cannot be turned into a descriptor. */
    private static final String NLS_ILLEGAL_EXTENSION_DETECTED = "ConsolidationHandlerRegistry.ComponentIdMustNotBeNull"; //$NON-NLS-1$

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$

    private static final String CONSOLIDATION_HANDLER_EXTENSION_POINT = "serverRenameHandler"; //$NON-NLS-1$

    public static final ServerRenameHandlerRegistry INSTANCE = new ServerRenameHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(ServerRenameHandlerRegistry.class);

    private List<ServerRenameHandlerDescriptor> serverRenameHandlerDescriptors;

    public ServerRenameHandlerRegistry() {
        super(PLUGIN_ID, CONSOLIDATION_HANDLER_EXTENSION_POINT);

        // The list is created once here. Adds and removes synchronize on the list object itself.
        setServerRenameEventDescriptors(new ArrayList<ServerRenameHandlerDescriptor>(1));
    }

    private void setServerRenameEventDescriptors(List<ServerRenameHandlerDescriptor> descriptors) {
        serverRenameHandlerDescriptors = descriptors;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionAdded(org.eclipse.core.runtime.IConfigurationElement) */
    @Override
    protected ServerRenameHandlerDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        ServerRenameHandlerDescriptor descriptor = null;

        try {
            // The descriptor constructor signals an invalid element with IllegalArgumentException.
            // That case is logged with a fixed message and null is returned, so no descriptor is
            // stored for the extension.
            descriptor = new ServerRenameHandlerDescriptor(element);
        } catch (IllegalArgumentException e) {
            String message = Messages.getServerString(NLS_ILLEGAL_EXTENSION_DETECTED);
            LOGGER.error(message);
            return null;
        }

        // The descriptor is stored before its service element is started.
        synchronized (serverRenameHandlerDescriptors) {
            serverRenameHandlerDescriptors.add(descriptor);
        }

        IExtensionServiceElementDescriptor<IServerRenameEventHandler> extensionServiceElementDescriptor = descriptor
                .getExtensionServiceElementDescriptor();

        try {
            // If the start fails, the error is logged and null is returned instead of the
            // descriptor.
            extensionServiceElementDescriptor.start();
        } catch (Exception exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
            return null;
        }

        return descriptor;
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.util.ExtensionRegistryReader#handleExtensionRemoved(org.eclipse.core.runtime.IConfigurationElement,
     * java.lang.Object) */
    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ServerRenameHandlerDescriptor descriptor) throws Exception {
        synchronized (serverRenameHandlerDescriptors) {
            serverRenameHandlerDescriptors.remove(descriptor);
        }

        IExtensionServiceElementDescriptor<IServerRenameEventHandler> extensionServiceElementDescriptor = descriptor
                .getExtensionServiceElementDescriptor();

        // A failing stop is logged but not rethrown, so the descriptor has already left the list
        // and the removal still finishes.
        try {
            extensionServiceElementDescriptor.stop();
        } catch (Exception exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
    }

    /**
     * Builds a new list on each call and skips any descriptor that yields no handler. For example,
     * three descriptors where one implementation is null give a list of two handlers.
     */
    public List<IServerRenameEventHandler> getServerRenameEventHandlers() {
        List<IServerRenameEventHandler> serverRenameHandlers = new ArrayList<IServerRenameEventHandler>(
                serverRenameHandlerDescriptors.size());

        for (ServerRenameHandlerDescriptor descriptor : serverRenameHandlerDescriptors) {
            IServerRenameEventHandler handler = getServerRenameEventHandler(descriptor);
            if (handler != null) {
                serverRenameHandlers.add(handler);
            }
        }

        return serverRenameHandlers;
    }

    private IServerRenameEventHandler getServerRenameEventHandler(ServerRenameHandlerDescriptor descriptor) {
        IExtensionServiceElementDescriptor<IServerRenameEventHandler> extensionServiceElementDescriptor = descriptor
                .getExtensionServiceElementDescriptor();

        IServerRenameEventHandler handler = null;

        // The handler's name is set from the descriptor's name attribute on every lookup. If
        // getImplementation throws, the error is logged, handler stays null and the caller skips
        // it.
        try {
            handler = extensionServiceElementDescriptor.getImplementation();
            if (handler == null) {
                return null;
            }

            String name = descriptor.getNameAttribute();
            handler.setName(name);
        } catch (TeamServiceRegistryException exception) {
            String message = exception.getMessage();
            LOGGER.error(message, exception);
        }

        return handler;
    }

}
