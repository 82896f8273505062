/*
 * Maps model package URIs to handler descriptors read from extensions, held in a concurrent map.
 * handleExtensionAdded checks an element and stores its descriptor under the URI, replacing any
 * earlier one. handleExtensionRemoved takes the URI back out and stops the descriptor if it was
 * started. getMigrationHandlerForPackageUri starts a descriptor on its first request and returns
 * its implementation, or null when the package is unknown or the start fails.
 */
package com.ibm.team.repository.migration.internal.util;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.impl.IPreAddTablesMigrationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The pre-add-tables migration handlers of the models, from the extension point
 * <code>com.ibm.team.repository.service.preAddTablesMigrationHandlers</code> (id chosen here; no
 * schema exists in the parts): an element <code>preAddTablesMigrationHandler</code> with the
 * attribute <code>packageUri</code> (the namespace URI of the model) and one
 * <code>extensionService</code> child that provides the {@link IPreAddTablesMigrationHandler}. A
 * later handler of a package replaces an earlier one.
 */
public class PreAddTablesMigrationHandlerRegistry extends ExtensionRegistryReader<String> {

    /**
     * The plug-in id and the extension point name are handed to the base reader by the
     * constructor.
     */
    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "preAddTablesMigrationHandlers"; //$NON-NLS-1$
    private static final String ELEMENT_HANDLER = "preAddTablesMigrationHandler"; //$NON-NLS-1$
    private static final String ATTRIBUTE_PACKAGE_URI = "packageUri"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    public static final PreAddTablesMigrationHandlerRegistry INSTANCE = new PreAddTablesMigrationHandlerRegistry();

    private static final Log LOGGER = LogFactory.getLog(PreAddTablesMigrationHandlerRegistry.class);

    /**
     * Keyed by package URI; put replaces the existing entry, so of two handlers for one URI the
     * one read later is kept. ConcurrentHashMap rejects null keys and null values.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IPreAddTablesMigrationHandler>> handlers =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IPreAddTablesMigrationHandler>>();

    public PreAddTablesMigrationHandlerRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        // An element with another name returns null and stores nothing.
        if (!ELEMENT_HANDLER.equals(element.getName())) {
            return null;
        }
        String packageUri = element.getAttribute(ATTRIBUTE_PACKAGE_URI);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // The null check also keeps a null key out of the map; an element with zero or several
        // extensionService children is rejected as well.
        if (packageUri == null || children.length != 1) {
            LOGGER.error(NLS.bind("The pre-add-tables migration handler of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_PACKAGE_URI, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // The descriptor is stored unstarted; it is started on its first lookup.
        handlers.put(packageUri, new ExtensionServiceElementDescriptor<IPreAddTablesMigrationHandler>(children[0], IPreAddTablesMigrationHandler.class));
        // The URI returned here is the same value that handleExtensionRemoved receives as its
        // second argument.
        return packageUri;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String packageUri) throws Exception {
        // remove returns null when nothing is stored under the URI, and in that case nothing is
        // stopped.
        ExtensionServiceElementDescriptor<IPreAddTablesMigrationHandler> descriptor = handlers.remove(packageUri);
        if (descriptor != null) {
            // This is the same lock the getter takes to start the descriptor, so one caller cannot
            // stop it while another starts it.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the handler of the package, or null if it has none (or it cannot be started)
     */
    public IPreAddTablesMigrationHandler getMigrationHandlerForPackageUri(String packageUri) {
        // A null packageUri makes ConcurrentHashMap.get throw NullPointerException, so callers
        // must pass a URI.
        ExtensionServiceElementDescriptor<IPreAddTablesMigrationHandler> descriptor = handlers.get(packageUri);
        if (descriptor == null) {
            return null;
        }
        try {
            // Check-then-start runs under the descriptor's lock, so concurrent first lookups start
            // it only once.
            synchronized (descriptor) {
                if (!descriptor.isStarted()) {
                    descriptor.start();
                }
            }
            // The implementation may itself be null, which the caller cannot tell apart from an
            // unknown package.
            return descriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            // A start failure is logged and reported as null; other exceptions propagate to the
            // caller.
            LOGGER.error(NLS.bind("The pre-add-tables migration handler of {0} could not be started", packageUri), e); //$NON-NLS-1$
            return null;
        }
    }
}
