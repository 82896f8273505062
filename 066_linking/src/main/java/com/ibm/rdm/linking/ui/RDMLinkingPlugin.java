package com.ibm.rdm.linking.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class RDMLinkingPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.linking"; //$NON-NLS-1$

	// The shared instance
	private static RDMLinkingPlugin plugin;

	/**
	 * Context-sensitive help IDs; the fields are public and not final, so other code can reassign
	 * them.
	 */
	public static String LINKS_CSH = "com.ibm.rdm.linking.linkto0100"; //$NON-NLS-1$
	public static String MARK_AS_REQ_CSH = "com.ibm.rdm.linking.markreq0100"; //$NON-NLS-1$
	/**
	 * The constructor
	 */
	public RDMLinkingPlugin() {
		// The shared instance is set when the platform creates the activator; getDefault returns
		// null before that.
		plugin = this;
	}


	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static RDMLinkingPlugin getDefault() {
		return plugin;
	}
	
	
	public static String getPluginId() {
		// Reads the ID from the running bundle rather than PLUGIN_ID; it throws if the plugin has
		// not been created yet.
		return getDefault().getBundle().getSymbolicName();
	}
	
}
