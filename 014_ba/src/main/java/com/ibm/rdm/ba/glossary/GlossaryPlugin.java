package com.ibm.rdm.ba.glossary;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.ba.glossary.
 */
public class GlossaryPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ba.glossary"; //$NON-NLS-1$

	private static GlossaryPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so a failed start leaves getPlugin null.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getPlugin returns null once shutdown begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static GlossaryPlugin getPlugin() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
