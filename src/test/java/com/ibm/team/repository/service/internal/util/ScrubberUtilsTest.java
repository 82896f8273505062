/*
 * Checks that ScrubberUtils turns lifetimes given in seconds, a default value and a
 * space-separated list of name:seconds entries per category, into Timestamps counted in
 * milliseconds, and that entries it cannot read are dropped rather than failing the whole list.
 */
package com.ibm.team.repository.service.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class ScrubberUtilsTest {

    @Test
    void lifetimesAreSecondsAnsweredAsMilliseconds() {
        // 2,500,000 s exceed Integer.MAX_VALUE once in milliseconds
        ScrubberUtils scrubber = new ScrubberUtils(2500000, null, "build:3600 workItem:60");

        // Each expectation is built in long arithmetic, so the comparison cannot overflow itself;
        // 3600 s becomes 3,600,000 ms.
        assertEquals(new Timestamp(2500000L * 1000L), scrubber.changeEventExpirationDefault());
        assertEquals(new Timestamp(3600000L), scrubber.changeEventExpirationByCategory("build"));
        assertEquals(new Timestamp(60000L), scrubber.changeEventExpirationByCategory("workItem"));
        // A category without an entry, and a null type when no type list is given, both answer
        // null.
        assertNull(scrubber.changeEventExpirationByCategory("other"));
        assertNull(scrubber.changeEventExpirationByType(null));
    }

    @Test
    void malformedEntriesAreLeftOut() {
        ScrubberUtils scrubber = new ScrubberUtils(null, "", "noSeconds: :5 bad:x ok:7 http://host/cat:9");

        assertNull(scrubber.changeEventExpirationDefault());
        assertNull(scrubber.changeEventExpirationByCategory("noSeconds"));
        assertNull(scrubber.changeEventExpirationByCategory("bad"));
        assertEquals(new Timestamp(7000L), scrubber.changeEventExpirationByCategory("ok"));
        // the last colon separates the seconds, so names may hold colons
        assertEquals(new Timestamp(9000L), scrubber.changeEventExpirationByCategory("http://host/cat"));
    }
}
