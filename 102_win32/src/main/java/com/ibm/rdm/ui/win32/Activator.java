package com.ibm.rdm.ui.win32;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.ui.win32 (the editors of documents opened in Windows
 * programs through OLE).
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ui.win32"; //$NON-NLS-1$

	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start has succeeded.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop runs.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
