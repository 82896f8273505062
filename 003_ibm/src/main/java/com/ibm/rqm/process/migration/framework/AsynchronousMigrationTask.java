/*
 * Defines the auto-scheduled asynchronous migration task: it reports its task id and reads its
 * batch size and delay from the long config properties named after that id. A
 * TeamRepositoryException thrown during a run keeps the task scheduled, while any other throwable
 * is left to the base class to decide.
 */
package com.ibm.rqm.process.migration.framework;

import com.ibm.rqm.common.MigratorSettings;
import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.List;
import java.util.Map;

public class AsynchronousMigrationTask extends AbstractAutoScheduledTask {

    /**
     * Group and facet labels are public constants for use outside this class.
     */
    public static final String RQM_MIGRATION_GROUP = "RQM Asynchronous Migration";
    
    public static final String RQM_MIGRATION_REMAINING_FACET = "Items remaining";

    private long lastExecutionStartTime = 0;

    public static final int fixedThreads = 5;    // number of threaded migrator
    private static final String TASK_ID = "AsynchronousMigrationTask";     
        
    @Override
    public String getTaskId() {        
        return TASK_ID;
    }   
    
    public int getBatchSize() {
    	// The property comes back as a Long; intValue keeps only its low 32 bits, so a value above
    	// Integer.MAX_VALUE would not survive the conversion.
    	Long batchSize = getLongConfigProperty("AsynchronousMigrationTask.batchSize");
        return batchSize.intValue();
	}
    
    public long getIntervalTimeSeconds() {
    	// Named fixedDelay, this value is returned as a count of seconds.
    	return getLongConfigProperty("AsynchronousMigrationTask.fixedDelay");
    }
    
    
    @Override
    protected boolean shouldRescheduleOnThrowable(Throwable t) {    	
    	// Always reschedule after a TeamRepositoryException.
    	if (t instanceof TeamRepositoryException) {    		
    		return true;    	
    	}
    	// Every throwable other than a TeamRepositoryException, including its subclasses'
    	// siblings, gets the default rescheduling rule.
    	return super.shouldRescheduleOnThrowable(t);
    }

    @Override
	protected void runTask() throws TeamRepositoryException
    {
    }

    private MigratorSettings getMigratorSettings(String migratorId) throws TeamRepositoryException {
        Map<String, MigratorSettings> migratorSettingsMap = 
            MigratorSettings.getMigratorSettings(getService(IPersistedPropertiesRestService.class));
        return (MigratorSettings) migratorSettingsMap.get(migratorId);
    }

    private List<IArtifactMigrator> getArtifactMigrators() throws TeamRepositoryException {
        return AsynchronousMigratorRegistryReader.getInstance().getArtifactMigrators();
    }

}
