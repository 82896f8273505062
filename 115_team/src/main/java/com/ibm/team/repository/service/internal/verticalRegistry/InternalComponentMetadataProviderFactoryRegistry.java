package com.ibm.team.repository.service.internal.verticalRegistry;

import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderFactoryService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The factories that make the metadata providers of models in place of the default {@link ComponentORMProvider}, from
 * the extension point <code>com.ibm.team.repository.service.componentMetadataProviderFactories</code> (id chosen
 * here; no schema exists in the parts): an element <code>providerFactory</code> with the attribute
 * <code>modelUri</code> (the namespace URI of the model) and one <code>extensionService</code> child that provides the
 * {@link IComponentMetadataProviderFactoryService}. A later factory of a model replaces an earlier one.
 */
public class InternalComponentMetadataProviderFactoryRegistry extends ExtensionRegistryReader<String> {

    private static final String PLUGIN_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$
    private static final String EXTENSION_POINT_ID = "componentMetadataProviderFactories"; //$NON-NLS-1$
    private static final String ELEMENT_FACTORY = "providerFactory"; //$NON-NLS-1$
    private static final String ATTRIBUTE_MODEL_URI = "modelUri"; //$NON-NLS-1$
    private static final String ELEMENT_EXTENSION_SERVICE = "extensionService"; //$NON-NLS-1$

    private static final Log LOGGER = LogFactory.getLog(InternalComponentMetadataProviderFactoryRegistry.class);

    /**
     * A concurrent map, so lookups need no lock while extensions change.
     */
    private final Map<String, ExtensionServiceElementDescriptor<IComponentMetadataProviderFactoryService>> factories =
        new ConcurrentHashMap<String, ExtensionServiceElementDescriptor<IComponentMetadataProviderFactoryService>>();

    public InternalComponentMetadataProviderFactoryRegistry() {
        super(PLUGIN_ID, EXTENSION_POINT_ID);
    }

    @Override
    protected String handleExtensionAdded(IConfigurationElement element) {
        if (!ELEMENT_FACTORY.equals(element.getName())) {
            return null;
        }
        String modelUri = element.getAttribute(ATTRIBUTE_MODEL_URI);
        IConfigurationElement[] children = element.getChildren(ELEMENT_EXTENSION_SERVICE);
        // Exactly one extensionService child is required; zero or several are logged and register
        // nothing.
        if (modelUri == null || children.length != 1) {
            LOGGER.error(NLS.bind("The metadata provider factory of {0} needs the attribute {1} and one {2} element", //$NON-NLS-1$
                    element.getContributor().getName(), ATTRIBUTE_MODEL_URI, ELEMENT_EXTENSION_SERVICE));
            return null;
        }
        // The descriptor is only created here; the factory is started on first lookup.
        factories.put(modelUri, new ExtensionServiceElementDescriptor<IComponentMetadataProviderFactoryService>(children[0],
                IComponentMetadataProviderFactoryService.class));
        // The model URI is returned as the key of this registration.
        return modelUri;
    }

    @Override
    protected void handleExtensionRemoved(IConfigurationElement element, String modelUri) throws Exception {
        // Removed from the map first, so new lookups no longer find it before it is stopped.
        ExtensionServiceElementDescriptor<IComponentMetadataProviderFactoryService> descriptor = factories.remove(modelUri);
        if (descriptor != null) {
            // The same descriptor lock as in the lookup, so starting and stopping never overlap.
            synchronized (descriptor) {
                if (descriptor.isStarted()) {
                    descriptor.stop();
                }
            }
        }
    }

    /**
     * @return the factory registered for the model, or null when the model uses the default provider
     * @throws TeamServiceRegistryException
     *             when the factory cannot be started
     */
    public IComponentMetadataProviderFactoryService getOverrideProviderFactory(String modelUri) throws TeamServiceRegistryException {
        // A null model URI throws, because ConcurrentHashMap takes no null key.
        ExtensionServiceElementDescriptor<IComponentMetadataProviderFactoryService> descriptor = factories.get(modelUri);
        if (descriptor == null) {
            return null;
        }
        // The lock makes concurrent first lookups start the factory only once.
        synchronized (descriptor) {
            if (!descriptor.isStarted()) {
                descriptor.start();
            }
        }
        return descriptor.getImplementation();
    }
}
