package com.ibm.rdm.rrcx.ui;

import com.ibm.rdm.rrcx.ui.internal.util.Debug;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class RRCXUIPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.ibm.rdm.rrcx.ui"; //$NON-NLS-1$

	// The shared instance
	private static RRCXUIPlugin plugin;
	
	/**
	 * The constructor
	 */
	public RRCXUIPlugin() {
		// The framework creates this instance once, so getDefault returns it from construction on,
		// before start has run.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		Debug.INSTANCE.traceEntering(new Object[]{context});
		// The entry trace is written before the superclass start, so tracing may run while the
		// plug-in is still starting.
		super.start(context);
		Debug.INSTANCE.traceLeaving(new Object[0]);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		Debug.INSTANCE.traceEntering(new Object[]{context});
		// The superclass stop runs between the two traces, so the leaving trace is written after
		// the plug-in has been stopped.
		super.stop(context);
		Debug.INSTANCE.traceLeaving(new Object[0]);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static RRCXUIPlugin getDefault() {
		// Returns null until the framework has constructed the plug-in.
		return plugin;
	}

}
