package com.ibm.rdm.test;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Gives the platform the extension registry a test class builds. The platform's default registry
 * provider can be set only once in a JVM, so it is set once here and answers with the registry
 * of the test class that runs.
 */
public final class DefaultExtensionRegistry {

	/**
	 * Volatile, so the provider, which may be called from any thread, sees the registry set last.
	 */
	private static volatile IExtensionRegistry current;

	private DefaultExtensionRegistry() {
	}

	public static synchronized void use(IExtensionRegistry registry) throws CoreException {
		// Set only on the first call; the provider reads current each time it is called, so later
		// calls only replace the field.
		if (current == null) {
			RegistryFactory.setDefaultRegistryProvider(() -> current);
		}
		current = registry;
	}
}
