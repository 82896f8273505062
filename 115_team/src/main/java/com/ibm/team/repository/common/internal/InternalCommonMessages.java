package com.ibm.team.repository.common.internal;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts of the repository's common (client and server) message bundles. On the server
 * the repository bundle's activator installs a provider that answers in the locales of the client
 * of the current request; without one the texts come from the bundle in the default locale.
 */
public final class InternalCommonMessages {

    /**
     * Gives the text of a key of a message bundle.
     */
    public interface ICommonMessagesProvider {
        /**
         * @param messages the object whose class loader finds the bundle
         * @param bundleName the qualified name of the bundle
         * @param key the key of the text
         * @return the text, or null when there is none
         */
        String getString(Object messages, String bundleName, String key);
    }

    /**
     * Volatile, so a provider installed by the activator is seen by request threads without
     * locking.
     */
    private static volatile ICommonMessagesProvider serverMessages;

    private InternalCommonMessages() {
    }

    /**
     * Installs the provider used on the server (null removes it).
     */
    public static void setServerMessages(ICommonMessagesProvider provider) {
        serverMessages = provider;
    }

    /**
     * @return the text of the key, through the server's provider when one is installed; the key
     *         itself when no text is found
     */
    public static String getString(Object messages, String bundleName, String key) {
        // Read once into a local, so a concurrent setServerMessages(null) between the check and
        // the call cannot cause a NullPointerException.
        ICommonMessagesProvider provider = serverMessages;
        String text = null;
        if (provider != null) {
            text = provider.getString(messages, bundleName, key);
        } else {
            try {
                // With no messages object, the bundle is looked up through this class's loader.
                ClassLoader loader = messages == null ? InternalCommonMessages.class.getClassLoader() : messages.getClass().getClassLoader();
                text = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString(key);
            } catch (MissingResourceException e) {
                text = null;
            }
        }
        // A missing text yields the key itself, so callers never get null.
        return text == null ? key : text;
    }
}
