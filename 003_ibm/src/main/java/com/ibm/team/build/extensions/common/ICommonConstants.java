/*
 * Holds shared literal strings, characters and regular expressions as public static final fields,
 * so text handling refers to one spelling of each token; the class has no methods or state beyond
 * these constants.
 */
package com.ibm.team.build.extensions.common;

/**
 * Common non-translateable constants
 *
 */
@SuppressWarnings("unused")
public class ICommonConstants {

	public static final boolean BOOLEAN_TRUE = true;
	public static final boolean BOOLEAN_FALSE = false;

	public static final char CHAR_PERIOD = '.';
	public static final char CHAR_SLASH = '/';

	public static final String CONSTANT_BIN = "bin";
	public static final String CONSTANT_COMMABLANK = ", ";
	public static final String CONSTANT_ELLIPSIS = "...";
	public static final String CONSTANT_FALSE = "false";
	public static final String CONSTANT_FILE = "file";
	/**
	 * The file URL scheme with its colon, unlike CONSTANT_FILE.
	 */
	public static final String CONSTANT_FILE_C = "file:";
	public static final String CONSTANT_INDENT = "    ";
	public static final String CONSTANT_INDENTNBR = "indent-number";
	public static final String CONSTANT_JAR = "jar";
	public static final String CONSTANT_LINUX = "linux";
	public static final String CONSTANT_NO = "no";
	public static final String CONSTANT_NULL = "null";
	public static final String CONSTANT_OFF = "OFF";
	/**
	 * Standard Java system property key; its value on Windows begins with the text of
	 * CONSTANT_WINDOWS, while CONSTANT_LINUX is lower case.
	 */
	public static final String CONSTANT_OSNAME = "os.name";
	public static final String CONSTANT_PLUSPLUS = "++";
	public static final String CONSTANT_RELATIVE = "./";
	/**
	 * The Java literal holds two characters, a period and one backslash: the Windows-style form of
	 * CONSTANT_RELATIVE.
	 */
	public static final String CONSTANT_RELATIVEW = ".\\";
	public static final String CONSTANT_SPACER = " - ";
	public static final String CONSTANT_STRING = "string";
	public static final String CONSTANT_TRUE = "true";
	public static final String CONSTANT_TXT = "txt";
	public static final String CONSTANT_UNKNWOWN = "unknown";
	public static final String CONSTANT_UTF8 = "UTF-8";
	public static final String CONSTANT_WINDOWS = "Windows";
	public static final String CONSTANT_XML = "xml";
	/**
	 * Each 2 variant is its 1 variant with the platform line separator inserted before the '<', so
	 * replacing one with the other moves a tag that follows an XML declaration end (A) or a
	 * comment end (B) onto its own line.
	 */
	public static final String CONSTANT_XML_SEQ1A = "\"?><";
	public static final String CONSTANT_XML_SEQ2A = "\"?>" + System.lineSeparator() + "<";
	public static final String CONSTANT_XML_SEQ1B = "--><";
	public static final String CONSTANT_XML_SEQ2B = "-->" + System.lineSeparator() + "<";
	public static final String CONSTANT_YES = "yes";

	public static final String DOT_CLASS = ".class"; // $NON-NLS-1$
	public static final String DOT_JAR = ".jar"; // $NON-NLS-1$
	public static final String DOT_LOG = ".log";
	public static final String DOT_XML = ".xml";

	/**
	 * Zero-pads to ten characters, enough for Integer.MAX_VALUE 2147483647; 42 becomes 0000000042,
	 * and -5 becomes -000000005 because the sign counts toward the width.
	 */
	public static final String FMT_INT_MAX = "%010d";

	public static final String HTML_AMPERSAND = "&amp;";
	/**
	 * Percent-encoding of a space as used in URLs, not an HTML entity like its neighbours.
	 */
	public static final String HTML_BLANK = "%20";
	public static final String HTML_DQUOTE = "&quot;";
	public static final String HTML_GREATERTHAN = "&gt;";
	public static final String HTML_LESSTHAN = "&lt;";

