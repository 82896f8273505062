/*
 * Tests VersionStringComparator, which orders dotted version strings part by part as numbers, with
 * an option to reverse the order.
 */
package com.ibm.team.repository.common.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class VersionStringComparatorTest {

    @Test
    void ordersVersionsByNumericParts() {
        List<String> versions = Arrays.asList("3.0", "1.0.1", "1.01", "1.0", ".6", "1.0.0.0.0.62", "1.0.0.2");
        versions.sort(new VersionStringComparator());
        assertEquals(Arrays.asList(".6", "1.0", "1.0.0.0.0.62", "1.0.0.2", "1.0.1", "1.01", "3.0"), versions);
    }

    @Test
    void answersMinusOneZeroOrOne() {
        VersionStringComparator comparator = new VersionStringComparator();
        // Parts compare as numbers, so 10 beats 9 even though the text "10" sorts before "9".
        assertEquals(1, comparator.compare("6.0.10", "6.0.9"));
        assertEquals(-1, comparator.compare("5.0.1", "5.0.2"));
        // Missing trailing parts count as zero, so 2.3 equals 2.3.0.
        assertEquals(0, comparator.compare("2.3", "2.3.0"));
    }

    @Test
    void reversedComparatorPutsNewestFirst() {
        // Passing true reverses the order, putting the newer 1.0.1 first.
        assertEquals(1, new VersionStringComparator(true).compare("1.0", "1.0.1"));
    }

    @Test
    void partThatIsNoNumberIsRejected() {
        // A part that is not a number makes compare throw NumberFormatException.
        assertThrows(NumberFormatException.class, () -> new VersionStringComparator().compare("1.x", "1.0"));
    }
}
