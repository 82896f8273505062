/*
 * Bundle activator whose constructor stores the instance in a static field; getDefault returns it,
 * and getPluginId reads its bundle's symbolic name.
 */
package com.ibm.rdm.linking.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class RDMLinkingBasePlugin extends AbstractUIPlugin {
	public static RDMLinkingBasePlugin plugin;

	public RDMLinkingBasePlugin() {
		super();		
		plugin = this;
	}

	public static RDMLinkingBasePlugin getDefault(){
		return plugin;
	}
	
	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}
	

}
