package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds maps from the compact string forms used for fixed lookup tables.
 */
public final class LegacyCollectionUtilities {

    private LegacyCollectionUtilities() {
    }

    /**
     * @param pairs white-space separated pairs "key value key value ..."; the value
     *            <code>null</code> stands for no value
     * @return the map of the pairs
     * @throws IllegalArgumentException if a key has no value
     */
    public static Map<String, String> getSymbolLookupMap(String pairs) {
        // An empty or blank string splits into one empty word, so it fails the even-count check
        // below.
        String[] words = pairs.trim().split("\\s+"); //$NON-NLS-1$
        if (words.length % 2 != 0) {
            throw new IllegalArgumentException("Odd number of words in symbol pairs: " + pairs); //$NON-NLS-1$
        }
        Map<String, String> result = new HashMap<String, String>(words.length);
        for (int i = 0; i + 1 < words.length; i += 2) {
            // A repeated key keeps its last value; the word "null" maps to a Java null.
            result.put(words[i], "null".equals(words[i + 1]) ? null : words[i + 1]); //$NON-NLS-1$
        }
        return result;
    }
}
