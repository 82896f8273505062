package com.ibm.rdm.ba.glossary.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the glossary and term editors; the static instance is only set between
 * start and stop.
 */
public class GlossaryUIFormPlugin extends AbstractUIPlugin {

	/**
	 * The plug-in id, the prefix of the debug options in {@link GlossaryUIFormDebugOptions}.
	 */
	public static final String PLUGIN_ID = "com.ibm.rdm.ba.glossary.ui.form"; //$NON-NLS-1$

	private static GlossaryUIFormPlugin plugin;

	public GlossaryUIFormPlugin() {
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so a failed start leaves it null.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null while stopping.
		plugin = null;
		super.stop(context);
	}

	public static GlossaryUIFormPlugin getDefault() {
		return plugin;
	}
}
