package com.ibm.team.repository.service.internal.property;

import java.util.Properties;

/**
 * The repository service's internal settings (keys in {@link IRepositoryServicePropertyConstants}).
 * They start from the JVM's system properties and can be changed while the server runs, for
 * example to mark a migration in progress.
 */
public final class RepositoryServiceProperties implements com.ibm.team.repository.common.util.IComponentProperties {

    public static final RepositoryServiceProperties INSTANCE = new RepositoryServiceProperties();

    private final Properties properties = new Properties();

    private RepositoryServiceProperties() {
        // A copy taken once, when INSTANCE is created. Later System.setProperty calls are not seen
        // here, and setProperty here does not change the system properties.
        properties.putAll(System.getProperties());
    }

    /**
     * Returns the setting's value, or null when it is not set.
     */
    public String getProperty(String name) {
        return getProperty(name, null);
    }

    public synchronized String getProperty(String name, String defaultValue) {
        // Properties.getProperty answers null for a value that is not a String, so such an entry
        // reads as unset.
        String value = properties.getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns whether the setting is "true" (ignoring case); false when it is not set.
     */
    public boolean getBooleanProperty(String name) {
        return getBooleanProperty(name, false);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        // Only "true", in any case, gives true. Text such as "yes" or "1" gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    /**
     * Returns the setting as a number, or the default when it is not set or not a number.
     */
    public int getIntegerProperty(String name, int defaultValue) {
        String value = getProperty(name);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimmed first, so " 42 " reads as 42. A value that overflows an int, such as
            // "3000000000", throws NumberFormatException and gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Sets the setting to the text of the value (a null value removes it) and returns the value it
     * had.
     */
    public synchronized String setProperty(String name, Object value) {
        // Both Properties calls return the previous value, or null when the name had none.
        Object old = value == null ? properties.remove(name) : properties.setProperty(name, value.toString());
        return old == null ? null : old.toString();
    }
}
