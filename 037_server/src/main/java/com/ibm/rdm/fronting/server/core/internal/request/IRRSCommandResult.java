/*
 * Exposes the RRSCommandStatus that a command result carries.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

public interface IRRSCommandResult {
	public RRSCommandStatus getCommandStatus();
}
