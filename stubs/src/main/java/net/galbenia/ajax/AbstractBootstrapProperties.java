/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): the values an application hands the
 * framework to bootstrap its web client. An application subclasses it and registers the instance
 * with BootstrapProperties.
 */
package net.galbenia.ajax;

import java.util.Locale;

public abstract class AbstractBootstrapProperties {

	public abstract String getDiscoveryServiceUrl(String contextPath);

	public abstract String getFrontsideUrl();

	public abstract String getApplicationAuthToken();

	public abstract String getApplicationName(Locale locale);

	public abstract String getApplicationDescription(Locale locale);

	public abstract String getApplicationVersion(Locale locale);

	public abstract String getApplicationIdentifier();

	public abstract String getApplicationIconUrl();

	/** The short form of the application name; the full name unless an application gives one. */
	public String getApplicationShortName(Locale locale) {
		return getApplicationName(locale);
	}

	/** The application name in no particular language (the base bundle's). */
	public String getNonLocalizedApplicationName() {
		return getApplicationName(Locale.ROOT);
	}
}
