package com.ibm.team.repository.common.util;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Hears of the extensions an {@link IExtensionRegistryReader} adds and removes.
 * 
 * @param <T> what the reader makes of an extension
 */
public interface ExtensionRegistryReaderListener<T> {

    /**
     * Called once an extension is added, with its configuration element and what the reader made
     * of it.
     */
    void handleExtensionAdded(IConfigurationElement element, T extension) throws Exception;

    void handleExtensionRemoved(IConfigurationElement element, T extension) throws Exception;
}
