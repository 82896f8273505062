/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): static access to the bootstrap
 * properties of the running application, which the application registers once at start-up.
 */
package net.galbenia.ajax;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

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

	/**
	 * @return the discovery catalog URL the registered properties give for the request's context
	 *         path, or null when none are registered
	 */
	public static String getDiscoveryServiceUrl(HttpServletRequest request) {
		AbstractBootstrapProperties current = properties;
		return current == null ? null : current.getDiscoveryServiceUrl(request.getContextPath());
	}

	public static String getApplicationShortName(Locale locale) {
		return getBootstrapProperties().getApplicationShortName(locale);
	}

	public static String getNonLocalizedApplicationName() {
		return getBootstrapProperties().getNonLocalizedApplicationName();
	}

	public static String getApplicationDescription(Locale locale) {
		return getBootstrapProperties().getApplicationDescription(locale);
	}

	public static String getApplicationIdentifier() {
		return getBootstrapProperties().getApplicationIdentifier();
	}

	public static String getApplicationIconUrl() {
		return getBootstrapProperties().getApplicationIconUrl();
	}
}
