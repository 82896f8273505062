/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): static access to the bootstrap
 * properties of the running application, which the application registers once at start-up.
 */
package net.galbenia.ajax;

import java.util.Locale;

public final class BootstrapProperties {

	private static volatile AbstractBootstrapProperties properties;

	private BootstrapProperties() {
	}

	public static void setBootstrapProperties(AbstractBootstrapProperties bootstrapProperties) {
		properties = bootstrapProperties;
	}

	public static AbstractBootstrapProperties getBootstrapProperties() {
		AbstractBootstrapProperties current = properties;
		if (current == null) {
			throw new IllegalStateException("No bootstrap properties have been registered"); //$NON-NLS-1$
		}
		return current;
	}

	/**
	 * @return the front side URL of the registered properties, or null when none are registered
	 */
	public static String getFrontsideUrl() {
		AbstractBootstrapProperties current = properties;
		return current == null ? null : current.getFrontsideUrl();
	}

	public static String getApplicationName(Locale locale) {
		return getBootstrapProperties().getApplicationName(locale);
	}

	public static String getApplicationVersion(Locale locale) {
		return getBootstrapProperties().getApplicationVersion(locale);
	}
}
