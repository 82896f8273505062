/*
 * Checked SSPT exception holding a message and, optionally, a Throwable reason in a
 * package-visible field.
 */
package com.ibm.rdm.sspt;

public class SSPTNativeException extends SSPTException {
	Throwable reason;
	public SSPTNativeException(String msg,Throwable reason){
		super(msg);
		this.reason = reason;
	}
	/**
	 * reason stays null with this constructor.
	 */
	public SSPTNativeException(String msg){
		super(msg);
	}
}
