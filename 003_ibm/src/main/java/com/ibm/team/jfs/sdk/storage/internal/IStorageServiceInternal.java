/*
 * Declares the internal-only operations of the storage service, extending the public
 * IStorageService contract. They cover an import-mode flag, bulk changes to storage areas and
 * chunk consumer keys under a progress monitor, and a migration lifecycle with online, offline,
 * revert and estimate steps. The interface also exposes the configuration properties service and
 * records a resource with explicit create and modify dates and contributors.
 */
package com.ibm.team.jfs.sdk.storage.internal;

import com.ibm.team.jfs.app.config.IConfigurationPropertiesService;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Date;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface for the internal storage service.
 * 
 */
public interface IStorageServiceInternal extends IStorageService {

    public boolean isImportModeEnabled();

    public int moveStorageAreasToInternal(String consumerId, Map<String,String> data, IProgressMonitor monitor);

    /**
     * Update the consumer key for the supplied chunks.
     * 
     * @param chunkIds the chunks to update
     * @param newConsumerKey the new consumer key
     * @param monitor the progress monitor
     */
    public void updateConsumerKey(String[] chunkIds, String newConsumerKey, IProgressMonitor monitor);

    /**
     * The only shown user of this callback is the monitor parameter of onlineMigration, where
     * callers report a cancel request through isCanceled.
     */
    public static interface ICancelMonitor {
        boolean isCanceled();
    }

    /**
     * Only this migration step takes batch limits and a cancel monitor; offlineMigration and the
     * revert take no arguments.
     */
    public void onlineMigration(int batchSize, int maxBatch, ICancelMonitor monitor) throws TeamRepositoryException;
    
    public void offlineMigration() throws TeamRepositoryException;
    
    public void onlineMigrationRevert() throws TeamRepositoryException;
    
    public int migrationEstimate() throws TeamRepositoryException;
    
    public void resetDefaultComponentIds();
    
    /**
     * It needs no modifier, because interface methods are implicitly public and abstract like the
     * rest.
     */
    IConfigurationPropertiesService getConfigurationPropertiesService();
    
    public void saveResourceInHistory(IResource resource, Date createDate, IContributorHandle createContributor, Date modifiedDate, IContributorHandle modifiedContributor) throws JfsException;
}
