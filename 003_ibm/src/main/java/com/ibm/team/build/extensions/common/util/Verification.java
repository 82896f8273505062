package com.ibm.team.build.extensions.common.util;

import com.ibm.team.build.extensions.common.nls.Messages;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provide isNull functions.
 *
 * i.e. if (isNonNull(myvar)) { ... }
 *
 * Valid suffixes include: <br>
 * By <b>isNull</b>, means validates that it's null <br>
 * By <b>isNonNull</b>, means validates that it's not null <br>
 *
 */
public class Verification {

	private static final String EMPTY = "";

	private static final String FALSE = "false";
	private static final String NO = "no";
	private static final String ONE = "1";
	private static final String TRUE = "true";
	private static final String YES = "yes";
	private static final String ZERO = "0";

	/**
	 * Both lists are lower case, so callers lower-case input before contains; "YES" and "Yes" both
	 * match.
	 */
	private static final List<String> trueValues = Arrays.asList(TRUE, YES, ONE);
	private static final List<String> falseValues = Arrays.asList(FALSE, NO, ZERO);

	/**
	 * An underscore followed by 22 characters, as UUID_REGEXP spells out.
	 */
	private static final int UUID_LENGTH = 23;
	private static final String UUID_REGEXP = "_[a-zA-Z0-9_-]{22}";
	private static final String UUID_STARTS = "_";

	/**
	 * REGEX_AN needs at least one character, so "" fails. REGEX_ANA needs a leading letter and
	 * accepts a single letter such as "A".
	 */
	private static final String REGEX_AN = "^[a-zA-Z0-9]+$";
	private static final String REGEX_ANA = "^[a-zA-Z]([a-zA-Z0-9]+)?$";
	private static final String REGEX_ANX = "^[a-zA-Z][a-zA-Z0-9\\.\\_\\@\\#\\$]*$";
	/**
	 * Both allow one to eight characters, the first an upper case letter, '@', '#' or '$'. Lower
	 * case is rejected. REGEX_DSN also allows '-' after the first character; REGEX_MBR does not.
	 */
	private static final String REGEX_DSN = "^[@#\\$A-Z][@#\\$\\-A-Z0-9]{0,7}$";
	private static final String REGEX_MBR = "^[@#\\$A-Z][@#\\$A-Z0-9]{0,7}$";

