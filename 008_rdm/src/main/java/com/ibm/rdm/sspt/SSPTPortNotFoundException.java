/*
 * Checked SSPTException subclass with an optional message, separate only by its type.
 */
package com.ibm.rdm.sspt;

public class SSPTPortNotFoundException extends SSPTException {
	public SSPTPortNotFoundException(){}
	public SSPTPortNotFoundException(String msg){super(msg);}
}
