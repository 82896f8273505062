package com.ibm.rdm.core.util;

/**
 * string constants for rdm core plugins
 */
public final class RDMConstants {
	public static final String EMPTY_STRING= ""; //$NON-NLS-1$			// empty string constant
	public static final char FORWARD_SLASH_CHAR = '/'; //$NON-NLS-1$		// forward slash character constant
	/**
	 * The string constants are derived from the char constants so that each pair stays in step.
	 */
	public static final String FORWARD_SLASH = String.valueOf(FORWARD_SLASH_CHAR); 				// forward slash string constant
	public static final char COMMA_CHAR = ',';							// comma character constant
	public static final String COMMA = String.valueOf(COMMA_CHAR);				// comma string constant
	public static final char SPACE_CHAR = ' ';							// space character constant
	public static final String SPACE = String.valueOf(SPACE_CHAR);				// space string constant
	/**
	 * The scheme prefix already includes the "//", so a host can be appended directly.
	 */
	public static final String HTTP_PROTOCOL = "http://";
	public static final String LOCAL = "local"; //$NON-NLS-1$
	public static final String LOCALHOST = "localhost"; //$NON-NLS-1$
	public static final char OPEN_PARENCHAR ='('; 						// open parenthesis character constant
	public static final String OPEN_PAREN = String.valueOf(OPEN_PARENCHAR);	    // open parenthesis string constant
	public static final char CLOSE_PARENCHAR = ')';						// close parenthesis character constant
	public static final String CLOSE_PAREN = String.valueOf(CLOSE_PARENCHAR);	// close parenthesis string constant
	public static final String ICON_ROOTPATH = "icons/"; //$NON-NLS-1$ // the root path to icons
	/**
	 * Icon paths are built on ICON_ROOTPATH. Each ends in '/', so a file name can be appended
	 * directly.
	 */
	public static final String ACTION_ICON_ENABLEDPATH = ICON_ROOTPATH+"full/etool16/"; //$NON-NLS-1$ // the path to action icons that are enabled
	public static final String ACTION_ICON_DISABLEDPATH = ICON_ROOTPATH+"full/dtool16/"; //$NON-NLS-1$	// the path to action icons that are disabled
	public static final String ICON_OBJPATH = ICON_ROOTPATH+"full/obj16/"; //$NON-NLS-1$ // path to icons used in object views
	public static final String ICON_WIZBANPATH = ICON_ROOTPATH+"full/wizban/"; //$NON-NLS-1$ // path to wizard banner icons
	public static final String ICON_HEADERPATH = ICON_ROOTPATH+"full/header/"; //$NON-NLS-1$ // path to icons used in headers
	public static final String COLON = ":"; //$NON-NLS-1$						// colon string constant
	public static final char COLON_CHAR = ':';							// colon character constant
	public static final String AMPERSAND = "&";							//$NON-NLS-1$	// ampersand string constant
	public static final String QUOTE = "\"";							//$NON-NLS-1$ // quote string constant
	public static final char QUOTE_CHAR = '\"';							// quote character constant	

}
