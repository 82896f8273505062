/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): hears of the extensions an
 * extension registry reader adds and removes.
 */
package com.ibm.team.jfs.app.util.registry;

import org.eclipse.core.runtime.IConfigurationElement;

public interface ExtensionRegistryReaderListener<T> {

	void handleExtensionAdded(IConfigurationElement element, T extension) throws Exception;

	void handleExtensionRemoved(IConfigurationElement element, T extension) throws Exception;
}
