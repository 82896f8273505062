/*
 * Checks IndexDescriptor equality. Two indexes are equal when their uniqueness and ordered column
 * lists match, with column names compared regardless of case and the index name ignored. hashCode
 * agrees with this.
 */
package com.ibm.team.repository.service.internal.schemagen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class IndexDescriptorTest {

    private static IndexDescriptor index(String name, boolean unique, String... columns) {
        IndexDescriptor d = new IndexDescriptor();
        d.setName(name);
        d.setUnique(unique);
        for (String c : columns) {
            d.addColumn(c);
        }
        return d;
    }

    @Test
    void indexesMatchByUniquenessAndColumnsNotName() {
        assertEquals(index("A", true, "ITEM_ID", "POS"), index(null, true, "item_id", "pos"));
        assertEquals(index("A", true, "ITEM_ID").hashCode(), index("B", true, "item_id").hashCode());
        assertNotEquals(index("A", true, "ITEM_ID"), index("A", false, "ITEM_ID"));
        // The same columns in another order make a different index.
        assertNotEquals(index("A", true, "A", "B"), index("A", true, "B", "A"));
    }
}
