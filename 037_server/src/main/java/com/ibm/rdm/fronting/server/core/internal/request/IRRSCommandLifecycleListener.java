/*
 * Callback that receives a command's new status and the command itself.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

public interface IRRSCommandLifecycleListener {
	public void onCommandStateChanged(RRSCommandStatus status,
			IRRSServiceCommand command) throws Exception;
}
