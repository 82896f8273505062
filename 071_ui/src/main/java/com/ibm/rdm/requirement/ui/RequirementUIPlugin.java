package com.ibm.rdm.requirement.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class RequirementUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.requirement.ui"; //$NON-NLS-1$

	// The shared instance
	private static RequirementUIPlugin plugin;

	/**
	 * The constructor
	 */
	public RequirementUIPlugin() {
		// Set when the platform creates the activator; getDefault returns null before that.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static RequirementUIPlugin getDefault() {
		// Null until the platform constructs the activator. It is set in the constructor and never
		// cleared, so it stays set after the bundle stops.
		return plugin;
	}

	/**
	 * The bundle id of the plug-in, used when logging.
	 */
	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
