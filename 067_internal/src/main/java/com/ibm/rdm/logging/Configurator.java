package com.ibm.rdm.logging;

import java.net.URI;

/**
 * Configures the logging subsystem from a Log4j configuration file.
 */
public final class Configurator {

	private Configurator() {
	}

	/**
	 * Applies the configuration file at <code>config</code> to the running logger context.
	 */
	public static void configure(URI config) {
		// Replaces the whole running configuration; loggers already handed out follow the new one.
		org.apache.logging.log4j.core.config.Configurator.reconfigure(config);
	}
}
