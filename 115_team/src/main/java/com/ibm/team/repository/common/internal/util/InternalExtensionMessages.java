package com.ibm.team.repository.common.internal.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Gives the locales in which the translatable texts of extensions (%key values of plugin.xml) are
 * shown. On the server the repository bundle's activator installs a provider that answers with the
 * locales of the client of the current request; without one the default locale is used.
 */
public final class InternalExtensionMessages {

    /**
     * Gives the locales to translate into, most preferred first.
     */
    public interface ILocaleProvider {
        Enumeration<Locale> getLocales();
    }

    private static final InternalExtensionMessages INSTANCE = new InternalExtensionMessages();

    /**
     * Volatile, so a provider installed by one thread is seen by request threads without locking.
     */
    private volatile ILocaleProvider localeProvider;

    private InternalExtensionMessages() {
    }

    public static InternalExtensionMessages getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the locale provider (null goes back to the default locale).
     */
    public void setLocaleProvider(ILocaleProvider provider) {
        this.localeProvider = provider;
    }

    /**
     * @return the locales to translate into, most preferred first
     */
    public Enumeration<Locale> getLocales() {
        // Read the field once so that a concurrent setLocaleProvider(null) cannot clear it between
        // the null check and the call.
        ILocaleProvider provider = localeProvider;
        Enumeration<Locale> locales = provider == null ? null : provider.getLocales();
        // A provider that answers null also falls back to the default locale.
        return locales != null ? locales : Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }
}