	public static final String JAVA_CR = "\r";
	public static final String JAVA_LF = "\n";
	/**
	 * System property key, not a separator itself; JAVA_LS_DEFAULT is a lone carriage return, the
	 * same as JAVA_CR.
	 */
	public static final String JAVA_LS = "line.separator";
	public static final String JAVA_LS_DEFAULT = "\r";

	public static final String REGEX_ALLSPACE = "\\s"; // $NON-NLS-1$
	/**
	 * Backslash-escaped so the dollar sign, period and plus signs match literally instead of
	 * acting as end anchor, any-character and quantifier.
	 */
	public static final String REGEX_DOLLAR = "\\$";
	public static final String REGEX_PERIOD = "\\.";
	public static final String REGEX_PLUSPLUS = "\\+\\+";
	public static final String REGEX_RELATIVE = "\\./";
	public static final String REGEX_TRAILINGBLANK = "\\s+$";
	/**
	 * An underscore followed by exactly 22 letters, digits, underscores or hyphens, 23 characters
	 * in all; the 0, 1 and 2 variants require a preceding space, equals sign or semicolon, so a
	 * match includes that delimiter.
	 */
	public static final String REGEX_UUID = "_[a-zA-Z0-9_-]{22}";
	public static final String REGEX_UUID0 = " _[a-zA-Z0-9_-]{22}";
	public static final String REGEX_UUID1 = "=_[a-zA-Z0-9_-]{22}";
	public static final String REGEX_UUID2 = ";_[a-zA-Z0-9_-]{22}";
	public static final String REGEX_WHITESPACE = "\\s+";

	public static final String STRING_AMPERSAND = "&";
	public static final String STRING_ASTERISK = "*";
	public static final String STRING_BACKSLASH = "\\";
	public static final String STRING_BLANK = " ";
	public static final String STRING_BRACK_O = "[";
	public static final String STRING_BRACK_C = "]";
	public static final String STRING_CARET = "^";
	public static final String STRING_COLON = ":";
	public static final String STRING_COMMA = ",";
	public static final String STRING_COMMENT_O = "/*";
	public static final String STRING_COMMENT_C = "*/";
	public static final String STRING_DASH = "-";
	public static final String STRING_DOLLAR = "$";
	public static final String STRING_DQUOTE = "\"";
	public static final String STRING_EMPTY = "";
	public static final String STRING_EQUALS = "=";
	public static final String STRING_EXCLAMATION = "!";
	public static final String STRING_GREATERTHAN = ">";
	public static final String STRING_LESSTHAN = "<";
	public static final String STRING_MINUS = "-";
	public static final String STRING_NEWLINE = "\n";
	public static final String STRING_PAREN_O = "(";
	public static final String STRING_PAREN_C = ")";
	public static final String STRING_PERIOD = ".";
	public static final String STRING_PLUS = "+";
	public static final String STRING_QUESTION = "?";
	public static final String STRING_SEMICOLON = ";";
	public static final String STRING_SLASH = "/";
	public static final String STRING_SQUOTE = "'";
	public static final String STRING_TAB = "\t";
	public static final String STRING_USCORE = "_";
	public static final String STRING_0 = "0";
	public static final String STRING_1 = "1";
	public static final String STRING_2 = "2";
	public static final String STRING_3 = "3";
	public static final String STRING_4 = "4";
	public static final String STRING_5 = "5";
	public static final String STRING_6 = "6";
	public static final String STRING_7 = "7";
	public static final String STRING_8 = "8";
	public static final String STRING_9 = "9";
	public static final String STRING_10 = "10";
	public static final String STRING_100 = "100";

	/**
	 * A pair of backslashes and a backslash-dollar pair: the forms a Matcher replacement string
	 * needs to emit a literal backslash or dollar, since both are special there.
	 */
	public static final String ESCAPE_BACKSLASH = STRING_BACKSLASH + STRING_BACKSLASH;
	public static final String ESCAPE_DOLLAR = STRING_BACKSLASH + STRING_DOLLAR;

}
