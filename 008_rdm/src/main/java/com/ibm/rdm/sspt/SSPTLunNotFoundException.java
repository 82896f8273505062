/*
 * Checked SSPTException subclass taking an optional message, distinct only by type.
 */
package com.ibm.rdm.sspt;

public class SSPTLunNotFoundException extends SSPTException {
	public SSPTLunNotFoundException(){}
	public SSPTLunNotFoundException(String msg){super(msg);}
}
