/*
 * Plug-in activator that keeps the instance built by the platform in a static field; getDefault
 * and getPluginId rely on the constructor having run.
 */
package com.ibm.rdm.ui.forms;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class FormsPlugin extends AbstractUIPlugin {
	
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.forms";
	
	public static FormsPlugin INSTANCE;
	
	public static FormsPlugin getDefault() {
		return INSTANCE;
	}
	
	public FormsPlugin() {
		INSTANCE = this;
	}

	public static String getPluginId() {
		// Reads the bundle's symbolic name at run time instead of using PLUGIN_ID.
		return getDefault().getBundle().getSymbolicName();
	}
}
