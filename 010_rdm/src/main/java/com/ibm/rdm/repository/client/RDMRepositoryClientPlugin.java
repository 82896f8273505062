package com.ibm.rdm.repository.client;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The repository client bundle. It tracks the platform's proxy service for the repositories'
 * HTTP clients.
 */
public class RDMRepositoryClientPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.ibm.rdm.repository.client"; //$NON-NLS-1$

	private static RDMRepositoryClientPlugin plugin;

	private ServiceTracker<IProxyService, IProxyService> proxyTracker;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start, and cleared in stop before super.stop, so getDefault is
		// non-null just while the bundle runs.
		plugin = this;
		// Without a customizer the tracker follows every registered IProxyService. getService
		// gives one of them, or null when none is registered.
		proxyTracker = new ServiceTracker<IProxyService, IProxyService>(context, IProxyService.class, null);
		proxyTracker.open();
	}

	public void stop(BundleContext context) throws Exception {
		if (proxyTracker != null) {
			proxyTracker.close();
			proxyTracker = null;
		}
		plugin = null;
		super.stop(context);
	}

	/**
	 * The running bundle, or null outside a running platform.
	 */
	public static RDMRepositoryClientPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	/**
	 * The platform's proxy settings, or null when no proxy service runs.
	 */
	public IProxyService getProxyService() {
		// Also null after stop has closed the tracker.
		return proxyTracker == null ? null : proxyTracker.getService();
	}
}
