package com.ibm.team.repository.jdbcdriver.internal.db2z;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of this package's messages, kept in the resource bundle "messages" beside this class.
 * A key with no text yields the key between exclamation marks, so a missing text is visible
 * without hiding the message.
 */
public final class Messages {

    private static final String BUNDLE_NAME = "com.ibm.team.repository.jdbcdriver.internal.db2z.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Returns the text of the key.
     */
    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), Messages.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
