/*
 * OSGi bundle activator for the module service: on start it stores itself in a static field before
 * running the base start, and it registers the module service's name, fronting name, storage name,
 * display name, description, index rule and history mode with the service info registry.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import org.osgi.framework.BundleContext;

public class ModuleServiceActivator extends RRSActivator {

	private final String MODULE_SERVICE_NAME = "Module"; //$NON-NLS-1$
	/**
	 * The fronting name and the storage name both come from RRCConstants.Service.Modules, as its
	 * name and its namespace.
	 */
	private final String MODULE_SERVICE_FRONTING_NAME = RRCConstants.Service.Modules.getName();
	private final String MODULE_SERVICE_JFS_STORAGE_NAME = RRCConstants.Service.Modules.getNamespace();

	private final String MODULE_SERVICE_DISPLAY_NAME = "RRS Module Service"; //$NON-NLS-1$
	private final String MODULE_SERVICE_DESCRIPTION = "Provides Doors module function."; //$NON-NLS-1$
	/**
	 * Written only in start and read through getInstance, so it is null before the bundle starts.
	 */
	private static ModuleServiceActivator instance;

	@Override
	public void start(BundleContext context) throws Exception {
		// Set before super.start, so anything reaching getInstance during the base start already
		// gets this object.
		instance = this;
		super.start(context);
	}

	/**
	 * Register this service with the global ServiceInfoRegistry.
	 *
	 * @param serviceInfoRegistry
	 * @see com.ibm.rdm.fronting.server.core.internal.RRSActivator#registerServiceInfo(com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry)
	 */
	@Override
	public void registerServiceInfo(IServiceInfoRegistry serviceInfoRegistry) {
		// Registers with index rule ALL and history mode SINGLE, alongside the names and texts
		// held in the fields above.
		serviceInfoRegistry.createServiceInfo(MODULE_SERVICE_NAME, MODULE_SERVICE_FRONTING_NAME,
				MODULE_SERVICE_JFS_STORAGE_NAME, MODULE_SERVICE_DISPLAY_NAME,
				MODULE_SERVICE_DESCRIPTION, ServiceInfo.INDEX_RULE.ALL,
				ServiceInfo.HISTORY_MODE.SINGLE);
	}

	/**
	 * {@inheritDoc}
	 *
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// Only delegates to the base stop; the static instance keeps its value after this.
		super.stop(context);
	}

	/**
	 *
	 * @return ModuleServiceActivator
	 */
	public static ModuleServiceActivator getInstance() {
		return instance;
	}

}
