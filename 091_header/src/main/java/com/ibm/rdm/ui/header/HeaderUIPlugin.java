package com.ibm.rdm.ui.header;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the artifact header (com.ibm.rdm.ui.header).
 */
public class HeaderUIPlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.header"; //$NON-NLS-1$

	private static HeaderUIPlugin plugin;

	public HeaderUIPlugin() {
		super();
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault never returns a plug-in that failed
		// to start.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers during shutdown get null rather than a stopping
		// plug-in.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or <code>null</code> when the plug-in is not started.
	 */
	public static HeaderUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the plug-in ID, under which the header's messages are logged.
	 */
	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
