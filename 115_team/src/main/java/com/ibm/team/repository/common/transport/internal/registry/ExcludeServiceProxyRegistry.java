package com.ibm.team.repository.common.transport.internal.registry;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

/**
 * The services that are registered as they are instead of through a proxy: the interface names
 * of the excludeServiceProxy extensions (elements "service" with attribute "interface").
 */
public class ExcludeServiceProxyRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "excludeServiceProxy"; //$NON-NLS-1$

    /**
     * The only instance, since the constructor is private.
     */
    public static final ExcludeServiceProxyRegistry INSTANCE = new ExcludeServiceProxyRegistry();

    /**
     * Every access locks the set itself, so the extension callbacks and getServices never overlap.
     */
    private final Set<String> services = new HashSet<String>();

    private ExcludeServiceProxyRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * @return a new set with the interface names of the services not to proxy
     */
    public Set<String> getServices() {
        synchronized (services) {
            // A copy, so callers may iterate or change it without holding the lock.
            return new HashSet<String>(services);
        }
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) throws Exception {
        String name = element.getAttribute("interface"); //$NON-NLS-1$
        if (name == null || name.trim().length() == 0) {
            throw new IllegalArgumentException("The excludeServiceProxy element has no \"interface\" attribute"); //$NON-NLS-1$
        }
        // Trimmed, so " a.B " and "a.B" name the same service. The trimmed name is returned as the
        // extension's object and is handed back to handleExtensionRemoved.
        name = name.trim();
        synchronized (services) {
            services.add(name);
        }
        return name;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String name) throws Exception {
        // Removes by the name that handleExtensionAdded returned for this element.
        synchronized (services) {
            services.remove(name);
        }
    }
}
