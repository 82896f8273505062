/*
 * Lifecycle states of a command, each paired with a localized display name; RRSCommandBase.call
 * reports Running before execute and Complete afterwards to lifecycle listeners.
 */
package com.ibm.rdm.fronting.server.core.internal.request;

import com.ibm.rdm.fronting.server.ServerMessages;

public enum RRSCommandStatus {
	Initialized(ServerMessages.RRSCommandStatus_initialized_name), 
	Running(ServerMessages.RRSCommandStatus_running_name),
	Complete(ServerMessages.RRSCommandStatus_complete_name);
	
	private String i8nName;
	private RRSCommandStatus(String i8nName){
		this.i8nName=i8nName;
	}
	
	public String getI8NName(){
		return i8nName;
	}
}
