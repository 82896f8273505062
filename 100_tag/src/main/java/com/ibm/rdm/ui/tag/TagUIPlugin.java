package com.ibm.rdm.ui.tag;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the tag UI (com.ibm.rdm.ui.tag).
 */
public class TagUIPlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.tag"; //$NON-NLS-1$

	/**
	 * Context help of the dialog that selects shared tags.
	 */
	public static final String SELECT_SHARED_TAG_CSH = PLUGIN_ID + ".seltag0100"; //$NON-NLS-1$

	/**
	 * Set in start and cleared in stop; null outside that span.
	 */
	private static TagUIPlugin plugin;

	public TagUIPlugin() {
		super();
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start has succeeded.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null during shutdown.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or <code>null</code> when the plug-in is not started.
	 */
	public static TagUIPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the plug-in ID, under which the tag UI's messages are logged.
	 */
	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
