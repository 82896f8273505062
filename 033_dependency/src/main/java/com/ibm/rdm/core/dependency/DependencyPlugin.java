package com.ibm.rdm.core.dependency;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

public class DependencyPlugin extends Plugin {

	private static IDependencyService serviceInstance = null;

	private static DependencyPlugin plugin;
	
	/**	 The plugin id of this plugin */
	public static final String PLUGIN_ID = "com.ibm.rdm.core.dependency";

	public DependencyPlugin() {
		// Set by the framework when it creates the bundle, so getDefault returns null before
		// activation.
		plugin = this;
	}

	public static DependencyPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Returns the dependency service, loading it through the adapter
	 * manager on first use.
	 * 
	 * @return IDependencyService the dependency service
	 */
	public static IDependencyService getService() {
		// Lazy and unsynchronized, so concurrent first calls may each load an adapter; the last
		// one assigned is kept.
		if(serviceInstance == null){
			// A plain Object is passed because the service is looked up by type name alone.
			serviceInstance = (IDependencyService) Platform.getAdapterManager().loadAdapter(
					new Object(), IDependencyService.class.getName());
			
		}
		return serviceInstance;
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}
	
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
    }
}
