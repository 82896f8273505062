/*
 * Checked SSPTException subclass that adds only its own type, with an optional message.
 */
package com.ibm.rdm.sspt;

public class SSPTHostNotFoundException extends SSPTException {
	public SSPTHostNotFoundException(){}
	public SSPTHostNotFoundException(String msg){super(msg);}
}
