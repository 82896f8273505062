package com.ibm.rdm.sspt;

/**
 * generic runtime exception for SSPT
 */
public class SSPTRuntimeException extends RuntimeException {
	/**
	 * Public constructors, unlike the protected ones of SSPTException.
	 */
	public SSPTRuntimeException(){}
	public SSPTRuntimeException(String msg){super(msg);}
}
