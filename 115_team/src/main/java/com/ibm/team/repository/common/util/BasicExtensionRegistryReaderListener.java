package com.ibm.team.repository.common.util;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * A listener that does nothing; subclasses override what they need.
 */
public class BasicExtensionRegistryReaderListener<T> implements ExtensionRegistryReaderListener<T> {

    /**
     * Exceptions thrown by overrides are logged by the reader and do not keep other listeners from
     * being told.
     */
    public void handleExtensionAdded(IConfigurationElement element, T extension) throws Exception {
        // nothing
    }

    public void handleExtensionRemoved(IConfigurationElement element, T extension) throws Exception {
        // nothing
    }
}
