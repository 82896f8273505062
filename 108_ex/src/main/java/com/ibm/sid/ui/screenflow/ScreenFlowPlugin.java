package com.ibm.sid.ui.screenflow;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the screen flow editor; the static instance is only set between start and
 * stop.
 */
public class ScreenFlowPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.sid.ui.screenflow"; //$NON-NLS-1$

	private static ScreenFlowPlugin plugin;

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

	public static ScreenFlowPlugin getDefault() {
		return plugin;
	}
}
