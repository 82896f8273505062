package com.ibm.sid.ui.sketch;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the sketch and part editors; the static instance is only set between start
 * and stop.
 */
public class SketchPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.sid.ui.sketch"; //$NON-NLS-1$

	private static SketchPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, so getDefault never hands out a plugin that is not started.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop; getDefault gives null outside start and stop.
		plugin = null;
		super.stop(context);
	}

	public static SketchPlugin getDefault() {
		return plugin;
	}
}
