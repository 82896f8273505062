package com.ibm.team.repository.service.internal.registry;

import org.eclipse.core.internal.registry.osgi.RegistryStrategyOSGI;

/**
 * The strategy of the registry under the {@link ClientLocalizingExtensionRegistry}: the extensions
 * of the resolved bundles of the OSGi framework, read without a cache, so the registry always
 * reflects the bundles installed. The "%key" values are translated by the client-localizing
 * wrappers for the locales of each client; for that the underlying registry must keep them
 * untranslated, which it does in multi-language mode (the registry's
 * "eclipse.registry.MultiLanguage" setting).
 */
public class ClientLocalizingRegistryStrategy extends RegistryStrategyOSGI {

    /**
     * @param masterKey the key that allows changes of the underlying registry
     */
    public ClientLocalizingRegistryStrategy(Object masterKey) {
        // With no storage folders (null), the registry keeps no cache on disk. Changing the
        // registry's contributions then requires the master key.
        super(null, null, masterKey);
    }
}
