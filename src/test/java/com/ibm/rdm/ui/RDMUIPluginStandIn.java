package com.ibm.rdm.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.Bundle;

/**
 * For the SWT tests: makes an RDMUIPlugin with a bundle that only tells its name the shared
 * plug-in, so the plug-in id and the icons can be looked up without a running framework.
 */
public class RDMUIPluginStandIn {

	/** Installs the stand-in and returns the plug-in it replaces, to be handed to restore. */
	public static Object install() throws Exception {
		Object started = plugin().get(null);
		Field bundle = Plugin.class.getDeclaredField("bundle"); //$NON-NLS-1$
		bundle.setAccessible(true);
		bundle.set(new RDMUIPlugin(), Proxy.newProxyInstance(RDMUIPluginStandIn.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> "getSymbolicName".equals(method.getName()) ? RDMUIPlugin.PLUGIN_ID : null)); //$NON-NLS-1$
		return started;
	}

	public static void restore(Object started) throws Exception {
		plugin().set(null, started);
	}

	private static Field plugin() throws Exception {
		Field plugin = RDMUIPlugin.class.getDeclaredField("plugin"); //$NON-NLS-1$
		plugin.setAccessible(true);
		return plugin;
	}
}
