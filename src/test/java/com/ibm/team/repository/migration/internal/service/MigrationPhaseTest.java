/*
 * Checks how MigrationPhase reports the import phase that follows from the export type set on it.
 * One object is reused throughout, so each setPhase call must fully replace the previous phase. A
 * flag left over from an earlier phase would break the later assertions.
 */
package com.ibm.team.repository.migration.internal.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MigrationPhaseTest {

    @Test
    void phaseFollowsTheExportType() {
        MigrationPhase phase = new MigrationPhase();
        assertTrue(phase.isFullOfflineImport());
        assertFalse(phase.isOnline());

        phase.setPhase("initialOnlineExport"); //$NON-NLS-1$
        assertTrue(phase.isInitialOnlineImport());
        assertTrue(phase.isOnline());
        assertFalse(phase.isIncrement());

        phase.setPhase("incrementalOnlineExport"); //$NON-NLS-1$
        assertTrue(phase.isOnlineIncrement());
        assertTrue(phase.isIncrement());
        assertTrue(phase.isOnline());
        assertFalse(phase.isFullOfflineImport());

        // An offline increment is an increment but not online, which separates isIncrement from
        // isOnlineIncrement.
        phase.setPhase("incrementalOfflineExport"); //$NON-NLS-1$
        assertTrue(phase.isIncrement());
        assertFalse(phase.isOnline());
        assertFalse(phase.isOnlineIncrement());
    }
}
