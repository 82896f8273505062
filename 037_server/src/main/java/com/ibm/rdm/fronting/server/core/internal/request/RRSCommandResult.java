/*
 * Immutable holder for the status a command ended with; RRSCommandBase.call returns one with
 * Complete when execute returns normally.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

public class RRSCommandResult implements IRRSCommandResult {

	private final RRSCommandStatus commandStatus; 
	public RRSCommandResult(RRSCommandStatus resultStatus) {
		this.commandStatus = resultStatus;
	}
	
	public RRSCommandStatus getCommandStatus() {
		return this.commandStatus;
	}
}
