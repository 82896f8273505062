package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.Map;

/**
 * A map of names to names, given as one string of white-space separated pairs ("key value key
 * value ..."); the value <code>null</code> stands for no value.
 */
public class SymbolLookup {

    private final Map<String, String> map;

    public SymbolLookup(String pairs) {
        // Throws IllegalArgumentException for an odd word count, an empty string included.
        this.map = LegacyCollectionUtilities.getSymbolLookupMap(pairs);
    }

    /**
     * @return the value of the name, or <code>null</code>
     */
    public String get(String name) {
        // Null both for an unknown name and for a name mapped to null.
        return this.map.get(name);
    }
}
