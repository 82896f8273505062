package com.ibm.rdm.ba.ui;

import com.ibm.rdm.ba.Trace;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.ui.EclipseUIPlugin;
import org.eclipse.emf.common.util.ResourceLocator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Static facade for the plugin: the EMF side is built eagerly as INSTANCE, while the Eclipse side
 * arrives later when the platform creates Implementation.
 */
public class CommonUIPlugin extends EMFPlugin {
	public static final String ID = "com.ibm.rdm.ba.ui"; //$NON-NLS-1$

	// boolean flag indicating whether tracing is enabled for this plugin
	public static boolean TRACE_ENABLED = 
		Trace.isTracingEnabled(ID);
	
	// boolean flag indicating whether logging of all throw exceptions is enabled
	public static boolean TRACE_THROWING_ENABLED = 
		Trace.isDebugOptionEnabled(CommonUIDebugOptions.EXCEPTIONS_THROWING) & TRACE_ENABLED;
	
	// boolean flag indicating whether logging of all catch exceptions is enabled
	public static boolean TRACE_CATCHING_ENABLED = 
		Trace.isDebugOptionEnabled(CommonUIDebugOptions.EXCEPTIONS_CATCHING) & TRACE_ENABLED;
	
	//the type id for all wizards, both new and import, to appear in
	public static final String NEW_WIZARD_PPID = "new_wizards";
	
	/**
	 * Keep track of the singleton.
	 */
	public static final CommonUIPlugin INSTANCE = new CommonUIPlugin();
	
	/**
	 * Keep track of the singleton implementation.
	 */
	private static Implementation plugin;
	
	/**
	 * Create the instance.
	 */
	public CommonUIPlugin() {
		// No delegate resource locators are passed, so resource lookups fall back only to this
		// plugin's own locator.
		super(
			new ResourceLocator[] {
			}
		);
	}
	
	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	@Override
    public ResourceLocator getPluginResourceLocator() {
		// Returns null until the platform has constructed Implementation, so callers must not
		// depend on it during early static initialisation.
		return plugin;
	}
	
	/**
	 * The image path is resolved relative to this plugin's bundle; calling it before activation
	 * fails because getPlugin() is still null.
	 */
	public static ImageDescriptor getBundledImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(getPlugin().getBundle().getSymbolicName(), path);
	}
	
	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	public static Implementation getPlugin() {
		return plugin;
	}
	
	/**
	 * Reads the id from the running bundle rather than using ID, and throws NullPointerException
	 * if the plugin has not started.
	 */
	public static String getPluginId() {
		return plugin.getBundle().getSymbolicName();
	}
	
	/**
	 * An implementation of the plugin.
	 */
	public static class Implementation extends EclipseUIPlugin  {
		/**
		 * Creates an instance.
		 */
		public Implementation() {
			// The constructor publishes this object into the static field that getPlugin() and
			// getPluginResourceLocator() read; a second construction would replace it.
			super();

			// Remember the static instance.
			plugin = this;
		}
	}
}
