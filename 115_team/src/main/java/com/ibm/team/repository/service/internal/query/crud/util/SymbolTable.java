package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of names to numbers, given as one string of white-space separated pairs ("key 12 key -5
 * ...").
 */
public class SymbolTable {

    private final Map<String, Integer> map = new HashMap<String, Integer>();

    public SymbolTable(String pairs) {
        for (Map.Entry<String, String> entry : LegacyCollectionUtilities.getSymbolLookupMap(pairs).entrySet()) {
            // A value that is not an int, the word "null" included, throws NumberFormatException
            // here.
            this.map.put(entry.getKey(), Integer.valueOf(entry.getValue()));
        }
    }

    /**
     * @throws IllegalArgumentException if the name is not in the table
     */
    public int get(String name) {
        Integer value = this.map.get(name);
        // Unknown names throw instead of returning a default, since 0 or any other int could be a
        // stored value.
        if (value == null) {
            throw new IllegalArgumentException("Unknown symbol: " + name); //$NON-NLS-1$
        }
        return value.intValue();
    }
}
