package com.ibm.rdm.integration.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The bundle activator of com.ibm.rdm.integration.ui.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.integration.ui"; //$NON-NLS-1$

	/** Help context id. */
	public static final String CREATE_REQUIREMENTS_IN_REQPRO_CSH = PLUGIN_ID + ".create_requirements_in_reqpro"; //$NON-NLS-1$

	/** Help context id. */
	public static final String IMPORT_REQUIREMENTS_CSH = PLUGIN_ID + ".import_requirements"; //$NON-NLS-1$

	/** Help context id. */
	public static final String EDIT_REQPRO_CONNECTION_CSH = PLUGIN_ID + ".edit_reqpro_connection"; //$NON-NLS-1$

	private static Activator plugin;

	/**
	 * plugin is set only after super.start returns and is cleared before super.stop, so getDefault
	 * is null while either runs.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
