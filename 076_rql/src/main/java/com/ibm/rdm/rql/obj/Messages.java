/*
 * Looks up display strings by key in one resource bundle, loaded once when the class initializes.
 * A key that is not found gives a marker string instead of an exception.
 */
package com.ibm.rdm.rql.obj;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "com.ibm.rdm.rql.obj.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String getString( String key )
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch( MissingResourceException e )
		{
			// Example: a missing key k comes back as "!k!", so the gap is visible in the output.
			return '!' + key + '!';
		}
	}
}
