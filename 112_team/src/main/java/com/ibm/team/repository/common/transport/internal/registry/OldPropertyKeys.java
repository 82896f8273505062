/*
 * Holds a table, built once in the static initializer, from qualified property keys to the older
 * keys they replaced, read through get.
 */
package com.ibm.team.repository.common.transport.internal.registry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps qualified property keys to the keys they replaced.
 */
class OldPropertyKeys {

    private static final Map<String, Set<String>> OLD_PROPERTY_KEY_MAP;

    static {
        OLD_PROPERTY_KEY_MAP = new HashMap<String, Set<String>>(101);
        initialize();
    }

    private static void addKey(String id, String propertyName,
            String value) {
        // Key is id, a dot, then the property name, e.g. com.ibm.team.repository and url.aliases
        // give com.ibm.team.repository.url.aliases; a null id becomes the text null.
        String qualifiedKey = new StringBuilder(String.valueOf(id)).append('.').append(
                propertyName).toString();
        Set<String> values = OLD_PROPERTY_KEY_MAP.get(qualifiedKey);
        if (values == null) {
            // One key may map to several old keys, so values collect in a set.
            values = new HashSet<String>(2);
            OLD_PROPERTY_KEY_MAP.put(qualifiedKey, values);
        }
        values.add(value);
    }

    public synchronized static Set<String> get(String qualifiedKey) {
        if (qualifiedKey == null)
            throw new IllegalArgumentException("key must not be null"); //$NON-NLS-1$
        // Returns null for a key with no recorded predecessors, otherwise the map's own set.
        return OLD_PROPERTY_KEY_MAP.get(qualifiedKey);
    }

    private static void initialize() {
        addKey("com.ibm.team.repository", "url.aliases", "hostname.aliases"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
