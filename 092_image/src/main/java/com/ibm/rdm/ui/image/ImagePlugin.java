/*
 * Keeps the last constructed plugin instance in a static field for getDefault, which returns null
 * before any construction; PLUGIN_ID tags logged errors.
 */
package com.ibm.rdm.ui.image;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Plugin class for the image plugin.
 */
public class ImagePlugin extends AbstractUIPlugin {
	private static ImagePlugin plugin;
	public static final String PLUGIN_ID = "com.ibm.rdm.ui.image";

	public ImagePlugin() {
		plugin = this;
	}

	public static ImagePlugin getDefault() {
		return plugin;
	}
}
