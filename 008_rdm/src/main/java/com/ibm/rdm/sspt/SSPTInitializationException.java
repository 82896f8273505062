/*
 * Unchecked SSPT exception that keeps a separate Throwable as its reason, read through getReason
 * rather than the standard cause chain.
 */
package com.ibm.rdm.sspt;

public class SSPTInitializationException extends SSPTRuntimeException {
	Throwable reason;
	public Throwable getReason() {
		return reason;
	}

	private final void clearReason(){
		reason = null;
	}
	public SSPTInitializationException(String msg, Throwable t){
		super(msg);
		clearReason();
		reason = t;
	}
	/**
	 * No message is passed on, so getMessage returns null through the no-argument
	 * SSPTRuntimeException constructor.
	 */
	public SSPTInitializationException(Throwable t){
		clearReason();
		reason = t;
	}
	/**
	 * reason stays null here, so getReason returns null.
	 */
	public SSPTInitializationException(String msg){
		super(msg);
		clearReason();
	}
}
