package com.ibm.team.repository.service.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration properties of the server's components as they were last applied, readable
 * by code that is not the component's service.
 */
public final class ServerConfiguration {

    public static final ServerConfiguration INSTANCE = new ServerConfiguration();

    private final Map<String, Map<String, Object>> byComponent = new ConcurrentHashMap<String, Map<String, Object>>();

    private ServerConfiguration() {
    }

    /**
     * Records the properties of the component, replacing those recorded before.
     */
    public void addConfiguration(String componentId, Map<String, Object> properties) {
        // The properties are copied so later changes to the caller's map do not show. Each stored
        // map is never changed after it is put, so readers need no lock. A null component id
        // throws NullPointerException, since ConcurrentHashMap takes no null keys.
        byComponent.put(componentId, new HashMap<String, Object>(properties));
    }

    private Object get(String componentId, String name) {
        Map<String, Object> properties = byComponent.get(componentId);
        return properties == null ? null : properties.get(name);
    }

    /**
     * Returns the property's value as text, or null when it is not set.
     */
    public String getStringConfigProperty(String componentId, String name) {
        Object value = get(componentId, name);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the property's value as a number, or null when it is not set.
     * 
     * @throws NumberFormatException when the value is not a number
     */
    public Integer getIntegerConfigProperty(String componentId, String name) {
        Object value = get(componentId, name);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // A number is truncated: 2.9 gives 2, and a long outside the int range wraps.
            return Integer.valueOf(((Number) value).intValue());
        }
        // Text is trimmed first, so " 42 " gives 42.
        return Integer.valueOf(value.toString().trim());
    }
}
