package com.ibm.team.repository.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void comparesPartsAsNumbers() {
        Version v = Version.getVersion("4.0.3");
        assertTrue(v.isAtLeast("4.0.3"));
        assertTrue(v.isAtLeast(new int[] { 4, 0, 2 }));
        // Parts compare as numbers, so 10 is above 3 though "10" sorts before "3" as text.
        assertFalse(v.isAtLeast("4.0.10"));
        assertTrue(Version.getVersion("0.20").isGreaterThan(Version.getVersion("0.3")));
        assertEquals(-1, Version.getVersion("1.0.1").compareTo(Version.getVersion("1.1")));
    }

    @Test
    void missingAndEmptyPartsAreZero() {
        assertEquals(0, Version.getVersion("1").compareTo(Version.getVersion("1.0.0")));
        assertEquals(Version.getVersion("1"), new Version("1.0"));
        assertEquals(Version.getVersion("1").hashCode(), new Version("1.0").hashCode());
        // An empty leading part counts as 0.
        assertEquals(0, Version.getVersion(".20").compareTo(Version.getVersion("0.20")));
        // Equal strings give the very same cached instance.
        assertSame(Version.getVersion("2.2.2"), Version.getVersion("2.2.2"));
    }
}
