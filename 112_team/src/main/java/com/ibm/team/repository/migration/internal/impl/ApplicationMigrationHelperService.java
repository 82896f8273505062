/*
 * Keeps the id and name of the application being migrated as shared service state. Both setters
 * reject null, and each read or write locks on the instance, so a value set by one thread is
 * visible to readers in another. Until a setter has run, its getter returns null.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.migration.IApplicationMigrationHelperService;
import com.ibm.team.repository.service.AbstractService;

public class ApplicationMigrationHelperService extends AbstractService implements IApplicationMigrationHelperService {
    private String applicationId;
    private String applicationName;

    public ApplicationMigrationHelperService() {
    }
  
    public String getIdOfApplicationMigrated() {
        synchronized(this) {
            return applicationId;
        }
    }
   
    /**
     * The null check runs before the lock is taken, so a rejected call leaves the stored id
     * unchanged.
     */
    public void setIdOfApplicationMigrated(String applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("Application Id must not be null");
        }
        synchronized(this) {
            this.applicationId = applicationId;
        }
    }
    
    public void setNameOfApplicationMigrated(String applicationName) {
        if (applicationName == null) {
            throw new IllegalArgumentException("Application name must not be null");
        }
        synchronized(this) {
            this.applicationName = applicationName;
        }
    }

    public String getNameOfApplicationMigrated() {
        synchronized(this) {
            return applicationName;
        }
    }   
}
