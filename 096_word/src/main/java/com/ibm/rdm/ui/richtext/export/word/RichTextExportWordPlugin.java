/*
 * Plugin activator that stores each constructed instance in a static field, which getDefault
 * returns and getPluginId reads its bundle's symbolic name from.
 */
package com.ibm.rdm.ui.richtext.export.word;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RichTextExportWordPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.ui.richtext.export.word"; //$NON-NLS-1$
	
	public static RichTextExportWordPlugin INSTANCE;
	
	public static RichTextExportWordPlugin getDefault() {
		return INSTANCE;
	}
	
	public RichTextExportWordPlugin() {
		super();
		INSTANCE = this;
	}
	
	/**
	 * Throws NullPointerException if called before any instance has been constructed, since
	 * getDefault then returns null.
	 */
	public static String getPluginId() {
		return getDefault().getBundle().getSymbolicName();
	}
}
