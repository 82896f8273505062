package com.ibm.team.repository.service.mapping;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of this package's messages, kept in the resource bundles "messages" (texts for the
 * server log, in the server's language) and "client_messages" (texts returned to clients) beside
 * this class. A key with no text yields the key between exclamation marks, so a missing text is
 * visible without hiding the message.
 */
public final class Messages {

    private static final String SERVER_BUNDLE = "com.ibm.team.repository.service.mapping.messages"; //$NON-NLS-1$
    private static final String CLIENT_BUNDLE = "com.ibm.team.repository.service.mapping.client_messages"; //$NON-NLS-1$

    private Messages() {
    }

    private static String lookup(String bundleName, Locale locale, String key) {
        try {
            return ResourceBundle.getBundle(bundleName, locale, Messages.class.getClassLoader()).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Returns the server-side text of the key.
     */
    public static String getServerString(String key) {
        return lookup(SERVER_BUNDLE, Locale.getDefault(), key);
    }

    /**
     * Returns the text of the key for clients.
     */
    public static String getClientString(String key) {
        return lookup(CLIENT_BUNDLE, Locale.getDefault(), key);
    }
}
