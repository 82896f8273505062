package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.migration.IMigrationProgressService;
import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

@Secure
public class MigrationStateChangeListenerTests extends AbstractRemoteServiceTestCase
{
    public MigrationStateChangeListenerTests() {}

    public MigrationStateChangeListenerTests(String name)
    {
        super(name);
    }

    /**
     * Recorded states are cleared before recording is switched on, so each test starts from an
     * empty map and a state recorded by an earlier test can never satisfy an assertion here.
     */
    protected void setUp() throws Exception
    {
        super.setUp();
        IRecordingMigrationStatusChangeService recordingMigrationStateChangeService = getRecordingMigrationStateChangeService();
        recordingMigrationStateChangeService.resetData();
        recordingMigrationStateChangeService.setRecording(true);
    }

    /**
     * Recording is switched off after the data is cleared, so listener callbacks arriving after
     * the test do not refill the map for the next test.
     */
    protected void tearDown() throws Exception
    {
        super.tearDown();
        IRecordingMigrationStatusChangeService recordingMigrationStateChangeService = getRecordingMigrationStateChangeService();
        recordingMigrationStateChangeService.resetData();
        recordingMigrationStateChangeService.setRecording(false);
    }

    /*
     * Tests that listeners are notified when the migration status is updated
     */
    public void testUpdateMigrationStatus() throws Exception
    {
        // The assertions read the recording service straight after each call, so they rely on the
        // listeners being notified before the progress service call returns.
        IMigrationProgressService migrationProgressService = getMigrationProgressService();
        // Two unique identifiers keep the second application's states apart from the first's, and
        // from any state left behind by another run.
        String applicationId = uniqueName("testMigrationStatusChange");
        String applicationId2 = uniqueName("testMigrationStatusChange");
        IRecordingMigrationStatusChangeService recordingMigrationStateChangeService = getRecordingMigrationStateChangeService();
        // Starting tracking is expected to notify the listeners with the pending state, so the
        // recorded state is non-null right after this call.
        migrationProgressService.startTrackingOnlineMigrationStatus(applicationId, null);
        // get migration state
        MigrationState migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be pending
        assertTrue("Migration State", migrationState.equals(MigrationState.ONLINE_MIGRATION_PENDING_LITERAL));
        migrationProgressService.updateMigrationStatus(applicationId, MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL);
        // get migration state
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'ONLINE_MIGRATION_IN_PROGRESS'
        assertTrue("Migration State", migrationState.equals(MigrationState.ONLINE_MIGRATION_IN_PROGRESS_LITERAL));
        migrationProgressService.updateMigrationStatus(applicationId, MigrationState.FINALIZATION_IN_PROGRESS_LITERAL);
        // get migration state
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'FINALIZATION_IN_PROGRESS'
        assertTrue("Migration State", migrationState.equals(MigrationState.FINALIZATION_IN_PROGRESS_LITERAL));
        migrationProgressService.updateMigrationStatus(applicationId, MigrationState.VERIFICATION_IN_PROGRESS_LITERAL);
        // get migration state
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'VERIFICATION_IN_PROGRESS'
        assertTrue("Migration State", migrationState.equals(MigrationState.VERIFICATION_IN_PROGRESS_LITERAL));
        // Reporting completion must notify the listeners with the successful state, just like an
        // explicit status update.
        migrationProgressService.reportMigrationCompleted(applicationId);
        // get migration state
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'COMPLETED_SUCCESSFULLY'
        assertTrue("Migration State", migrationState.equals(MigrationState.COMPLETED_SUCCESSFULLY_LITERAL));
       
        // Tracking a second application must change only that application's entry; the first
        // application's completed state is checked again below.
        migrationProgressService.startTrackingOnlineMigrationStatus(applicationId2, null);
        // get migration state
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId2);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be pending
        assertTrue("Migration State", migrationState.equals(MigrationState.ONLINE_MIGRATION_PENDING_LITERAL));
        // get migration state for the other application, migration state must not change
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'COMPLETED_SUCCESSFULLY'
        assertTrue("Migration State", migrationState.equals(MigrationState.COMPLETED_SUCCESSFULLY_LITERAL));
        // A failure report must be recorded as the failed state; the error text itself is not
        // recorded.
        migrationProgressService.reportMigrationFailedWithErrors(applicationId2,"test error");
        migrationState = recordingMigrationStateChangeService.getMigrationState(applicationId2);
        // the migration state must not be null
        assertNotNull(migrationState);
        // the migration state must be 'FAILED'
        assertTrue("Migration State", migrationState.equals(MigrationState.FAILED_LITERAL));
    }

    private IMigrationProgressService getMigrationProgressService()
    {
        return getService(IMigrationProgressService.class);
    }

    private IRecordingMigrationStatusChangeService getRecordingMigrationStateChangeService()
    {
        return getService(IRecordingMigrationStatusChangeService.class);
    }

}
