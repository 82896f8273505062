package com.ibm.rdm.fronting.server.core.internal;

/**
 * <b> NOTE: These methods are only meant to be used by the RDM service framework and should not be directly called or
 * overridden by services. </b>
 */
public interface IInitializableService {

	/**
	 * Initializes the service with a new {@link IInternalServiceProvider} every time its used
	 * 
	 * @param provider
	 */
	public void initialize(IInternalServiceProvider provider);
}
