package com.ibm.rdm.integration.doors;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.integration.doors.
 */
public class DoorsIntegrationPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.integration.doors"; //$NON-NLS-1$

	private static DoorsIntegrationPlugin plugin;

	/**
	 * plugin is set only after super.start returns and is cleared before super.stop, so getDefault
	 * is null while either runs.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static DoorsIntegrationPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
