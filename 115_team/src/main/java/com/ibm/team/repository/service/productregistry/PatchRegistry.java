/*
 * Keeps the patches declared on the "patches" extension point of the repository service plugin, as
 * the base reader reports extensions added and removed. handleExtensionAdded copies the five
 * attributes of each patch element into a fixed anonymous descriptor, adds it to a shared list and
 * returns it. handleExtensionRemoved takes the descriptor it is given out of that list. getPatches
 * filters the list by product id.
 */
package com.ibm.team.repository.service.productregistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

/**
 * The patches installed on the server, read from the extension point
 * <code>com.ibm.team.repository.service.patches</code>: elements <code>patch</code> with the
 * attributes <code>id</code>, <code>name</code>, <code>version</code>, <code>buildId</code> and
 * <code>productId</code>. A registry reads the extensions between start() and stop().
 */
public class PatchRegistry extends ExtensionRegistryReader<IPatchElementDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "patches"; //$NON-NLS-1$
    private static final String ELEMENT_PATCH = "patch"; //$NON-NLS-1$

    /**
     * A copy-on-write list lets getPatches iterate while extensions are being added or removed,
     * with no ConcurrentModificationException; each loop sees a snapshot.
     */
    private final List<IPatchElementDescriptor> patches = new CopyOnWriteArrayList<IPatchElementDescriptor>();

    public PatchRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected IPatchElementDescriptor handleExtensionAdded(final IConfigurationElement element) throws Exception {
        // Elements other than patch yield null and stay out of the list.
        if (!ELEMENT_PATCH.equals(element.getName())) {
            return null;
        }
        final String id = element.getAttribute("id"); //$NON-NLS-1$
        final String name = element.getAttribute("name"); //$NON-NLS-1$
        final String version = element.getAttribute("version"); //$NON-NLS-1$
        final String buildId = element.getAttribute("buildId"); //$NON-NLS-1$
        final String productId = element.getAttribute("productId"); //$NON-NLS-1$
        // The anonymous descriptor keeps Object's identity equals, so remove only drops this exact
        // instance. An attribute missing from the element stays null.
        IPatchElementDescriptor patch = new IPatchElementDescriptor() {
            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getVersion() {
                return version;
            }

            public String getBuildId() {
                return buildId;
            }

            public String getProductId() {
                return productId;
            }
        };
        patches.add(patch);
        return patch;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IPatchElementDescriptor patch) throws Exception {
        // A null descriptor, which handleExtensionAdded returns for non-patch elements, is
        // skipped.
        if (patch != null) {
            patches.remove(patch);
        }
    }

    /** The patches for the product with the given id. */
    public List<IPatchElementDescriptor> getPatches(String productId) {
        // The result is a new list, so callers may change it without touching the registry.
        List<IPatchElementDescriptor> result = new ArrayList<IPatchElementDescriptor>();
        for (IPatchElementDescriptor patch : patches) {
            // The match is exact and case-sensitive. A null productId gives an empty list, and
            // patches without a productId attribute never match.
            if (productId != null && productId.equals(patch.getProductId())) {
                result.add(patch);
            }
        }
        return result;
    }
}
