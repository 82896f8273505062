/*
 * Loads the localized strings for this package: the static initializer has NLS fill each public
 * static String field from the messages bundle entry whose key matches the field name.
 */
package com.ibm.rdm.emf;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.ibm.rdm.emf.messages"; //$NON-NLS-1$

	public static String AttributeUtil_Decimal;

	public static String AttributeUtil_Int;

	public static String AttributeUtil_IncorrectForm;

	public static String AttributeUtil_True_Or_False;

	public static String CommonURIHandlerImpl_Saving_Resource_Job_Text;
	
	public static String CommonURIHandlerImpl_Cant_Create_Resource;
	
	public static String CommonURIHandlerImpl_Resource_Deleted;
	
	public static String CommonURIHandlerImpl_Cannot_Save;

	public static String AttributeUtil_URL;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * The private constructor keeps the class a holder of static fields only.
     */
    private Messages() {
    }
}
