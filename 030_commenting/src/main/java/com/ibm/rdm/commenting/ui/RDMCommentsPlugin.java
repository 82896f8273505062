package com.ibm.rdm.commenting.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class RDMCommentsPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.commenting";
	
	// The shared instance
	private static RDMCommentsPlugin plugin;
	
	/**
	 * Context help id formed from the plug-in id, giving "com.ibm.rdm.commenting.adcom0100".
	 */
	public static String ADD_COMMENTS_CSH = PLUGIN_ID + ".adcom0100"; //$NON-NLS-1$

	/**
	 * The constructor
	 */
	public RDMCommentsPlugin() {
		// The shared instance is set by the framework-created activator; getDefault returns null
		// before that.
		plugin = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static RDMCommentsPlugin getDefault() {
		return plugin;
	}


	/**
	 * Gets the bundle id for the plugin
	 * 
	 * @return the bundle id
	 */
	public static String getPluginId() {
		// Reads the id from the running bundle, so it fails if the plug-in has not been started.
		return getDefault().getBundle().getSymbolicName();
	}
}
