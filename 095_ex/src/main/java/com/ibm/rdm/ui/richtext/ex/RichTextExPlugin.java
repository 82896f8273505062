package com.ibm.rdm.ui.richtext.ex;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in class of the rich-text editor extensions (com.ibm.rdm.ui.richtext.ex).
 */
public class RichTextExPlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.richtext.ex"; //$NON-NLS-1$

	private static RichTextExPlugin plugin;

	public RichTextExPlugin() {
		super();
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault() stays null until start has
		// completed.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so code that runs during shutdown already sees null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or <code>null</code> when the plug-in is not started.
	 */
	public static RichTextExPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns the plug-in ID.
	 */
	public static String getPluginId() {
		// This returns the constant, so unlike getDefault() it also works when the plug-in has not
		// been started.
		return PLUGIN_ID;
	}
}
