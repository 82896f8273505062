/*
 * Adds a flag that gates forwarding of the owning context.
 */
package com.ibm.rdm.fronting.server.core.internal;

public interface IPreAuthorizedHttpClientWrapperService extends IHttpClientWrapperService
{

	boolean isPassThruOwningContext();

	void setPassThruOwningContext(boolean value);
}
