package com.ibm.rdm.collection.ui;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator; the static instance is only set between start and stop.
 */
public class CollectionUIPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.ibm.rdm.collection.ui"; //$NON-NLS-1$	
	public static final String  EDITOR_CSH  ="com.ibm.rdm.collection.ui.collect_editor0100";
	
	/**
	 * the collection plugin instance.
	 */
	private static CollectionUIPlugin plugin;
	
	public CollectionUIPlugin() {
	}
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Assigned after super.start so getDefault never returns a half-started plugin.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop; after this getDefault returns null.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the currently installed instance of the collections plugin
	 * 
	 * @return returns the CollectionsPlugin instance.
	 */
	public static CollectionUIPlugin getDefault() {
		return plugin;
	}

	
	
	/**
	 * Return the active shell.
	 * 
	 * @return the active shell
	 */
	public static Shell getActiveShell() {
		// Throws a NullPointerException when the plugin is stopped or no workbench window is
		// active.
		return CollectionUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		
	}   
		 
	/**
	 * @return the plugin id
	 */
	public static String getPluginId() {
		return PLUGIN_ID;
	}
}
