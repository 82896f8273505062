package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;

/*******************************************************************************
 * Contains callbacks used to trap off RRSServiceCommand Lifecycle events.
 * 
 *
 */
interface IRRSCommandThreadLifecycleListener
{
	/**
	 * Called when a command starts running on a thread.
	 */
	void onCommandRunning(IRRSServiceCommand command);
	
	/**
	 * The Throwable describes the failure; it is expected to be null when the command succeeded.
	 */
	void onCommandDone(IRRSServiceCommand originalCommand, Throwable ex);
}