	/**
	 * Returns true on the first element that is not exactly "". Nothing is trimmed, so " " counts
	 * as non-blank, and a null element throws NullPointerException.
	 */
	private static boolean findNonBlank(String[] string) {
		for (int i = 0; i < string.length; i++) {
			if (!string[i].equals(EMPTY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the parenthesis in an expression and determines if the
	 * expressions parenthesis are balanced.
	 *
	 * @param expression
	 *            - the expression to verify.
	 * @return true if balanced, false if not
	 */
	public static boolean hasBalancedParenthesis(String expression) {
		// --- initialize variables
		int balanced = 0;

		// --- count the parenthesis
		if (expression.contains("(") || expression.contains(")")) {
			// Each '(' adds one and each ')' subtracts one, so "(a(b)" ends at 1 and fails. An
			// expression with no parenthesis stays at 0 and counts as balanced.
			for (int i = 0; i < expression.length(); i++) {
				if (expression.charAt(i) == "(".charAt(0)) {
					balanced++;
				}
				if (expression.charAt(i) == ")".charAt(0)) {
					balanced--;
				}
			}
		}

		// --- determine if parenthesis were balanced
		if (balanced != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Checks if a string begins with a letter and remainder of string is
	 * alphanumeric.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if alpha alphanumeric format, else false
	 */
	public static boolean isAlphaAlphaNumeric(String string) {
		// Null never matches. isNonAlphaAlphaNumeric is the exact negation, so it returns true for
		// null; the other isNon pairs behave the same way.
		if (string != null) {
			if (string.matches(REGEX_ANA)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a string does not begin with a letter followed by an
	 * alphanumeric remainder, or is null.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return false if alpha alphanumeric format, else true
	 */
	public static boolean isNonAlphaAlphaNumeric(String string) {
		if (string != null) {
			if (string.matches(REGEX_ANA)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks that string consists only of letters and/or digits.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if input consist of only digits and letters, else false
	 */
	public static boolean isAlphaNumeric(String string) {
		if (string != null) {
			if (string.matches(REGEX_AN)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a string begins with a letter and remainder of string is
	 * alphanumeric or contains a '.', '_', '$', '@', or '#'.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if string meets alphanumeric and extended format, else false
	 */
	public static boolean isAlphaNumericExtended(String string) {
		if (string != null) {
			if (string.matches(REGEX_ANX)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks that string consists only of letters and/or digits, or is null.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return false if input consist of only digits and letters, else true
	 *         (also true if input is null)
	 */
	public static boolean isNonAlphaNumeric(String string) {
		if (string != null) {
			if (string.matches(REGEX_AN)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if a string begins with a letter and remainder of string is
	 * alphanumeric or contains a '.', '_', '$', '@', or '#', or is null.
	 *
	 * @param string
	 *            - the string to be tested
	 * @return false if string meets alphanumeric and extended format, else true
	 */
	public static boolean isNonAlphaNumericExtended(String string) {
		if (string != null) {
			if (string.matches(REGEX_ANX)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determine if a string is empty
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if string is non-null but empty, else false
	 */
	public static boolean isBlank(String string) {
		// Only the exact empty string is blank here, with no trimming, while isNonBlank(String)
		// trims. So "  " gives false from both methods, and so does null.
		if (string != null) {
			if (string.equals(EMPTY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determine if a string array is blank or empty
	 *
	 * @param string
	 *            - the string array to be tested
	 * @return true if string array is null, empty or holds only empty strings,
	 *         else false
	 */
	public static boolean isBlank(String[] string) {
		// A null array, a zero-length array or one holding only "" is blank. isNonBlank(String[])
		// is the exact negation.
		if (string == null || string.length == 0 || !findNonBlank(string)) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if a string, once trimmed, is non-empty
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if string is non-null and not empty when trimmed, else false
	 */
	public static boolean isNonBlank(String string) {
		if (string != null) {
			if (!string.trim().equals(EMPTY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determine if a string array is non-blank or non-empty
	 *
	 * @param string
	 *            - the string array to be tested
	 * @return true if string array is non-null, non-empty and there is at least
	 *         one non-blank string in the string array, else false
	 */
	public static boolean isNonBlank(String[] string) {
		if (string == null || string.length == 0 || !findNonBlank(string)) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if a string is a valid dataset name
	 *
	 * @param dataset
	 *            - the string to be tested
	 * @return true if DSN, else false
	 */
	public static boolean isDatasetName(String dataset) {
		if (dataset == null) {
			return false;
		}
		// --- no periods.. could be just a member name
		if (!dataset.contains(".")) {
			if (!dataset.matches(REGEX_DSN)) {
				return false;
			}
			return true;
		}
		// --- starts with a period is too wrong as a DSN
		if (dataset.startsWith(".")) {
			return false;
		}
		// --- ends with a period is too wrong as a DSN
		if (dataset.endsWith(".")) {
			return false;
		}
		// --- mask the periods inside variable references so they do not
		// --- split qualifiers
		Pattern p = Pattern.compile("(.*?)(\\$\\{?.*?(?:}|$))");
		Matcher m = p.matcher(dataset);
		StringBuffer scrubbed = new StringBuffer();
		while (m.find()) {
			// Backslashes are doubled before '$' is escaped, because appendReplacement treats both
			// specially and the reverse order would double the new escapes. For example,
			// "A.${B.C}" becomes "A.${B++||++C}".
			m.appendReplacement(scrubbed,
					(m.group(1) + m.group(2).replace(".", "++||++")).replace("\\", "\\\\").replace("$", "\\$"));
		}
		m.appendTail(scrubbed);
		// --- split by period and check each qualifier
		String[] tokens = scrubbed.toString().split("\\.");
		int length = 0;
		// --- check each qualifier rules
		for (String token : tokens) {
			// --- a variable is one qualifier and length will vary
			if (token.startsWith("${") && token.endsWith("}")) {
				// A reference's expanded length is unknown here, so it counts as one character.
				length++;
				continue;
			}
			// --- check for a qualifier and check length
			if (!token.matches(REGEX_DSN)) {
				return false;
			}
			// --- accumulate the length
			length = length + token.length();
		}
		// --- verify total length of the dataset name
		if ((length + tokens.length - 1) > 44) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if a string is not a valid dataset name
	 *
	 * @param dataset
	 *            - the string to be tested
	 * @return false if DSN, else true
	 */
	public static boolean isNonDatasetName(String dataset) {
		return !isDatasetName(dataset);
	}

	/**
	 * Determine if array is null or empty
	 *
	 * @param array
	 *            - the array to be tested
	 * @return true if array is null or empty, else false
	 */
	public static boolean isEmpty(Object[] array) { // NO_UCD (use default)
		if (array == null || array.length == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Evaluates to true if array is non-null and non-empty
	 *
	 * @param array
	 *            - the array to be tested
	 * @return true if array is non-null and non-empty, else false
	 */
	public static boolean isNonEmpty(Object[] array) {
		if (array == null || array.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Evaluates to true if the List object is null or empty
	 *
	 * @param list
	 *            - a {@link List} object to be tested
	 * @return true if object is null or empty, else false
	 */
	public static boolean isEmpty(final List<?> list) { // NO_UCD (use default)
		if (list == null || list.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Evaluates to true if the List object is NOT null and NOT empty
	 *
	 * @param list
	 *            - a {@link List} object to be tested
	 * @return false if object is null or empty, else true
	 */
	public static boolean isNonEmpty(final List<?> list) {
		if (list == null || list.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Evaluates to true if the List object is null, empty or not at least the
	 * offset of elements
	 *
	 * @param list
	 *            - a {@link List} object to be tested
	 * @return true if object is null, empty or not at least at the offset of
	 *         elements, else false
	 */
	public static boolean isEmpty(final List<?> list, int offset) { // NO_UCD
																	// (use
																	// default)
		if (list == null || list.isEmpty() || list.size() <= offset) {
			// The offset acts as an index, so the result is true unless an element exists at it.
			// Size 3 with offset 2 gives false; offset 3 gives true.
			return true;
		}
		return false;
	}

	/**
	 * Evaluates to true if the List object is NOT null and NOT empty and NOT
	 * less than the number of offset elements
	 *
	 * @param list
	 *            - a {@link List} object to be tested
	 * @return true if the List object is NOT null and NOT empty and NOT less
	 *         than the number of offset elements, else false
	 */
	public static boolean isNonEmpty(final List<?> list, int offset) {
		if (list == null || list.isEmpty() || list.size() <= offset) {
			return false;
		}
		return true;
	}

	/**
	 * Evaluates to true if the Map object is null or empty
	 *
	 * @param map
	 *            - a {@link Map} object to be tested
	 * @return true if object is null or empty, else false
	 */
	public static boolean isEmpty(final Map<?, ?> map) { // NO_UCD
															// (use
															// default)
		if (map == null || map.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Evaluates to true if the Map object is NOT null and NOT empty
	 *
	 * @param map
	 *            - a {@link Map} object to be tested
	 * @return true if the Map object is NOT null and NOT empty
	 */
	public static boolean isNonEmpty(final Map<?, ?> map) {
		if (map == null || map.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * Determine if string is equivalent to an integer
	 *
	 * @param string
	 *            - the string to be evaluated
	 * @return true if string equivalent to integer, else false
	 */
	public static boolean isInteger(String string) {
		if (string == null) {
			return false;
		}
		// Only ASCII '0' to '9' (48 to 57) pass; signs, spaces, decimal points and "" fail. There
		// is no length limit.
		int idx = 0;
		int l = string.length();
		if (l == 0) {
			return false;
		}
		for (; idx < l; idx++) {
			char charAt = string.charAt(idx);
			if (charAt > 47 && charAt < 58) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Determine if string is not equivalent to an integer
	 *
	 * @param string
	 *            - the string to be evaluated
	 * @return true if string is not equivalent to integer, else false
	 */
	public static boolean isNonInteger(String string) {
		// This is the exact negation of isInteger, including true for null and "".
		if (string == null) {
			return true;
		}
		int idx = 0;
		int l = string.length();
		if (l == 0) {
			return true;
		}
		for (; idx < l; idx++) {
			char charAt = string.charAt(idx);
			if (charAt > 47 && charAt < 58) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Validates that value is null
	 *
	 * String.valueOf() will turn null into "null", so don't use it.
	 *
	 * @param object
	 *            - object to be validated
	 * @return boolean result
	 */
	public static boolean isNull(Object object) {
		if (object == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Validates if all values are null
	 *
	 * @param args
	 * @return boolean
	 */
	public static boolean isNull(Object... args) {
		// Returns true when every argument is null; with no arguments the loop never runs and the
		// result is true. A single non-array argument resolves to isNull(Object) instead.
		for (Object object : args) {
			if (object != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates that an index value is null in a list
	 *
	 * @param list
	 *            - the list
	 * @param index
	 *            - index value to test for null
	 * @return true if null, else false
	 */
	public static boolean isNull(List<?> list, int index) { // NO_UCD (use
															// default)
		if (list == null || list.isEmpty() || list.size() <= index || list.get(index) == null) {
			// An index at or past the end counts as null instead of throwing.
			return true;
		}
		return false;
	}

	/**
	 * Validates that value is not null
	 *
	 * String.valueOf() will turn null into "null", so don't use it.
	 *
	 * @param object
	 *            - object to be validated
	 * @return boolean result
	 */
	public static boolean isNonNull(Object object) {
		if (object != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Validates that values are not null
	 *
	 * @param args
	 * @return boolean
	 */
	public static boolean isNonNull(Object... args) {
		// Returns false on the first null; with no arguments the result is true.
		for (Object object : args) {
			if (object == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Validates that an index value is non-null in a list
	 *
	 * @param list
	 *            - the list
	 * @param index
	 *            - index value to test for null
	 * @return true if non-null, else false
	 */
	public static boolean isNonNull(List<?> list, int index) {
		if (list == null || list.isEmpty() || list.size() <= index || list.get(index) == null) {
			return false;
		}
		return true;
	}

	/**
	 * Checks if a string is a valid member name
	 *
	 * @param string
	 *            - the string to be tested
	 * @return true if valid mbr, else false
	 */
	public static boolean isMemberName(String string) {
		if (string != null) {
			if (string.matches(REGEX_MBR)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a string is not a valid member name
	 *
	 * @param string
	 *            - the string to be tested
	 * @return false if valid mbr, else true
	 */
	public static boolean isNonMemberName(String string) {
		if (string != null) {
			if (string.matches(REGEX_MBR)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Verifies True
	 *
	 * <li>true
	 * <li>yes
	 * <li>1
	 */
	public static boolean isTrue(String string) {
		if (string != null) {
			// "true" and "yes" match in any case, but "1" must match exactly; isFalse treats "0"
			// the same way.
			if (string.equalsIgnoreCase(TRUE) || string.equalsIgnoreCase(YES) ||
					string.equals(ONE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies False
	 *
	 * <li>false
	 * <li>no
	 * <li>0
	 */
	public static boolean isFalse(String string) {
		if (string != null) {
			if (string.equalsIgnoreCase(FALSE) || string.equalsIgnoreCase(NO) ||
					string.equals(ZERO)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies One or Zero
	 *
	 * <li>1
	 * <li>0
	 */
	public static boolean isOneZero(String string) {
		if (string != null) {
			if (string.equals(ONE) || string.equals(ZERO)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies Yes or No
	 *
	 * <li>yes
	 * <li>no
	 */
	public static boolean isYesNo(String string) {
		if (string != null) {
			if (string.equalsIgnoreCase(YES) || string.equalsIgnoreCase(NO)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies True or False
	 *
	 * <li>true
	 * <li>false
	 */
	public static boolean isTrueFalse(String string) {
		if (string != null) {
			if (string.equalsIgnoreCase(TRUE) || string.equalsIgnoreCase(FALSE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies True or False or null string
	 *
	 * <li>true
	 * <li>false
	 * <li>"" - nullstring
	 */
	public static boolean isTrueFalseEmpty(String string) {
		if (string != null) {
			if (string.equalsIgnoreCase(TRUE) || string.equalsIgnoreCase(FALSE) ||
					string.equalsIgnoreCase(EMPTY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies True or False or No or Yes or One or Zero
	 *
	 * <li>TRUE | FALSE | NO | YES | 1 or 0
	 */
	public static boolean isTrueFalseIsh(String string) {
		if (string != null) {
			// Lower-casing lets "TRUE", "No" or "1" match the lower case lists.
			if (trueValues.contains(string.toLowerCase()) || falseValues.contains(string.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Verifies True or False or No or Yes or One or Zero or null string
	 *
	 * <li>TRUE | FALSE | NO | YES | 1 or 0
	 * <li>"" - null string
	 */
	public static boolean isTrueFalseEmptyIsh(String string) {
		if (string != null) {
			if (trueValues.contains(string.toLowerCase()) || falseValues.contains(string.toLowerCase()) ||
					string.equalsIgnoreCase("")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines if input string is a unique universal identifier
	 *
	 * @param uuid
	 * @return boolean
	 */
	public static boolean isUUID(String uuid) {
		// The length and prefix tests reject early; matches() alone would enforce both because it
		// must cover the whole string. Null input throws NullPointerException at length().
		if (uuid.length() != UUID_LENGTH) {
			return false;
		}
		if (!uuid.startsWith(UUID_STARTS)) {
			return false;
		}
		if (!uuid.matches(UUID_REGEXP)) {
			return false;
		}
		return true;
	}

	/**
	 * Non-Null of a Boolean object
	 *
	 * @param boolean
	 *            object
	 * @return the non-null string
	 */
	public static String toNonNull(Boolean string) {
		// Null becomes the text "null", not "".
		return (string != null ? string.toString() : "null");
	}

	/**
	 * Non-Null of an Integer object
	 *
	 * @param string
	 *            - integer object
	 * @return the non-null string
	 */
	public static String toNonNull(Integer string) {
		return (string != null ? string.toString() : "null");
	}

	/**
	 * Non-Null of an Integer object
	 *
	 * @param integer
	 *            object
	 * @default default
	 * @return the non-null string
	 */
	public static String toNonNull(Integer string, String dflt) {
		return (string != null ? string.toString() : dflt);
	}

	/**
	 * Non-Null of a string
	 *
	 * @param string
	 *            object
	 * @return the non-null string
	 */
	public static String toNonNull(String string) {
		return (string != null ? string : EMPTY);
	}

	/**
	 * Non-Null of a string with default option for null value
	 *
	 * @param string
	 * @default
	 * @return the non-null string
	 */
	public static String toNonNull(String string, String dflt) {
		return (string != null ? string : dflt);
	}

	/**
	 * Converts a <true> or <false> string to a Boolean, null safe.
	 *
	 * @param value
	 *            input string
	 * @return true, false or null
	 */
	public static Boolean toBoolean(String value) {
		// Null stays null, and any other value that isTrue rejects becomes false, for example
		// "maybe".
		return (value == null ? null : Boolean.valueOf(isTrue(value)));
	}

	/**
	 * Converts a <b>TRUE</b> FALSE or 1 or 0 to a Boolean, null safe. i.e.
	 * <li>TRUE | FALSE | NO | YES | 1 or 0
	 *
	 * @param value
	 *            input string
	 * @return Boolean true or false
	 */
	public static Boolean toBooleanTrueFalse(String string) {
		// Null and unrecognised input both give false, so the false-list test does not change the
		// result.
		if (string != null && trueValues.contains(string.toLowerCase())) {
			return true;
		}
		if (string != null && falseValues.contains(string.toLowerCase())) {
			return false;
		}
		return false;
	}

	/**
	 * Converts a <b>TRUE</b> FALSE or 1 or 0 to a Boolean, null safe. i.e.
	 * <li>TRUE | FALSE | NO | YES | 1 or 0
	 *
	 * @param String
	 *            string - string to convert
	 * @param boolean _default - default value
	 * @return Boolean true, false or the default
	 */
	public static Boolean toBooleanTrueFalse(String string, Boolean dflt) {
		if (string != null && trueValues.contains(string.toLowerCase())) {
			return true;
		}
		if (string != null && falseValues.contains(string.toLowerCase())) {
			return false;
		}
		// dflt is returned as given, null included.
		return dflt;
	}

	/**
	 * Converts a non-null string to an Integer
	 *
	 * @param input
	 *            integer string
	 * @return integer or null
	 */
	public static Integer toInteger(String value) {
		// isInteger does not bound the length, so digits beyond the int range reach
		// Integer.valueOf, which throws NumberFormatException.
		return value != null && isInteger(value) ? Integer.valueOf(value) : null;
	}

	/**
	 * Converts a boolean to a string one or zero
	 *
	 * @param boolean - true or false default
	 * @return 1 or 0
	 */
	public static String toOneZero(boolean _default) {
		if (_default) {
			return ONE;
		}
		return ZERO;
	}

	/**
	 * Converts an expansion string to one or Zero
	 *
	 * @param value - the string to verify
	 * @return one or zero
	 */
	public static String toOneZero(String value) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return ONE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return ZERO;
		}
		// This line is reached for null or unrecognised input; unrecognised input becomes "0" and
		// null stays null.
		return (value != null ? ZERO : null);
	}

	/**
	 * Converts an expansion string to one or zero
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 * @param default true or false boolean
	 * @return one or zero
	 */
	public static String toOneZero(String value, Boolean _default) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return ONE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return ZERO;
		}
		// _default is unboxed here, so a null default throws NullPointerException when value is
		// null or unrecognised.
		return _default ? ONE : ZERO;
	}

	/**
	 * Converts an expansion string to yes or no
	 *
	 * @param value
	 *            - the string to verify
	 * @return the string
	 */
	public static String toYesNo(String value) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return YES;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return NO;
		}
		// Unrecognised input becomes "no"; null stays null.
		return (value != null ? NO : null);
	}

	/**
	 * Converts an expansion string to yes or no
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 * @param default true or false boolean
	 * @return yes or no
	 */
	public static String toYesNo(String value, Boolean _default) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return YES;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return NO;
		}
		// As in toOneZero, a null _default throws NullPointerException when value is null or
		// unrecognised.
		return _default ? YES : NO;
	}

	/**
	 * Converts an expansion string to true or false
	 *
	 * @param value
	 *            - the string to verify
	 * @return the string
	 */
	public static String toTrueFalse(String value) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return TRUE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return FALSE;
		}
		// Unrecognised input becomes "false"; null stays null.
		return (value != null ? FALSE : null);
	}

	/**
	 * Converts an expansion string to true or false
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 * @param default true or false boolean
	 * @return true or false
	 */
	public static String toTrueFalse(String value, Boolean _default) {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return TRUE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return FALSE;
		}
		// A null _default throws NullPointerException here, as in toOneZero.
		return (_default ? TRUE : FALSE);
	}

	/**
	 * Converts a Boolean to true or false
	 *
	 * @param value
	 *            Boolean containing true or false indicator
	 * @return true, false or null
	 */
	public static String toTrueFalse(Boolean value) {
		if (value != null && value) {
			return TRUE;
		}
		if (value != null && !value) {
			return FALSE;
		}
		// Only null reaches this line, so the result is null.
		return (value != null ? FALSE : null);
	}

	/**
	 * Converts a Boolean to true or false
	 *
	 * @param value
	 *            Boolean containing true or false indicator
	 * @param default true or false boolean
	 * @return true or false
	 */
	public static String toTrueFalse(Boolean value, Boolean _default) {
		if (value != null && value) {
			return TRUE;
		}
		if (value != null && !value) {
			return FALSE;
		}
		// Only a null value reaches this line, and a null _default then throws
		// NullPointerException.
		return (_default ? TRUE : FALSE);
	}

	/**
	 * Converts a <b>TRUE</b> FALSE or 1 or 0 to a Boolean.
	 *
	 * i.e.
	 *
	 * <li>True and Yes return true
	 * <li>False and NO return false
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 *            otherwise boolean return exception
	 * @return true or false or exception
	 */
	public static Boolean toStrictBooleanTrueFalse(String string) throws Exception {
		if (string != null && trueValues.contains(string.toLowerCase())) {
			return true;
		}
		if (string != null && falseValues.contains(string.toLowerCase())) {
			return false;
		}
		// Null and unrecognised input both end here; unlike toBooleanTrueFalse, there is no
		// fallback value.
		throw new Exception(Messages.VER_EXCEPTION_toStrictBooleanTrueFalse);
	}

	/**
	 * Converts an expansion string to one or Zero
	 *
	 * <li>True and Yes return 1
	 * <li>False and NO return 0
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 *            otherwise string return exception
	 * @return 1 or 0 or exception
	 */
	public static String toStrictOneZero(String value) throws Exception {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return ONE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return ZERO;
		}
		throw new Exception(Messages.VER_EXCEPTION_toStrictOneZero);
	}

	/**
	 * Converts an expansion string to yes or no
	 *
	 * <li>True and Yes return YES
	 * <li>False and NO return NO
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 *            otherwise string return exception
	 * @return YES or NO or exception
	 */
	public static String toStrictYesNo(String value) throws Exception {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return YES;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return NO;
		}
		throw new Exception(Messages.VER_EXCEPTION_toStrictYesNo);
	}

	/**
	 * Converts an expansion string to true or false
	 *
	 * <li>True and Yes return true
	 * <li>False and NO return false
	 *
	 * @param input
	 *            string containing containing true or false indicator
	 *            otherwise string return exception
	 * @return true or false or exception
	 */
	public static String toStrictTrueFalse(String value) throws Exception {
		if (value != null && trueValues.contains(value.toLowerCase())) {
			return TRUE;
		}
		if (value != null && falseValues.contains(value.toLowerCase())) {
			return FALSE;
		}
		throw new Exception(Messages.VER_EXCEPTION_toStrictTrueFalse);
	}

	/**
	 * Converts a Boolean to true or false
	 *
	 * @param boolean
	 *            containing true or false
	 *            otherwise throws exception
	 * @return true or false or exception
	 */
	public static String toStrictTrueFalse(Boolean value) throws Exception {
		if (value != null && value) {
			return TRUE;
		}
		if (value != null && !value) {
			return FALSE;
		}
		throw new Exception(Messages.VER_EXCEPTION_toStrictTrueFalse);
	}
}
