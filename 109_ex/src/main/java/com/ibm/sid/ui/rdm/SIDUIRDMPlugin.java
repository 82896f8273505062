package com.ibm.sid.ui.rdm;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the sketching editors' repository integration (links, requirements,
 * comments, remote resources); its preferences keep the sidebar's state.
 */
public class SIDUIRDMPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.sid.ui.rdm"; //$NON-NLS-1$

	private static SIDUIRDMPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null before start and after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static SIDUIRDMPlugin getDefault() {
		return plugin;
	}
}
