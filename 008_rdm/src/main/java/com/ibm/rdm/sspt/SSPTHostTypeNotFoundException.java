/*
 * Checked SSPTException subclass with an optional message, catchable apart from its siblings.
 */
package com.ibm.rdm.sspt;

public class SSPTHostTypeNotFoundException extends SSPTException {
	public SSPTHostTypeNotFoundException(){}
	public SSPTHostTypeNotFoundException(String msg){super(msg);}
}
