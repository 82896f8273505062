package com.ibm.rdm.tag;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.tag.
 */
public class RDMTagPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.tag"; //$NON-NLS-1$

	private static RDMTagPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, so getDefault returns the plugin only once it has started.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static RDMTagPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
