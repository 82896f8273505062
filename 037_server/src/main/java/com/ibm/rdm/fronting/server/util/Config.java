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
}
