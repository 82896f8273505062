/*
 * Looks up user-visible strings in an ICU resource bundle for the default locale, loaded once when
 * the shared instance is first created. A missing key is reported on standard error and yields an
 * empty string instead of an exception.
 */
package com.ibm.rational.rpe.xdc.language;

import com.ibm.icu.text.MessageFormat;
import com.ibm.icu.util.ULocale;
import com.ibm.icu.util.UResourceBundle;

import java.util.MissingResourceException;

public class Messages {
	private static final String BUNDLE_NAME = "com.ibm.rational.rpe.xdc.language.rpe_messages"; //$NON-NLS-1$
	private static Messages instance = null;
	private UResourceBundle bundle = null;
	
	public static Messages getInstance() {
		if (instance == null) {
			instance = new Messages();
		}
		return instance;
	}
	
	
	private Messages() {
        // The locale is fixed at this point, so later changes to the default locale do not affect
        // the loaded bundle.
        bundle = UResourceBundle.getBundleInstance(
        	BUNDLE_NAME, ULocale.getDefault(), Messages.class.getClassLoader());		
	}
	
	public static String getString(String key) {
        try {
            return getInstance().bundle.getString(key);
        } catch (MissingResourceException e) {
        	System.err.println("String not found: <" + key + ">");//$NON-NLS-1$ //$NON-NLS-2$
            return ""; //$NON-NLS-1$
        }
	}
	
	public static String getMessage(String key, String argvs[]) {
        try {
            // ICU MessageFormat replaces numbered placeholders with the arguments, e.g. pattern
            // "Open {0}" with {"a.xdc"} gives "Open a.xdc".
            return MessageFormat.format(
            	getInstance().bundle.getString(key),
            	argvs);
        } catch (MissingResourceException e) {
        	System.err.println("String not found: <" + key + ">");//$NON-NLS-1$ //$NON-NLS-2$
            return ""; //$NON-NLS-1$
        }
	}
}
