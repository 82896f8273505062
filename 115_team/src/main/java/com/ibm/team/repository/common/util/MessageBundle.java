package com.ibm.team.repository.common.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of a class: the resource bundle "messages" in the class's package, read through the
 * class's loader. A key with no text yields the key between exclamation marks, so a missing text is
 * visible without hiding the message. Texts take {n} placeholders.
 */
public final class MessageBundle {

    private final String bundleName;
    private final ClassLoader classLoader;

    private MessageBundle(String bundleName, ClassLoader classLoader) {
        this.bundleName = bundleName;
        this.classLoader = classLoader;
    }

    /**
     * @return the messages of the package of the class
     */
    public static MessageBundle findBundle(Class<?> clazz) {
        String name = clazz.getName();
        int dot = name.lastIndexOf('.');
        // A class in the default package gets the top-level bundle "messages"; otherwise a.b.C
        // gives "a.b.messages".
        String bundleName = (dot < 0 ? "" : name.substring(0, dot + 1)) + "messages"; //$NON-NLS-1$ //$NON-NLS-2$
        // Classes of the bootstrap loader have no loader, so the system loader stands in.
        ClassLoader loader = clazz.getClassLoader() != null ? clazz.getClassLoader() : ClassLoader.getSystemClassLoader();
        return new MessageBundle(bundleName, loader);
    }

    /**
     * @return the text of the key, its placeholders filled with the arguments
     */
    public String getString(String key, Object... args) {
        String text;
        try {
            // The bundle is looked up on every call, for the default locale at that moment;
            // ResourceBundle caches it between calls.
            text = ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader).getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
        // Without arguments the text is not passed through NLS.bind, so its braces stay as
        // written.
        return args == null || args.length == 0 ? text : NLS.bind(text, args);
    }
}
