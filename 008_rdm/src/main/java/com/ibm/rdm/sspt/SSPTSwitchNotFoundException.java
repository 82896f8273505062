/*
 * Checked SSPTException subclass with an optional message, distinct only by type.
 */
package com.ibm.rdm.sspt;

public class SSPTSwitchNotFoundException extends SSPTException {
	public SSPTSwitchNotFoundException(){}
	public SSPTSwitchNotFoundException(String msg){super(msg);}
}
