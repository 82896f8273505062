package com.ibm.team.repository.service.internal.webuiRedirector;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the web UI redirectors: extension point
 * <code>com.ibm.team.repository.service.webUIRedirectors</code> (name chosen here; no schema exists
 * in the parts), elements <code>webUIRedirector</code> (see {@link WebUIRedirectorElementDescriptor}).
 * The extension service of each redirector is started while it is registered.
 */
public class WebUIRedirectorRegistry extends ExtensionRegistryReader<IWebUIRedirectorElementDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "webUIRedirectors"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(WebUIRedirectorRegistry.class);

    /**
     * Copy-on-write, so getDescriptors can copy the list without locking while extensions are
     * added or removed.
     */
    private final List<IWebUIRedirectorElementDescriptor> descriptors = new CopyOnWriteArrayList<IWebUIRedirectorElementDescriptor>();

    public WebUIRedirectorRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * @return the redirectors registered now, in the order they were read
     */
    public List<IWebUIRedirectorElementDescriptor> getDescriptors() {
        // Callers get their own copy, so changing it never changes the registry.
        return new ArrayList<IWebUIRedirectorElementDescriptor>(descriptors);
    }

    @Override
    protected IWebUIRedirectorElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        // A redirector without an extensionService is logged and dropped. So is one whose service
        // fails to start. Both return null.
        IWebUIRedirectorElementDescriptor descriptor;
        try {
            descriptor = new WebUIRedirectorElementDescriptor(element);
        } catch (IllegalArgumentException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        try {
            // The service is started before the descriptor is added, so getDescriptors never lists
            // a redirector whose service did not start.
            descriptor.getExtensionServiceElementDescriptor().start();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
        descriptors.add(descriptor);
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IWebUIRedirectorElementDescriptor descriptor) throws Exception {
        // Removed before stopping, so no new caller gets a redirector that is being stopped. A
        // failing stop is only logged.
        descriptors.remove(descriptor);
        try {
            descriptor.getExtensionServiceElementDescriptor().stop();
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
