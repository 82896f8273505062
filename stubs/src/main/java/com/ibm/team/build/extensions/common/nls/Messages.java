/*
 * Stand-in for the build extensions toolkit's message texts (com.ibm.team.build.extensions.common.nls.Messages)
 * that Verification uses.
 */
package com.ibm.team.build.extensions.common.nls;

public class Messages {

	public static String VER_EXCEPTION_toStrictBooleanTrueFalse = "The value is not a boolean (true/false)."; //$NON-NLS-1$
	public static String VER_EXCEPTION_toStrictOneZero = "The value is not 1 or 0."; //$NON-NLS-1$
	public static String VER_EXCEPTION_toStrictTrueFalse = "The value is not true or false."; //$NON-NLS-1$
	public static String VER_EXCEPTION_toStrictYesNo = "The value is not yes or no."; //$NON-NLS-1$
}
