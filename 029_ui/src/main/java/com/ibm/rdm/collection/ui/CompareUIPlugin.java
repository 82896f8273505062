package com.ibm.rdm.collection.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator for the compare UI; its static instance is only valid between start and stop.
 */
public class CompareUIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.ibm.rdm.collection.ui.compare"; //$NON-NLS-1$	
	public static final String  EDITOR_CSH  ="com.ibm.rdm.collection.ui.compare_editor0100";
	
	/**
	 * the compare plugin instance.
	 */
	private static CompareUIPlugin plugin;
	
	public CompareUIPlugin() {
	}
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned after super.start so getDefault never returns a half-started plugin.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop; getDefault returns null once stopping begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the currently installed instance of the compare plugin
	 * 
	 * @return returns the CompareUIPlugin instance.
	 */
	public static CompareUIPlugin getDefault() {
		return plugin;
	}

	
	
	/**
	 * Return the active shell.
	 * 
	 * @return the active shell
	 */
	public static Shell getActiveShell() {
		// Throws a NullPointerException when this plugin is stopped or no workbench window is
		// active.
		return CompareUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		
	}   
		 
	/**
	 * @return the plugin id
	 */
	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
