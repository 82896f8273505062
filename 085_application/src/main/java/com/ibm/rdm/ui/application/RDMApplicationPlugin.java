package com.ibm.rdm.ui.application;

import java.io.File;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin class of the desktop client application.
 */
public class RDMApplicationPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ui.application"; //$NON-NLS-1$

	/**
	 * Name of the file, in this plugin's state location, that holds the port of the running
	 * instance's command service.
	 */
	private static final String PRODUCT_ID_FILE = "product.pid"; //$NON-NLS-1$

	private static RDMApplicationPlugin plugin;

	public RDMApplicationPlugin() {
		super();
		// The framework creates the plugin once, and that instance becomes the shared one.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while the bundle stops.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null before the bundle is started and after it is stopped.
	 */
	public static RDMApplicationPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		// Throws NullPointerException when the plugin is not active, because getDefault returns
		// null then.
		return getDefault().getBundle().getSymbolicName();
	}

	/**
	 * The PID file of the running instance; it lies in the workspace, so launches on one
	 * workspace share it.
	 */
	public File getProductIDFile() {
		// The path comes from the state location, which the framework keeps per workspace.
		return getStateLocation().append(PRODUCT_ID_FILE).toFile();
	}
}
