/*
 * Holds the plug-in instance in a static field set by the constructor, so getDefault returns null
 * until the platform creates it.
 */
package com.ibm.rdm.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RDMUIBasePlugin extends AbstractUIPlugin {

	
	
	public RDMUIBasePlugin() {
	    super();
	    plugin = this;
    }
	
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.base";
	
	private static RDMUIBasePlugin plugin;

	public static RDMUIBasePlugin getDefault() {
		return plugin;
	}
	
	public static String getPluginId(){
		return getDefault().getBundle().getSymbolicName();
	}
	
	
	

}
