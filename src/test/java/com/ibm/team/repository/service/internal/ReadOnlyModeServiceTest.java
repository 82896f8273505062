/*
 * Checks ReadOnlyModeService, where each named lock puts the server into read-only mode. Each lock
 * also carries the exception class to throw when a write is refused. Locks are listed in the order
 * they were added, and assertNotReadOnlyMode throws for the first lock still held. Removing that
 * lock therefore exposes the next lock's exception.
 */
package com.ibm.team.repository.service.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.MigrationInProgressException;
import com.ibm.team.repository.common.ServerRenameInProgressException;
import com.ibm.team.repository.common.TeamRepositoryException;

/** The read-only mode: held while any lock is, refused with the exception of the first lock. */
class ReadOnlyModeServiceTest {

    @Test
    void locksPutTheServerIntoReadOnlyModeUntilRemoved() throws Exception {
        ReadOnlyModeService service = new ReadOnlyModeService();
        service.addLock("rename", ServerRenameInProgressException.class);
        service.addLock("migration", MigrationInProgressException.class);

        assertTrue(service.isReadOnlyMode());
        assertArrayEquals(new String[] { "rename", "migration" }, service.getLocks());
        assertThrows(ServerRenameInProgressException.class, service::assertNotReadOnlyMode);

        // Removing "rename" leaves "migration" first, so its exception is thrown next. With both
        // locks gone, the assertion passes without throwing.
        service.removeLock("rename");
        assertThrows(MigrationInProgressException.class, service::assertNotReadOnlyMode);
        service.removeLock("migration");
        assertFalse(service.isReadOnlyMode());
        service.assertNotReadOnlyMode();
    }

    @Test
    void lockWithoutExceptionClassRefusesWithTheGeneralException() throws Exception {
        ReadOnlyModeService service = new ReadOnlyModeService();
        // With a null exception class, the refusal is a TeamRepositoryException whose message
        // names the lock.
        service.addLock("maintenance", null);

        TeamRepositoryException refused = assertThrows(TeamRepositoryException.class, service::assertNotReadOnlyMode);
        assertTrue(refused.getMessage().contains("maintenance"));
    }
}
