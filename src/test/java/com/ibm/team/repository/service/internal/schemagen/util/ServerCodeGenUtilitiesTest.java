/*
 * Checks how ServerCodeGenUtilities.INSTANCE turns model names into database and Java names.
 * Database names are upper-cased, invalid characters are replaced, and the result is cut to the
 * maximum length. A reserved name gets a trailing underscore, as ORDER shows, and a name already
 * used gets a number.
 */
package com.ibm.team.repository.service.internal.schemagen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServerCodeGenUtilitiesTest {

    private final ServerCodeGenUtilities utils = ServerCodeGenUtilities.INSTANCE;

    @Test
    void dbNamesAreValidShortUniqueAndNotReserved() {
        Set<String> reserved = new HashSet<String>(Arrays.asList("ORDER", "USER")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("ITEM_ID", utils.asValidColumnName("item-id", 30, reserved, Collections.<String> emptySet())); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("ORDER_", utils.asValidTableName("order", 30, reserved, Collections.<String> emptySet())); //$NON-NLS-1$ //$NON-NLS-2$
        // A leading digit is not kept first, so an underscore goes in front.
        assertEquals("_1ST", utils.asValidColumnName("1st", 30, reserved, Collections.<String> emptySet())); //$NON-NLS-1$ //$NON-NLS-2$
        Set<String> used = new HashSet<String>(Arrays.asList("items", "ITEMS1")); //$NON-NLS-1$ //$NON-NLS-2$
        // The used set is checked regardless of case. ITEMS and ITEMS1 are taken, so the next
        // number, 2, is appended.
        assertEquals("ITEMS2", utils.asValidTableName("Items", 30, reserved, used)); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("VERYLON", utils.asValidIndexName("verylongname", 7, reserved, Collections.<String> emptySet())); //$NON-NLS-1$ //$NON-NLS-2$
        // With VERYLON taken, the name is cut to six characters to fit the digit 1 within the
        // limit of seven.
        assertEquals("VERYLO1", utils.asValidIndexName("verylongname", 7, reserved, Collections.singleton("VERYLON"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // the suffix stays whole, the prefix is shortened
        assertEquals("LONGP_ID", utils.asValidColumnName("longprefix", "_id", 8, reserved, Collections.<String> emptySet())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Test
    void javaNames() {
        assertEquals("RepositoryPackage", utils.asValidJavaTypeName("repository-") + "Package"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Empty segments from doubled or trailing dots are dropped, and the hyphen becomes an
        // underscore.
        assertEquals("com.ibm.team.x_y", utils.asValidJavaPackageName("com.ibm..team.x-y.")); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
