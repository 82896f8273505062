package com.ibm.sid.ui.storyboard;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the storyboard editor; the static instance is only set between start and
 * stop.
 */
public class StoryboardPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.sid.ui.storyboard"; //$NON-NLS-1$

	private static StoryboardPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so getDefault returns null from here on.
		plugin = null;
		super.stop(context);
	}

	public static StoryboardPlugin getDefault() {
		return plugin;
	}
}
