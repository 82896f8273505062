package com.ibm.rqm.process.migration.framework;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * Provides the migrator implementation with hooks into the migration framework.
 */
public interface IArtifactMigrator {
	
	/**
	 * Progress of one migrator, from initialization request to completion or INCONCLUSIVE.
	 */
	public enum MigrationState {
		/**
		 * Is in a unknown state.
		 */
		UNKNOWN,
		/**
		 * Initialization has been requested. 
		 */
		INITIALIZATION_REQUESTED,
		/**
		 * Initialization has been started.
		 */
		INITIALIZATION_STARTED,
		/**
		 * Migration is in progress.
		 */
		IN_PROGRESS,
		/**
		 * Waiting for the dependent migrator.
		 */
		WAITING_DEPENDENCY,
		/**
		 * Migration is complete.
		 */
		COMPLETE,
		/**
		 * Migration did not complete.
		 */
		INCONCLUSIVE
	}

    /**
     * Update the save field and possible other fields on the artifact to be migrated
     * 
     * @param item 
     */
    void updateFields(IItem item) throws TeamRepositoryException;
    
    /**
     * Some migrators might need to process a batch of artifacts all at once.
     * @param itemsToMigrate
     * @throws TeamRepositoryException
     */
    public void updateFields(IItem item, List<IItemHandle> itemsToMigrate) throws TeamRepositoryException;

    /**
     * Save the migrated item.
     * @param item
     * @return the saved item
     */
    IItem saveArtifact(IItem item) throws TeamRepositoryException;

    /**
     * Migrating Artifact specific function
     * @param artifactId
     * @return a handle for the artifact
     */
    IItemHandle createArtifactHandle(UUID artifactId);
    
    /**
     * Add the initialization queries to the provided list
     * 
     * @param initializationQueries - list of queries to add to
     */
    void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries);
    
    /**
     * Prepare the migrator for running.
     * @throws TeamRepositoryException
     */
    boolean initialize() throws TeamRepositoryException;
    
    /**
     * Run one migration pass with the given batch size.
     */
    @SuppressWarnings("unused")
	void run(int batchSize) throws TeamRepositoryException;
    
    /** Id of this migrator */
    void setId(String id);
    String getId();

    /** Name of this migrator (for use in introspection) */
    void setName(String name);
    String getName();

    /** Optional description (for use in introspection) */
    void setDescription(String description);
    String getDescription();
    
    /** flag to run through configuration aware items */
    void setConfigAware(boolean configAware);
    /**
     * When true the migrator walks configuration aware items instead of plain items.
     */
    boolean isMigratingConfigAwareItems();
    
    /** Id of the migrator this migrator depends on */
    void setMigratorDependencyId(String migratorDependencyId);
    /**
     * Migration waits in WAITING_DEPENDENCY until the migrator with this id is done.
     */
    String getMigratorDependencyId();
       
 }
