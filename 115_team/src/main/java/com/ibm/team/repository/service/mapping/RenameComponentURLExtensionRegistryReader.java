/*
 * Collects the components' rename URL handlers and keeps each as an unstarted service descriptor
 * until getRenameComponentURLHandlers needs it. Each descriptor's own lock guards its start and
 * its stop, so a lookup and a removal of the same handler cannot interleave. Elements of other
 * names, or with the wrong number of service children, are not kept.
 */
package com.ibm.team.repository.service.mapping;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The components' contributions to the URLs of a server rename, from the extension point
 * <code>com.ibm.team.repository.service.renameComponentURLs</code> (id chosen here; no schema
 * exists in the parts): an element <code>renameComponentURLHandler</code> with one
 * <code>extensionService</code> child that provides the {@link IRenameComponentURLHandler}. The
 * handlers are started when they are first asked for, in the order they were read.
 */
public class RenameComponentURLExtensionRegistryReader extends ExtensionRegistryReader<ExtensionServiceElementDescriptor<IRenameComponentURLHandler>> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "renameComponentURLs"; //$NON-NLS-1$
    private static final String ELEMENT_HANDLER = "renameComponentURLHandler"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    /**
     * This is the shared instance. The public constructor still allows others, each with its own
     * handler list.
     */
    public static final RenameComponentURLExtensionRegistryReader INSTANCE = new RenameComponentURLExtensionRegistryReader();

    private static final Log LOGGER = LogFactory.getLog(RenameComponentURLExtensionRegistryReader.class);

    /**
     * This is a copy-on-write list, so the loop in getRenameComponentURLHandlers walks a snapshot
     * and is not disturbed by extensions added or removed meanwhile.
     */
    private final List<ExtensionServiceElementDescriptor<IRenameComponentURLHandler>> handlers =
        new CopyOnWriteArrayList<ExtensionServiceElementDescriptor<IRenameComponentURLHandler>>();

    public RenameComponentURLExtensionRegistryReader() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected ExtensionServiceElementDescriptor<IRenameComponentURLHandler> handleExtensionAdded(IConfigurationElement element) {
        // Any other element name is ignored, and returning null keeps no descriptor for it.
        if (!ELEMENT_HANDLER.equals(element.getName())) {
            return null;
        }
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // Exactly one extensionService child is required. With none, or with two, the element is
        // logged under its contributor's name and skipped.
        if (children.length != 1) {
            LOGGER.error(NLS.bind("The rename component URL handler of {0} needs one {1} element", //$NON-NLS-1$
                    element.getContributor().getName(), ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // The descriptor is only created here. Its service is not started until a caller asks for
        // the handlers.
        ExtensionServiceElementDescriptor<IRenameComponentURLHandler> descriptor =
            new ExtensionServiceElementDescriptor<IRenameComponentURLHandler>(children[0], IRenameComponentURLHandler.class);
        handlers.add(descriptor);
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IRenameComponentURLHandler> descriptor) throws Exception {
        handlers.remove(descriptor);
        // This uses the same lock as the start in getRenameComponentURLHandlers. A descriptor that
        // was never started is not stopped.
        synchronized (descriptor) {
            if (descriptor.isStarted()) {
                descriptor.stop();
            }
        }
    }

    /**
     * @return the handlers registered now; one that cannot be started is logged and left out
     */
    public List<IRenameComponentURLHandler> getRenameComponentURLHandlers() {
        // The list is sized for every handler, though failed or empty ones may leave it shorter.
        List<IRenameComponentURLHandler> result = new ArrayList<IRenameComponentURLHandler>(handlers.size());
        for (ExtensionServiceElementDescriptor<IRenameComponentURLHandler> descriptor : handlers) {
            try {
                // The lock makes the isStarted check and the start one step, so two callers cannot
                // both start the same descriptor.
                synchronized (descriptor) {
                    if (!descriptor.isStarted()) {
                        descriptor.start();
                    }
                }
                IRenameComponentURLHandler handler = descriptor.getImplementation();
                // A descriptor with no implementation adds nothing to the result.
                if (handler != null) {
                    result.add(handler);
                }
            } catch (TeamServiceRegistryException e) {
                LOGGER.error(NLS.bind("The rename component URL handler {0} could not be started", descriptor), e); //$NON-NLS-1$
            }
        }
        return result;
    }
}
