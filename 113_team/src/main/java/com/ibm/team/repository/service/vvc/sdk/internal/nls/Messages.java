package com.ibm.team.repository.service.vvc.sdk.internal.nls;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the versioning messages, kept in the resource bundle "messages" (texts for the
 * server log) beside this class. A key with no text yields the key between exclamation marks, so
 * a missing text is visible without hiding the message.
 */
public final class Messages {

    private static final String SERVER_BUNDLE = "com.ibm.team.repository.service.vvc.sdk.internal.nls.messages"; //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Returns the server-side text of the key.
     */
    public static String getServerString(String key) {
        try {
            return ResourceBundle.getBundle(SERVER_BUNDLE, Locale.getDefault(), Messages.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
