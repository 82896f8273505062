package com.ibm.rdm.element.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class ElementUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.element.ui"; //$NON-NLS-1$

	// The shared instance
	private static ElementUIPlugin plugin;

	/**
	 * The constructor
	 */
	public ElementUIPlugin() {
		// Set when the platform creates the activator; getDefault returns null before that.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ElementUIPlugin getDefault() {
		// Holds the most recently constructed instance; constructing a second activator replaces
		// the first.
		return plugin;
	}

	/**
	 * The bundle id of the plug-in, used when logging.
	 */
	public static String getPluginId() {
		// Returns the constant, so it works even before the activator exists, unlike getDefault.
		return PLUGIN_ID;
	}
}
