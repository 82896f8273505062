package com.ibm.rdm.ba;

import org.eclipse.emf.common.EMFPlugin;
import org.eclipse.emf.common.util.ResourceLocator;

/**
 * The plug-in of the business-analysis common layer: names it (as the root of its debug options)
 * and locates its resources, both inside and outside of an Eclipse runtime.
 */
public final class CommonPlugin extends EMFPlugin {

	/**
	 * Keep track of the singleton.
	 */
	public static final CommonPlugin INSTANCE = new CommonPlugin();

	/**
	 * Keep track of the singleton, when running in Eclipse.
	 */
	private static Implementation plugin;

	/**
	 * Create the instance.
	 */
	public CommonPlugin() {
		// No delegate locators: resources are found only through this plug-in itself.
		super(new ResourceLocator[] {});
	}

	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	@Override
	public ResourceLocator getPluginResourceLocator() {
		// Null outside an Eclipse runtime, since only the Implementation constructor sets it.
		return plugin;
	}

	/**
	 * Returns the singleton instance of the Eclipse plugin.
	 * @return the singleton instance.
	 */
	public static Implementation getPlugin() {
		// Stays null until the runtime constructs Implementation.
		return plugin;
	}

	/**
	 * The actual implementation of the Eclipse <b>Plugin</b>.
	 */
	public static class Implementation extends EclipsePlugin {
		/**
		 * Creates an instance.
		 */
		public Implementation() {
			super();

			// Remember the static instance.
			plugin = this;
		}
	}
}
