package com.ibm.team.repository.service;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The texts of one class's package, kept in the resource bundles "client_messages" (texts for
 * clients) and "messages" (texts for the server log) of the package's "nls" subpackage. Arguments fill the {0}, {1}... placeholders of the text. A key with
 * no text yields the key between exclamation marks, so a missing text is visible without hiding
 * the message.
 */
public final class Messages {

    private static final Map<String, Messages> BY_PACKAGE = new ConcurrentHashMap<String, Messages>();

    private final String bundleName;
    private final String serverBundleName;
    private final ClassLoader loader;

    private Messages(String bundleName, String serverBundleName, ClassLoader loader) {
        this.bundleName = bundleName;
        this.serverBundleName = serverBundleName;
        this.loader = loader;
    }

    /**
     * Returns the messages of the package of the given class.
     */
    public static Messages getMessages(Class<?> clazz) {
        String pkg = clazz.getPackage() == null ? "" : clazz.getPackage().getName(); //$NON-NLS-1$
        Messages messages = BY_PACKAGE.get(pkg);
        if (messages == null) {
            String prefix = (pkg.length() == 0 ? "" : pkg + '.') + "nls."; //$NON-NLS-1$
            messages = new Messages(prefix + "client_messages", prefix + "messages", clazz.getClassLoader()); //$NON-NLS-1$ //$NON-NLS-2$
            BY_PACKAGE.put(pkg, messages);
        }
        return messages;
    }

    /**
     * Returns the text of the key for clients, with the arguments filled in.
     */
    public String getClientString(String key, Object... args) {
        return format(bundleName, key, args);
    }

    /**
     * Returns the text of the key for the server log, with the arguments filled in.
     */
    public String getServerString(String key, Object... args) {
        return format(serverBundleName, key, args);
    }

    private String format(String bundle, String key, Object... args) {
        String text;
        try {
            text = ResourceBundle.getBundle(bundle, Locale.getDefault(), loader).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}
