package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;

/**
 * @see IConfig 
 */
public abstract class Config {
	/**
	 * Looks up the IConfig service each time from the Activator's service provider; nothing is
	 * cached.
	 */
	public static IConfig getInstance(){
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		return serviceProvider.getService(IConfig.class);
	}

	/**
	 * True once the application has been initialized with its configuration, so getInstance()
	 * can be used.
	 */
	public static boolean isInitialized(){
		IInternalServiceProvider serviceProvider = Activator.getInstance();
		if (serviceProvider == null)
			return false;
		try {
			return serviceProvider.getService(IConfig.class) != null;
		} catch (IllegalStateException e) {
			// the initializer has not created the configuration yet
			return false;
		}
	}
}
