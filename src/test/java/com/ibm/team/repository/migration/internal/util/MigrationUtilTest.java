/*
 * Checks how MigrationUtil.INSTANCE turns archive entry paths into item handles, and how it
 * recognises built-in items. An entry path holds the namespace, the type name and the item id. It
 * then ends with either the state id plus ".xml" or ".deleted". The separator is passed in by the
 * caller, so one parser handles both slash and backslash paths.
 */
package com.ibm.team.repository.migration.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.migration.blackboard.IDynamicItemHandle;

import org.junit.jupiter.api.Test;

class MigrationUtilTest {

    @Test
    void archiveEntriesNameTheItemStateOrTheDeletedItem() {
        UUID item = UUID.generate();
        UUID state = UUID.generate();
        IDynamicItemHandle saved = MigrationUtil.INSTANCE.parseEntryString(
                "com.ibm.team.repository/Contributor/" + item.getUuidValue() + "/" + state.getUuidValue() + ".xml", "/");
        assertEquals("com.ibm.team.repository", saved.getNamespaceURI());
        assertEquals("Contributor", saved.getTypeName());
        assertEquals(item, saved.getItemId());
        assertEquals(state, saved.getStateId());

        // A deleted entry names only the item, so its handle carries no state id.
        IDynamicItemHandle deleted = MigrationUtil.INSTANCE.parseEntryString(
                "com.ibm.team.repository\\Contributor\\" + item.getUuidValue() + ".deleted", "\\");
        assertEquals(item, deleted.getItemId());
        assertNull(deleted.getStateId());
    }

    @Test
    void otherEntriesAreRefused() {
        // A path in neither form, here a ".bin" name that is no UUID, is expected to be refused
        // rather than parsed.
        assertThrows(IllegalArgumentException.class, () -> MigrationUtil.INSTANCE.parseEntryString("core/Content/abc.bin", "/"));
    }

    @Test
    void builtInContributorsAreInitializationItems() {
        assertTrue(MigrationUtil.INSTANCE.isRepositoryInitializationItem("Contributor", Contributor.ADMIN_UUID.getUuidValue()));
    }
}
