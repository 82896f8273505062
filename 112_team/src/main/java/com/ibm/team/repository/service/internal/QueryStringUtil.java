package com.ibm.team.repository.service.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the query string of a request URL.
 */
public final class QueryStringUtil {

    private QueryStringUtil() {
    }

    /**
     * Splits a query string ("a=1&b=2&a=3", without the '?') into its parameters, each with its
     * values in the order given; names and values are URL-decoded (UTF-8), a parameter without
     * '=' has the empty value. A null or empty query string gives an empty map.
     */
    public static Map<String, List<String>> parseQueryString(String queryString) {
        if (queryString == null || queryString.length() == 0) {
            // The empty map is immutable; callers must not add to it.
            return Collections.emptyMap();
        }
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        for (String pair : queryString.split("&")) { //$NON-NLS-1$
            // Skips the empty pairs of "a=1&&b=2" or a trailing '&'.
            if (pair.length() == 0) {
                continue;
            }
            // Only the first '=' splits, so "a=b=c" gives the name a and the value "b=c".
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
            List<String> values = parameters.get(name);
            // The LinkedHashMap keeps parameters in the order they first appear.
            if (values == null) {
                values = new ArrayList<String>(1);
                parameters.put(name, values);
            }
            values.add(value);
        }
        return parameters;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns '+' into a space.
            return URLDecoder.decode(s, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this cannot be reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
