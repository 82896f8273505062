/*
 * A checked exception that can carry a message, a cause, both, or neither. When the argument is an
 * Exception, Java's most-specific-overload rule picks the Exception constructor over the Throwable
 * one, and both pass the cause straight to Exception.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

/**
 * Thrown when a project cannot be identified uniquely.
 */
public class RqProjectIdentificationException extends Exception
{
	private static final long serialVersionUID = -2886904123774363120L;

	public RqProjectIdentificationException()
	{
		super();
	}

	public RqProjectIdentificationException(String message)
	{
		super(message);
	}

	public RqProjectIdentificationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public RqProjectIdentificationException(Throwable cause)
	{
		super(cause);
	}

	public RqProjectIdentificationException(Exception e)
	{
		super(e);
	}
}
