/*
 * Stands in for org.eclipse.emf.common.ui.CommonUIPlugin (EMF common UI bundle, not served on Maven Central):
 * the bundle's plug-in singleton; getPlugin() is the running Eclipse plug-in instance, null outside a running platform.
 */
package org.eclipse.emf.common.ui;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

public final class CommonUIPlugin extends EMFPlugin {

	public static final CommonUIPlugin INSTANCE = new CommonUIPlugin();

	private static Implementation plugin;

	private CommonUIPlugin() {
		super(new ResourceLocator[] {});
	}

	@Override
	public ResourceLocator getPluginResourceLocator() {
		return plugin;
	}

	public static Implementation getPlugin() {
		return plugin;
	}

	/**
	 * The plug-in class the platform starts; constructing it makes it the shared instance.
	 */
	public static class Implementation extends EclipseUIPlugin {
		public Implementation() {
			super();
			plugin = this;
		}
	}
}
