/*
 * Keeps track of the global server rename handlers contributed to the "globalServerRenameHandler"
 * extension point of the repository service plug-in, and hands out their implementations. When an
 * extension is added, a descriptor is built from its configuration element, stored in a shared
 * list and started. When it is removed, the descriptor leaves the list and is stopped.
 * getGlobalServerRenameHandler() walks the stored descriptors and returns each implementation that
 * resolves.
 */
package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.consolidation.internal.nls.Messages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

public class GlobalServerRenameHandlerRegistry extends ExtensionRegistryReader<GlobalServerRenameHandlerDescriptor> {

    /**
     * Key of the localized message logged when a descriptor cannot be built from a configuration
     * element.
     */
    private final static String NLS_ILLEGAL_EXTENSION_DETECTED = "ConsolidationHandlerRegistry.ComponentIdMustNotBeNull"; //$NON-NLS-1$
    private final static String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private final static String EXTENSION_POINT = "globalServerRenameHandler"; //$NON-NLS-1$

    public static final GlobalServerRenameHandlerRegistry INSTANCE = new GlobalServerRenameHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(GlobalServerRenameHandlerRegistry.class);

    /**
     * Shared descriptor list, created with capacity 1; additions and removals synchronize on the
     * list object itself.
     */
    private List<GlobalServerRenameHandlerDescriptor> handlerDescriptors;

    public GlobalServerRenameHandlerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT);
        setGlobalServerRenameHandlerDescriptors(new ArrayList<GlobalServerRenameHandlerDescriptor>(1));
    }

    private void setGlobalServerRenameHandlerDescriptors(List<GlobalServerRenameHandlerDescriptor> handlerDescriptors) {
        this.handlerDescriptors = handlerDescriptors;
    }

    @Override
    protected GlobalServerRenameHandlerDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        GlobalServerRenameHandlerDescriptor descriptor = null;
        try {
            // If the element is rejected with IllegalArgumentException, only the localized message
            // is logged and null is returned, so nothing is added to the list.
            descriptor = new GlobalServerRenameHandlerDescriptor(element);
        } catch (IllegalArgumentException e) {
            final String message = Messages.getServerString(NLS_ILLEGAL_EXTENSION_DETECTED);
            LOGGER.error(message);
            return null;
        }
        // The descriptor is put into the list before its service is started below.
        synchronized (this.handlerDescriptors) {
            this.handlerDescriptors.add(descriptor);
        }
        IExtensionServiceElementDescriptor<IGlobalServerRenameHandler> extensionServiceElementDescriptor =
            descriptor.getExtensionServiceElementDescriptor();
        // this is to trigger loading of the handler and all of the APIs referenced by
        // the handler.
        try {
            // Starting loads the handler class; any exception is logged with its message and the
            // method then returns null.
            extensionServiceElementDescriptor.start();
        } catch (Exception exception) {
            final String message = exception.getMessage();
            LOGGER.error(message, exception);
            return null;
        }
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, GlobalServerRenameHandlerDescriptor descriptor)
        throws Exception {
        synchronized (this.handlerDescriptors) {
            // Removal goes by the list's equality check and does nothing when the descriptor is
            // absent.
            this.handlerDescriptors.remove(descriptor);
        }
        IExtensionServiceElementDescriptor<IGlobalServerRenameHandler> extensionServiceElementDescriptor = descriptor
            .getExtensionServiceElementDescriptor();
        // this is to trigger disposal of the handler and all of the APIs referenced by
        // the handler.
        try {
            // Exceptions from stop are logged and not rethrown, so the descriptor is already out
            // of the list whatever happens here.
            extensionServiceElementDescriptor.stop();
        } catch (Exception exception) {
            final String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
    }

    /**
     * Returns the {@link IGlobalServerRenameHandler}s.
     *
     * @return a list of the available {@link IGlobalServerRenameHandler}s.
     */
    public List<IGlobalServerRenameHandler> getGlobalServerRenameHandler() {
        // Builds a new list on each call, sized to the current descriptor count. Descriptors whose
        // implementation cannot be resolved are skipped, so with three descriptors and one failing
        // lookup, two handlers come back.
        List<IGlobalServerRenameHandler> serverRenameHandlers = new ArrayList<IGlobalServerRenameHandler>(
            this.handlerDescriptors.size());
        for (GlobalServerRenameHandlerDescriptor descriptor : this.handlerDescriptors) {
            IGlobalServerRenameHandler handler = getGlobalServerRenameHandler(descriptor);
            if (handler != null) {
                serverRenameHandlers.add(handler);
            }
        }
        return serverRenameHandlers;
    }

    private IGlobalServerRenameHandler getGlobalServerRenameHandler(GlobalServerRenameHandlerDescriptor descriptor) {
        IExtensionServiceElementDescriptor<IGlobalServerRenameHandler> extensionServiceElementDescriptor =
            descriptor.getExtensionServiceElementDescriptor();
        IGlobalServerRenameHandler handler = null;
        try {
            // A null implementation and a TeamServiceRegistryException (logged with its message)
            // both end in a null return.
            handler = extensionServiceElementDescriptor.getImplementation();
            if (handler != null) {
                return handler;
            }
        } catch (TeamServiceRegistryException exception) {
            final String message = exception.getMessage();
            LOGGER.error(message, exception);
        }
        return null;
    }

}
