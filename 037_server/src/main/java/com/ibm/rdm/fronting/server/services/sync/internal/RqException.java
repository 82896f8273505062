/*
 * Adds an RqExceptionType to a message so callers can branch on the kind of failure, for example
 * rethrowing only RqServerShutdown. The static factories give the named types, while
 * RqRequestFailed and both one-argument constructors give General.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Exception for export and sync worker framework errors
 *
 */
public class RqException extends Exception {

	public enum RqExceptionType {
		General, RqServerNotStarted, RqServerShutdown, RqAttributeNotFound
	}
	
	private final RqExceptionType exceptionType;
	private static final long serialVersionUID = 2970866857743357926L;

	public RqExceptionType getExceptionType() {
		return this.exceptionType;
	}
	
	public static RqException RqServerNotStarted(String message) {
		return new RqException(message, RqExceptionType.RqServerNotStarted);
	}
	
	public static RqException RqServerShutdown(String message) {
		return new RqException(message, RqExceptionType.RqServerShutdown);
	}
	
	public static RqException RqAttributeNotFound(String message) {
		return new RqException(message, RqExceptionType.RqAttributeNotFound);
	}
	
	public static RqException RqRequestFailed(String message) {
		return new RqException(message);
	}
	
	public RqException(String message, RqExceptionType type) {
	    super(message);
        this.exceptionType = type;
	}
	
	public RqException(String message) {
		super(message);
		this.exceptionType = RqExceptionType.General;
	}
	
	/**
	 * The wrapped exception becomes the cause; the type is still General, so a check for
	 * RqServerShutdown does not match it.
	 */
	public RqException(Exception Exception) {
		super(Exception);
		this.exceptionType = RqExceptionType.General;
	}
}
