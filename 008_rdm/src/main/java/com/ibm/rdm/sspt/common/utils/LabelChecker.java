package com.ibm.rdm.sspt.common.utils;

import com.ibm.rdm.sspt.log.SSPTLogFactory;

import java.io.IOException;

import org.apache.commons.logging.Log;

/**
 * Escapes or checks labels that are placed into command lines and parameters.
 */
public class LabelChecker {

	private static final Log log = SSPTLogFactory.getLog(LabelChecker.class.getName());

	/**
	 * The caret comes first in this list, so carets already added by fixString are not escaped a
	 * second time in the same pass.
	 */
	final static char[] SPECIAL_CHARS_ARR =  {'^','&','|','*','<','>'};
	final static char[] SPECIAL_SLASHESCAPED_CHARS_ARR =  {'\\'};
	private static final char[] DISALLOWED_CHARACTERS = {'"','\'','^','&','|','*','<','>'};

	public static final int SPECIAL_CHARS_CMD_FIX = 1;  // fix names for commands
	public static final int SPECIAL_CHARS_PARM_FIX = 2; // fix names for parameters


	/**
	 * Modifies strings so that they can be used in a command line, according to the following rules:
	 * 1. Any '\' characters inside a literal strings must be escaped
	 * 2. The characters ^ & | * < > are escaped by caret
	 * @param label the Input label
	 * @param checkType using for for what scenario to convert the labels
	 * @return Legal label
	 */

	public static String checkLabel(String label, int checkType) {

		String fixedLabel = label;

		// A null label is returned unchanged; any unknown checkType also returns the label
		// unchanged.
		if (label==null) return label;

		switch (checkType) {

		case SPECIAL_CHARS_CMD_FIX:
			fixedLabel = formatLiteralCommandString(fixedLabel);
			break;

		case SPECIAL_CHARS_PARM_FIX:
			fixedLabel = formatParameterString(fixedLabel);
			break;

		default:
		}

		return fixedLabel;


	}

	/**
	 * Do the special chars escaping for strings inside command parameters
	 * @param s The input string
	 * @return the string with prepended carets
	 */
	public static String formatParameterString(String s) {

		String fixedString;

		// prepend caret before any of the "special" chars
		fixedString = fixString(s,SPECIAL_CHARS_ARR, "^");

		return  fixedString;
	}

	/**
	 * Do the string escaping for literal commands
	 * @param s The input string
	 * @return the escaped string
	 */

	public static String formatLiteralCommandString(String s) {

		String fixedString;

		// prepend caret before any of the "special" chars
		fixedString = fixString(s,SPECIAL_CHARS_ARR, "^^^");

		// prepend <backslash> before any of the slash-escaped chars
		fixedString = fixString(fixedString ,SPECIAL_SLASHESCAPED_CHARS_ARR, "\\");

		return fixedString;
	}


	/*
	 * Prepend specified chars with given prefix
	 * @param input - the input string
	 * @param charsToFixArr - the array of "unfriendly" characters to prepend prefix for
	 * @param prepend - the string to prepend the "special" characters
	 * @return the formatted string
	 */
	public static String fixString( String input, char[] charsToFixArr, String prepend) {

		int n;
		String templine;
		String temp;
		String output;

		output = input;

		// Each character in the array is handled in a separate pass over the output of the
		// previous pass.
		for (int i= 0; i< charsToFixArr.length; i++) {
			n=0;
			templine = new String();
			// Scans what remains after each hit, so every occurrence is prefixed once; for example
			// "a|b|c" with "^" becomes "a^|b^|c".
			n = output.indexOf(charsToFixArr[i]);
			while (n!=-1) {
				// Reports every hit on stdout rather than through the log.
				System.out.println("Illegal char at position " + n + ": " + charsToFixArr[i]);
				temp = output.substring(0,n) + prepend + charsToFixArr[i];
				templine = templine + temp;
				output = output.substring(n+1,output.length());
				n = output.indexOf(charsToFixArr[i]);

			}

			output = templine + output;
		}

		return output;
	}

	/**
	 * Check if the string contains chars which are disallowed
	 * @param string - the string to be matched against disallowed chars
	 * @return true if disallowed characters found
	 */
	public static boolean containsDissallowedChars(String string) {
		char ch;
		boolean result = false;
		int len = DISALLOWED_CHARACTERS.length;

		for (int i=0; i<len; i++) {
			ch = DISALLOWED_CHARACTERS[i];
			// Returns at the first disallowed character, checked in array order rather than by
			// position in the string.
			if (string.indexOf(ch)>=0) {
				result = true;
				break;
			}
		}


		return result;
	}

	/**
	 * Return first disallowed character found within given string
	 * @param string - the string to be matched against disallowed chars
	 * @return found char or null
	 */
	public static Character findDissallowedChar(String string) {
		char ch;
		Character result = null;
		int len = DISALLOWED_CHARACTERS.length;

		for (int i=0; i<len; i++) {
			ch = DISALLOWED_CHARACTERS[i];
			if (string.indexOf(ch)>=0) {
				// Returns the earliest entry of the array present in the string, not the leftmost
				// character in it; null when there is none.
				result = new Character(ch);
				break;
			}
		}


		return result;
	}

	/**
	 * Check alphanumerical string
	 * @param string - the string to be matched
	 * @return true if alphanumeric
	 */
	public static boolean isAlphanumeric(String string) {
		boolean result= true;
		char[] chars = string.toCharArray();
		char c;

		for (int i=0; i<chars.length; i++) {
			c = chars[i];
			if (!Character.isLetterOrDigit(c)) {
				// Underscore and hyphen are allowed besides letters and digits; an empty string
				// counts as alphanumeric.
				if ((c!='_') && (c!='-')) {
					// not alphanumeric
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Force string to be alphanumeric as much as possible
	 * @param string - the string to be changed
	 * @return the modified string
	 */
	public static String forceAlphanumeric(String string) {
		char[] chars = string.toCharArray();
		char c;

		for (int i=0; i<chars.length; i++) {
			c = chars[i];
			if (!Character.isLetterOrDigit(c)) {
				log.debug("forceAlphanumeric - character number "+ i + " is "+ c+ ", not alphanumeric");

				if ((c!='_') && (c!='-')) {

					log.debug("forceAlphanumeric - replace the character by _");

					// not alphanumeric, replace by _
					chars[i] = '_';
				}
			}



		}
		return new String(chars);

	}



	/* Start of Test main code */

	public static void main(String[] args) {

		byte[] b = new byte[100];
		int n;

		System.out.print("Type String to check: ");

		try {
			n = System.in.read(b);
		} catch (IOException e) {
			System.out.println("IOException!");
			e.printStackTrace();
			return;
		}

		// Subtract CR and LF characters
		b[n-1]=0;
		b[n-2]=0;

		// Convert to string
		String s = new String(b, 0, n-2);

		// Check the string
		try {
			String line ="";
			if (args.length > 0)
				line = LabelChecker.checkLabel(s, Integer.parseInt(args[0]));
			else
				line = LabelChecker.checkLabel(s,SPECIAL_CHARS_PARM_FIX);
			System.out.println ("Legal String: \"" + line + '"');
		}
		catch (Exception e) {
			System.out.println ("Exception :" + e);
		}
	}

// Loads the named class; for an array name, returns its component type
static Class class$(String className, boolean isClass) {
try {
Class theClass = Class.forName(className);
if (!isClass) {
theClass = theClass.getComponentType();
}
return theClass;
} catch (ClassNotFoundException e) {
throw new NoClassDefFoundError(e.getMessage());
}
}
}
