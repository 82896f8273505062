/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): access to the configuration
 * properties service registered in the OSGi framework.
 */
package com.ibm.team.jfs.app;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;

public final class ConfigUtil {

	private ConfigUtil() {
	}

	/**
	 * The registered configuration properties service.
	 * @throws IllegalStateException when none is registered
	 */
	public static IConfigurationPropertiesService getConfigurationPropertiesService() {
		Bundle bundle = FrameworkUtil.getBundle(ConfigUtil.class);
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context != null) {
			ServiceReference<IConfigurationPropertiesService> reference = context.getServiceReference(IConfigurationPropertiesService.class);
			if (reference != null) {
				IConfigurationPropertiesService service = context.getService(reference);
				if (service != null) {
					return service;
				}
			}
		}
		throw new IllegalStateException("No configuration properties service is registered"); //$NON-NLS-1$
	}
}
