package com.ibm.team.repository.common.util;

/**
 * Settings of a component, by name.
 */
public interface IComponentProperties {

    /**
     * @return the setting, or null when it is not set
     */
    String getProperty(String name);

    /**
     * Returns the setting, or the given default value when it is not set.
     */
    String getProperty(String name, String defaultValue);

    /**
     * @return whether the setting is "true" (case ignored); false when not set
     */
    boolean getBooleanProperty(String name);

    boolean getBooleanProperty(String name, boolean defaultValue);

    int getIntegerProperty(String name, int defaultValue);
}
