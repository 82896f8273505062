/*
 * Checked base exception for SSPT errors; its constructors are protected, so only subclasses or
 * code in this package create it.
 */
package com.ibm.rdm.sspt;

public class SSPTException extends Exception {
	protected SSPTException(){}
	protected SSPTException(String msg){super(msg);}
}
