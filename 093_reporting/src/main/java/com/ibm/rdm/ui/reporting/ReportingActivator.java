package com.ibm.rdm.ui.reporting;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.ui.reporting.
 */
public class ReportingActivator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ui.reporting"; //$NON-NLS-1$

	/** Help context id. */
	public static final String Reporting_CSH = PLUGIN_ID + ".reporting"; //$NON-NLS-1$

	private static ReportingActivator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, so getDefault never returns a bundle that failed to
		// start.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so callers during shutdown get null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static ReportingActivator getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
