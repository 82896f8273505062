/*
 * Collects validation error messages instead of throwing. Each check appends a localized message,
 * and callers read the list afterwards or print it. toString joins the messages with newlines. The
 * persisting flag is only stored for callers, and log sends its text to the class logger at info
 * level.
 */
package com.ibm.rdm.rql.obj;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidationContext
{
	private static Log logger = LogFactory
			.getLog(ValidationContext.class);
	/**
	 * Grows for the context's whole life and is never cleared here, so a context holds the errors
	 * of every check made with it.
	 */
	private List<String> errors = new ArrayList<String>();

	private boolean persisting;

	public boolean isPersisting()
	{
		return persisting;
	}

	public void setPersisting( boolean persisting )
	{
		this.persisting = persisting;
	}

	public void error( String name, String error )
	{
		// Message format: localized prefix, then the name, then "': ", then the error text.
		final String msg = Messages.getString("ValidationContext.0") + name + "': " + error; //$NON-NLS-1$ //$NON-NLS-2$

		errors.add(msg);
	}

	/**
	 * Returns the internal list itself rather than a copy, so changes the caller makes show up in
	 * later results.
	 */
	public List<String> getErrors()
	{
		return errors;
	}

	/**
	 * Reports an error when the value is present, meaning the field must be left unset.
	 */
	public void validateNull( String name, Object value )
	{
		if( value != null )
		{
			error(name, Messages.getString("ValidationContext.1")); //$NON-NLS-1$
		}
	}

	public void validateNotBlank( String name, String value )
	{
		if( value == null )
		{
			error(name, Messages.getString("ValidationContext.2")); //$NON-NLS-1$
		}
		else if( value.trim().equals("") )
		{
			error(name, Messages.getString("ValidationContext.4")); //$NON-NLS-1$
		}
	}

	/**
	 * The match is exact and case-sensitive. A null value gets its own message, and a value not in
	 * the list gets a message listing the allowed values, e.g. {"a","b"} appends "a,b]".
	 */
	public void validateIn( String name, String value, String[] in )
	{
		if( value == null )
		{
			error(name, Messages.getString("ValidationContext.5")); //$NON-NLS-1$
			return;
		}

		for( String v : in )
		{
			if( value.equals(v) )
			{
				return;
			}
		}

		error(name, Messages.getString("ValidationContext.6") + //$NON-NLS-1$
				toString(in, ",") + "]");
	}

	/**
	 * Catches every Throwable, including Errors; the recorded text is the throwable's message,
	 * which may be null.
	 */
	public void validateNoException( String name, Runnable r )
	{
		try
		{
			r.run();
		}
		catch( Throwable th )
		{
			error(name, th.getMessage());
		}
	}

	private String toString( String[] as, String sep )
	{
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < as.length; i++ )
		{
			if( i > 0 )
			{
				sb.append(sep);
			}
			sb.append(as[i]);
		}

		return sb.toString();
	}

	@Override
	public String toString()
	{
		return toString(getErrors().toArray(new String[0]), "\n");
	}

	public void log( String msg )
	{
		logger.info(msg);
	}
}
