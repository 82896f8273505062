/*
 * Tests HttpUtil's splitting of list headers, media type lookup from an Accept value, and rounding
 * of times to whole seconds.
 */
package com.ibm.team.repository.common.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HttpUtilTest {

    @Test
    void splitsListHeaderKeepingQuotedCommas() {
        // Commas inside quotes do not split, quotes are kept, blank elements are dropped and
        // surrounding spaces trimmed.
        assertEquals(Arrays.asList("\"a,b\"", "\"c\"", "text/json;q=0.5"),
                HttpUtil.splitHashRuleHeader(" \"a,b\" , ,\"c\",text/json;q=0.5"));
    }

    @Test
    void refusesHeaderWithTooFewElements() {
        // This overload takes a minimum and maximum element count; " , " yields no elements, fewer
        // than the minimum of 1.
        assertThrows(IllegalArgumentException.class, () -> HttpUtil.splitHashRuleHeader(" , ", 1, Integer.MAX_VALUE));
    }

    @Test
    void mediaTypeFromAcceptValueIgnoresParameters() {
        // Parameters after the semicolon are ignored, text/xml maps to TEXT, and an unknown type
        // gives null.
        assertEquals(HttpUtil.MediaType.JSON, HttpUtil.MediaType.fromString("text/json; q=0.8"));
        assertEquals(HttpUtil.MediaType.TEXT, HttpUtil.MediaType.fromString("text/xml"));
        assertNull(HttpUtil.MediaType.fromString("image/png"));
    }

    @Test
    void roundsDatesDownToWholeSeconds() {
        assertEquals(10000L, HttpUtil.roundToSeconds(10700L));
        // Rounding goes toward negative infinity, so -1 ms becomes -1000, not 0.
        assertEquals(-1000L, HttpUtil.roundToSeconds(-1L));
    }
}
