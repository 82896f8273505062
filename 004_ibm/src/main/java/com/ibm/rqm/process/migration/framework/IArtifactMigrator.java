package com.ibm.rqm.process.migration.framework;

import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

import java.util.List;

/**
 * The interface that defines the methods to be implemented by the artifact migration classes
 */
public interface IArtifactMigrator {

    /**
     * The enumeration that specifies the possible migration states
     */
    enum MigrationState {
        /**
         * UNKNOWN is the state before any initialization has been requested.
         */
        UNKNOWN,
        INITIALIZATION_REQUESTED,
        INITIALIZATION_STARTED,
        IN_PROGRESS,
        /**
         * The migrator is held until the migrator named by getMigratorDependencyId has run.
         */
        WAITING_DEPENDENCY,
        COMPLETE,
        INCONCLUSIVE;
    }

    /**
     * Updates all the "primary" fields of the specified artifact
     *
     * @param artifact
     * @throws TeamRepositoryException
     */
    void updateFields(IItem artifact) throws TeamRepositoryException;

    /**
     * Updates all the fields that are related to the current (or the latest version of) migrator's data structure and
     * that may reference a subset of the modified artifacts fed to this method.
     *
     * @param artifact
     * @param modifiedHandles
     * @throws TeamRepositoryException
     */
    IItem updateFields(IItem artifact, List<IItemHandle> modifiedHandles) throws TeamRepositoryException;

    /**
     * Saves the updates on the specified artifact version into the repository
     *
     * @param artifactVersion
     * @throws TeamRepositoryException
     */
    IItem saveArtifact(IItem artifactVersion) throws TeamRepositoryException;

    /**
     * Generates the alternate item handle for the specified versionless item reference UUID
     *
     * @param versionlessItemReference
     */
    IItemHandle createAlternateArtifactHandle(UUID versionlessItemReference);

    /**
     * Generates the versioned item handle for the specified versionless item reference UUID
     *
     * @param versionlessItemReference
     */
    IItemHandle createArtifactHandle(UUID versionlessItemReference);

    /**
     * Adds the queries to be executed on initialization of this object to the specified list
     *
     * @param initializationQueries
     */
    void collectInitializationQueries(List<MigrationInitializationQuery> initializationQueries);

    /**
     * Initialize this object
     *
     * @throws TeamRepositoryException
     * @return true if the initialization is complete, or false otherwise
     */
    boolean initialize() throws TeamRepositoryException;

    /**
     * Run this migrator
     *
     * @param batchSize
     * @throws TeamRepositoryException
     */
    void run(int batchSize) throws TeamRepositoryException;

    /**
     * Sets the unique ID of this migrator
     *
     * @param id
     */
    void setId(String id);

    /**
     * Returns the unique ID of this migrator
     */
    String getId();

    /**
     * Sets the name (English name) of this migrator
     *
     * @param name
     */
    void setName(String name);

    /**
     * Returns the name (English name) of this migrator
     */
    String getName();

    /**
     * Sets the description (English description) of this migrator
     *
     * @param description
     */
    void setDescription(String description);

    /**
     * Returns the description (English description) of this migrator
     */
    String getDescription();

    /**
     * Sets the configuration awareness status of the items that are being migrated by this migrator.
     *
     * @param configAware
     *            if true, all the items that are processed by this migrator will be treated as config-aware items,
     *            otherwise they will be treated as non-config-aware items.
     */
    void setConfigAware(boolean configAware);

    /**
     * Returns true if this migrator is configured to process config-aware items, otherwise it returns false.
     */
    boolean isMigratingConfigAwareItems();

    /**
     * Sets the ID of the migrator that should be run before this migrator is run
     *
     * @param id
     */
    void setMigratorDependencyId(String id);

    /**
     * Returns the ID of the migrator that should be run before this migrator
     */
    String getMigratorDependencyId();

    /**
     * Builds one information artifact list for the given handles, which callers pass already
     * de-duplicated.
     */
    List<IInformationArtifact> createInformationArtifacts(List<IItemHandle> uniqueArtifacts);
}
