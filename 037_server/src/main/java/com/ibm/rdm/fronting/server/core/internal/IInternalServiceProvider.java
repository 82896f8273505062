/*
 * Looks up a service instance by its interface class.
 */
package com.ibm.rdm.fronting.server.core.internal;

public interface IInternalServiceProvider 
{
	<T> T getService(Class<T> clazz);
}
