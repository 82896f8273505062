/*
 * Checked SSPTException subclass with an optional message, separate only by type.
 */
package com.ibm.rdm.sspt;

public class SSPTStorageNotFoundException extends SSPTException {

	public SSPTStorageNotFoundException(){}
	public SSPTStorageNotFoundException(String msg){super(msg);}
}
