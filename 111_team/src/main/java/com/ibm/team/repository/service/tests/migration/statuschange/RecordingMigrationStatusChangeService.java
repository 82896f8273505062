package com.ibm.team.repository.service.tests.migration.statuschange;

import com.ibm.team.repository.migration.internal.applicationmigration.MigrationState;
import com.ibm.team.repository.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that keeps track of migration state changes performed during the last test run.
 */
public class RecordingMigrationStatusChangeService extends AbstractService implements IRecordingMigrationStatusChangeService {
    /*
     * 
     * <code>true</code> if migration status change events need to be recorded, <code>false</code> otherwise 
     */
    private boolean isRecording = false;
    /*
     * Map that keeps track of migration states for various applications. Applications are identified by unique identifiers. 
     */
    private Map<String, MigrationState> applicationMigrationState;

    /**
     * The map exists only between activate and deactivate; calls outside that window would
     * dereference null.
     */
    @Override
    protected void activate()
    {
        super.activate();
        applicationMigrationState = new HashMap<String, MigrationState>(3);
    }

    @Override
    protected void deactivate()
    {
        super.deactivate();
        // Recording is switched off on deactivation, so a later activation starts without
        // recording until a test enables it.
        isRecording = false;
        applicationMigrationState.clear();
        applicationMigrationState = null;
    }

    public boolean isRecording() {
        return isRecording;
    }
    
    public void setRecording(boolean shouldRecord) {
        this.isRecording = shouldRecord;
    }
    
    public void resetData() {
        // Clears the map without taking its lock, while reads and writes do take it.
        applicationMigrationState.clear();
    }
    
    /**
     * Changes that arrive while recording is off are dropped, and only the latest state per
     * application is kept.
     */
    public void migrationStateChanged(String applicationId, MigrationState migrationState) {
        if (isRecording()) {
            synchronized(applicationMigrationState) {
                applicationMigrationState.put(applicationId, migrationState);
            }
        }
    }
    
    public MigrationState getMigrationState(String applicationId) {
        synchronized(applicationMigrationState) {
            return applicationMigrationState.get(applicationId);
        }
    }
}
