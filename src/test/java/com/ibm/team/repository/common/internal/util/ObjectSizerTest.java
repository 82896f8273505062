/*
 * Checks the sizes ObjectSizer reports for maps, shared references, deep nesting, self-sizing
 * objects and primitive arrays. The tests compare sizes with each other rather than with fixed
 * totals.
 */
package com.ibm.team.repository.common.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ObjectSizerTest {

    @Test
    void mapCountsEntriesKeysAndValues() {
        Map<Object, Object> map = new HashMap<Object, Object>();
        long empty = ObjectSizer.getSize(map);
        map.put("key", 5);
        // One entry adds 12 bytes of entry overhead plus the sizes of its key and value.
        assertEquals(empty + 12 + ObjectSizer.getSize("key") + ObjectSizer.getSize(5), ObjectSizer.getSize(map));
    }

    @Test
    void objectReachedTwiceIsCountedOnce() {
        String shared = "a rather long shared text";
        List<Object> twice = new ArrayList<Object>();
        twice.add(shared);
        twice.add(shared);
        List<Object> once = new ArrayList<Object>();
        once.add(shared);
        once.add(null);
        // The second reference to the same string is not counted again, so the list equals one
        // holding a null in that slot.
        assertEquals(ObjectSizer.getSize(once), ObjectSizer.getSize(twice));
    }

    @Test
    void deepNestingIsSizedWithoutOverflow() {
        Object[] array = new Object[1];
        for (int i = 0; i < 100000; i++) {
            array = new Object[] { array };
        }
        // 100,001 nested arrays are walked without exhausting the stack, and each level adds more
        // than 16 bytes.
        assertTrue(ObjectSizer.getSize(array) > 100000L * 16);
    }

    @Test
    void sizeableObjectSizesItself() {
        // A Sizeable reports its own size; here 1000 plus getSize("held", 4), which adds 4 to the
        // size of the string.
        ObjectSizer.Sizeable sizeable = objectSizer -> 1000 + objectSizer.getSize("held", 4);
        assertEquals(1000 + 4 + ObjectSizer.getSize("held"), ObjectSizer.getSize(sizeable));
    }

    @Test
    void primitiveArrayGrowsWithItsLength() {
        // One more int element adds 4 bytes.
        assertEquals(4, ObjectSizer.getSize(new int[7]) - ObjectSizer.getSize(new int[6]));
    }
}
