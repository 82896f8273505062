package com.ibm.team.links.service.internal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * The item types whose links are archived with the items (when auto link archiving is on), read
 * from the extension point {@value #EXTENSION_POINT} when the registry starts: elements "itemType"
 * with the attributes "namespaceURI" and "name" of the item type.
 */
public class AutoArchiveLinksRegistry {

    public static final String EXTENSION_POINT = "com.ibm.team.links.service.autoArchiveLinks"; //$NON-NLS-1$
    static final String ELEMENT_ITEM_TYPE = "itemType"; //$NON-NLS-1$
    static final String ATTRIBUTE_NAMESPACE = "namespaceURI"; //$NON-NLS-1$
    static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    public static final AutoArchiveLinksRegistry INSTANCE = new AutoArchiveLinksRegistry();

    /**
     * Replaced whole by start() and never changed afterwards, so readers see the old or the new
     * set without locking. Empty until start() runs.
     */
    private volatile Set<String> itemTypes = Collections.emptySet();

    /**
     * Reads the extensions (again).
     */
    public void start() {
        Set<String> read = new HashSet<String>();
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        // Without an extension registry the set stays empty and no type is archived.
        if (registry != null) {
            for (IConfigurationElement element : registry.getConfigurationElementsFor(EXTENSION_POINT)) {
                String namespace = element.getAttribute(ATTRIBUTE_NAMESPACE);
                String name = element.getAttribute(ATTRIBUTE_NAME);
                // Other elements and those lacking either attribute are skipped without error.
                if (ELEMENT_ITEM_TYPE.equals(element.getName()) && namespace != null && name != null) {
                    // Key is namespace#name, e.g. "ns" and "task" give "ns#task";
                    // isLinksArchivedOnType must get the same form.
                    read.add(namespace + '#' + name);
                }
            }
        }
        // Replaces the set, so extensions gone since the last start are dropped.
        itemTypes = read;
    }

    /** Whether any item type has its links archived. */
    public boolean archiveTypesExist() {
        return !itemTypes.isEmpty();
    }

    /**
     * Whether links of items of the type are archived.
     * @param itemTypeName the item type as "namespaceURI#name"
     */
    public boolean isLinksArchivedOnType(String itemTypeName) {
        return itemTypes.contains(itemTypeName);
    }
}
