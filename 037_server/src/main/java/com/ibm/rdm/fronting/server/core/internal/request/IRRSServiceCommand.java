/*
 * A Callable that yields an RRSCommandResult, has a settable status and accepts lifecycle listener
 * registrations.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import java.util.concurrent.Callable;

public interface IRRSServiceCommand extends Callable<RRSCommandResult> {
	public void setStatus(RRSCommandStatus status);
	public RRSCommandStatus getStatus();
	
	public void registerLifecycleListener(IRRSCommandLifecycleListener listener);
}
