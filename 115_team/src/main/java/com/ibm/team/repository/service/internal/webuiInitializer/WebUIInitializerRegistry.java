/*
 * Keeps the web UI initializers that are currently registered. Each contributed element is turned
 * into a descriptor, its extension service is started, and the descriptor is put in a shared list
 * that iterator() copies. An element that cannot be described, or whose service fails to start, is
 * logged and gets a null result, so it is never listed. Removing an extension takes the descriptor
 * out of the list and then stops its service.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the web UI initializers: extension point
 * <code>com.ibm.team.repository.service.webUIInitializers</code> (name chosen here; no schema
 * exists in the parts), elements <code>webUIInitializer</code> (see
 * {@link WebUIInitializerElementDescriptor}). The extension service of each initializer is started
 * while it is registered.
 */
public class WebUIInitializerRegistry extends ExtensionRegistryReader<IWebUIInitializerElementDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "webUIInitializers"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(WebUIInitializerRegistry.class);

    /**
     * This is a copy-on-write list, so extension events can change it while other threads read it.
     */
    private final List<IWebUIInitializerElementDescriptor> descriptors = new CopyOnWriteArrayList<IWebUIInitializerElementDescriptor>();

    public WebUIInitializerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * @return the initializers registered now, in the order they were read
     */
    public Iterator<IWebUIInitializerElementDescriptor> iterator() {
        // The copy gives the caller a snapshot. Later registrations do not change it, and a remove
        // through the returned iterator touches only the copy.
        return new ArrayList<IWebUIInitializerElementDescriptor>(descriptors).iterator();
    }

    @Override
    protected IWebUIInitializerElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        IWebUIInitializerElementDescriptor descriptor;
        try {
            descriptor = new WebUIInitializerElementDescriptor(element);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        try {
            // The service starts before the add below, so an iterator never yields an initializer
            // whose start failed or has not yet happened.
            descriptor.getExtensionServiceElementDescriptor().start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        descriptors.add(descriptor);
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IWebUIInitializerElementDescriptor descriptor) throws Exception {
        // The descriptor leaves the list before its service is stopped, so iterators created from
        // then on no longer return it. A failure to stop is logged and not rethrown.
        descriptors.remove(descriptor);
        try {
            descriptor.getExtensionServiceElementDescriptor().stop();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
