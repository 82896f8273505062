/*
 * Checks QueryStringUtil.parseQueryString, which splits a query string into names mapped to lists
 * of decoded values.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryStringUtilTest {

    @Test
    void parsesDecodesAndKeepsRepeatedParameters() {
        // A repeated name keeps its values in order, and a name with no "=" gets an empty string.
        // %26 decodes to "&" without starting a new parameter. A null string gives an empty map.
        Map<String, List<String>> q = QueryStringUtil.parseQueryString("hashcode=12&a=1&a=x%20y&flag&&b=%26"); //$NON-NLS-1$
        assertEquals(Arrays.asList("12"), q.get("hashcode")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList("1", "x y"), q.get("a")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        assertEquals(Arrays.asList(""), q.get("flag")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(Arrays.asList("&"), q.get("b")); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(QueryStringUtil.parseQueryString(null).isEmpty());
    }
}
