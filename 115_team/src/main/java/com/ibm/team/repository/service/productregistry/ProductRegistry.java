package com.ibm.team.repository.service.productregistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

import com.ibm.team.repository.common.util.ExtensionRegistryReader;

/**
 * The products installed on the server, read from the extension point
 * <code>com.ibm.team.repository.service.products</code>: elements <code>product</code> with the
 * attributes <code>id</code>, <code>name</code>, <code>version</code>, <code>buildId</code> and
 * <code>configurationAware</code> ("true"). A registry reads the extensions between start() and
 * stop(); {@link #INSTANCE} is started when the class is loaded.
 */
public class ProductRegistry extends ExtensionRegistryReader<IProductElementDescriptor> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "products"; //$NON-NLS-1$
    private static final String ELEMENT_PRODUCT = "product"; //$NON-NLS-1$

    /** The id of the product this server is a part of. */
    public static final String FOUNDATION_SERVER_PRODUCT_ID = "com.ibm.team.jazz.foundation.server"; //$NON-NLS-1$

    /** A started registry shared by the server. */
    public static final ProductRegistry INSTANCE = createStarted();

    /**
     * Copy-on-write lets extensions come and go while getDescriptor and getDescriptors iterate
     * over a snapshot.
     */
    private final List<IProductElementDescriptor> descriptors = new CopyOnWriteArrayList<IProductElementDescriptor>();

    public ProductRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    /**
     * This runs during class initialization, so the first use of ProductRegistry reads the product
     * extensions.
     */
    private static ProductRegistry createStarted() {
        ProductRegistry registry = new ProductRegistry();
        registry.start();
        return registry;
    }

    @Override
    protected IProductElementDescriptor handleExtensionAdded(IConfigurationElement element) throws Exception {
        if (!ELEMENT_PRODUCT.equals(element.getName())) {
            return null;
        }
        IProductElementDescriptor descriptor = new ProductElementDescriptor(element);
        descriptors.add(descriptor);
        return descriptor;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, IProductElementDescriptor descriptor) throws Exception {
        if (descriptor != null) {
            descriptors.remove(descriptor);
        }
    }

    /** The installed products, in the order they were read. */
    public List<IProductElementDescriptor> getDescriptors() {
        // A copy, so callers get a fixed list and cannot change the registry.
        return new ArrayList<IProductElementDescriptor>(descriptors);
    }

    /** The product with the given id, or null. */
    public IProductElementDescriptor getDescriptor(String productId) {
        for (IProductElementDescriptor descriptor : descriptors) {
            // productId must not be null; a null one throws NullPointerException here. A
            // descriptor with no id never matches.
            if (productId.equals(descriptor.getIdAttribute())) {
                return descriptor;
            }
        }
        return null;
    }

    /** The build id of the server's product, or null when it is not installed. */
    public static String getBuildId() {
        // The static getters all read INSTANCE and return null when the foundation server product
        // is not installed.
        IProductElementDescriptor d = INSTANCE.getDescriptor(FOUNDATION_SERVER_PRODUCT_ID);
        return d == null ? null : d.getBuildId();
    }

    /** The version of the server's product, or null when it is not installed. */
    public static String getProductVersion() {
        IProductElementDescriptor d = INSTANCE.getDescriptor(FOUNDATION_SERVER_PRODUCT_ID);
        return d == null ? null : d.getVersionAttribute();
    }

    /** The version of the bundle that declares the server's product, or null when it is not installed. */
    public static String getProductBundleVersion() {
        IProductElementDescriptor d = INSTANCE.getDescriptor(FOUNDATION_SERVER_PRODUCT_ID);
        return d == null ? null : d.getBundleVersion();
    }

    /**
     * Reads every value once, when the descriptor is made; later changes to the element are not
     * seen.
     */
    private static final class ProductElementDescriptor implements IProductElementDescriptor {
        private final String id;
        private final String name;
        private final String version;
        private final String buildId;
        private final boolean configurationAware;
        private final String bundleVersion;

        ProductElementDescriptor(IConfigurationElement element) {
            this.id = element.getAttribute("id"); //$NON-NLS-1$
            this.name = element.getAttribute("name"); //$NON-NLS-1$
            this.version = element.getAttribute("version"); //$NON-NLS-1$
            this.buildId = element.getAttribute("buildId"); //$NON-NLS-1$
            // Only "true", ignoring case, gives true. A missing attribute gives false.
            this.configurationAware = Boolean.parseBoolean(element.getAttribute("configurationAware")); //$NON-NLS-1$
            // The bundle is looked up by the contributor's name. If no bundle is found, the bundle
            // version is null instead of an error.
            Bundle bundle = Platform.getBundle(element.getContributor().getName());
            this.bundleVersion = bundle == null ? null : bundle.getVersion().toString();
        }

        public String getIdAttribute() {
            return id;
        }

        public String getNameAttribute() {
            return name;
        }

        public String getVersionAttribute() {
            return version;
        }

        public String getBuildId() {
            return buildId;
        }

        public boolean isConfigurationAware() {
            return configurationAware;
        }

        public String getBundleVersion() {
            return bundleVersion;
        }
    }
}
