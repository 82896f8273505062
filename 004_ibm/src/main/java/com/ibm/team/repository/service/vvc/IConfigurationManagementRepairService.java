package com.ibm.team.repository.service.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A representation of a service that repairs versions with identical timestamps.
 */
public interface IConfigurationManagementRepairService {

	
    /**
     * Repairs versions of a concept that share the same timestamp in a configuration by adjusting
     * their timestamps so that they become unique.
     * 
     * @param isDryRun - if true, no actual data changes will be recorded.
     * @return the number of concepts that were repaired.
     */
    public int repairVersionsWithIdenticalTimestamps(boolean isDryRun) throws TeamRepositoryException;

}
