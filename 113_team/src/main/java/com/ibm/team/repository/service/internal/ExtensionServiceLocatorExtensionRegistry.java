/*
 * Keeps the extensionServiceLocator elements in a list as they are added and removed, and finds
 * the extension service that has a given implementation class. A lookup walks the kept locators in
 * order, asks the registry for the extension point each one names, and searches the configuration
 * elements of that point's extensions, at any depth, for an extensionService element with a
 * matching implementationClass. The first match becomes a descriptor typed by the interface that
 * locator names, loaded through the locator.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;

/**
 * Finds the descriptors of extension services, which are declared in the extension points of the
 * components that use them rather than as service providers. Extension point
 * <code>com.ibm.team.repository.service.extensionServiceLocator</code> (schema
 * extensionServiceLocator.exsd), elements
 * <code>&lt;extensionServiceLocator extensionPoint="full id of an extension point" interface="service interface"/&gt;</code>:
 * the extension services (<code>extensionService</code> elements, at any depth) in the extensions
 * of the named extension point implement the named interface.
 */
public class ExtensionServiceLocatorExtensionRegistry extends ExtensionRegistryReader<ExtensionServiceLocatorExtensionRegistry.Locator> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "extensionServiceLocator"; //$NON-NLS-1$
    private static final String EXTENSION_SERVICE_ELEMENT = "extensionService"; //$NON-NLS-1$
    private static final String IMPLEMENTATION_CLASS_ATTRIBUTE = "implementationClass"; //$NON-NLS-1$

    private static final Log LOG = LogFactory.getLog(ExtensionServiceLocatorExtensionRegistry.class);

    /** One extensionServiceLocator element. */
    static final class Locator extends AbstractElementDescriptor {

        Locator(IConfigurationElement element) {
            super(element, "extensionServiceLocator"); //$NON-NLS-1$
        }

        String getExtensionPoint() {
            return getAttribute("extensionPoint"); //$NON-NLS-1$
        }

        String getInterface() {
            return getAttribute("interface"); //$NON-NLS-1$
        }
    }

    /**
     * Copy-on-write, so a lookup iterating the list sees a fixed snapshot while locators are added
     * or removed, with no ConcurrentModificationException.
     */
    private final List<Locator> locators = new CopyOnWriteArrayList<Locator>();

    public ExtensionServiceLocatorExtensionRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * @return the descriptor of the extension service with the implementation class, or null when
     *         no located extension point declares it
     */
    public IExtensionServiceElementDescriptor<?> getExtensionServiceDescriptor(String implementationClassName) {
        IExtensionRegistry registry = getExtensionRegistry();
        // A null class name would fail in the equals call in find, so both cases give null before
        // any search.
        if (registry == null || implementationClassName == null) {
            return null;
        }
        for (Locator locator : locators) {
            // A locator without an extensionPoint attribute, or one naming a point the registry
            // does not know, is skipped.
            IExtensionPoint point = locator.getExtensionPoint() == null ? null : registry.getExtensionPoint(locator.getExtensionPoint());
            if (point == null) {
                continue;
            }
            for (IExtension extension : point.getExtensions()) {
                IConfigurationElement element = find(extension.getConfigurationElements(), implementationClassName);
                // The first match ends the search even when createDescriptor gives null because
                // the interface cannot be loaded; later locators are not tried.
                if (element != null) {
                    return createDescriptor(locator, element);
                }
            }
        }
        return null;
    }

    /**
     * Depth-first: each element is tested before its children, and its children are searched even
     * when it is an extensionService element with another class; for elements A (child B) and C
     * the order is A, B, C.
     */
    private static IConfigurationElement find(IConfigurationElement[] elements, String implementationClassName) {
        for (IConfigurationElement element : elements) {
            if (EXTENSION_SERVICE_ELEMENT.equals(element.getName())
                    && implementationClassName.equals(element.getAttribute(IMPLEMENTATION_CLASS_ATTRIBUTE))) {
                return element;
            }
            IConfigurationElement found = find(element.getChildren(), implementationClassName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Loads the interface through the locator; on failure it logs the interface and the
     * contributing bundle and returns null instead of throwing.
     */
    private static IExtensionServiceElementDescriptor<?> createDescriptor(Locator locator, IConfigurationElement element) {
        Class<Object> interfaceClass;
        try {
            interfaceClass = locator.loadClass(locator.getInterface());
        } catch (ClassNotFoundException e) {
            LOG.error("The interface " + locator.getInterface() + " named by an extension service locator of " //$NON-NLS-1$ //$NON-NLS-2$
                    + locator.getBundleSymbolicName() + " could not be loaded", e); //$NON-NLS-1$
            return null;
        }
        return new ExtensionServiceElementDescriptor<Object>(element, interfaceClass);
    }

    @Override
    protected Locator handleExtensionAdded(IConfigurationElement element) throws Exception {
        // The same Locator is kept in the list and returned, and removal below drops it from the
        // list by that object.
        Locator locator = new Locator(element);
        locators.add(locator);
        return locator;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, Locator locator) throws Exception {
        // Lookups already iterating keep their snapshot, so they may still see this locator.
        locators.remove(locator);
    }
}
