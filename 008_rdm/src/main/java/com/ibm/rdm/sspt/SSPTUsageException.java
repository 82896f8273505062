/*
 * Checked SSPTException subclass that must be given a message; it has no no-argument constructor.
 */
package com.ibm.rdm.sspt;

public class SSPTUsageException extends SSPTException {
	public SSPTUsageException(String msg){super(msg);}
}
