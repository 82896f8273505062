package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * Stores and looks up the mapping between logical model names and the physical database names of
 * schemas, tables, views, indices and keys. It also tracks whether schema creation is still in
 * progress.
 */
public interface IPersistentMappingService {
    /**
     * The name of the RepoProperty field that is used to signal the service
     * that the Create Schema operation has started or completed.
     */
    public static final String REPO_PROPERTIES_CREATE_SCHEMA_OPERATION = "Create Schema in Progress"; //$NON-NLS-1$

    /**
     * Returns the schema model held by this service.
     */
    public abstract Schema getSchema();

    /**
     * Gives the generation context for a package. Name lookups made through it are scoped to the
     * schema of that package.
     */
    public abstract GenerationContext getGenerationContext(String packageUri, String logicalName);

    public abstract IDbProvider getDbProvider();

    public abstract void savePackageSchema(Connection conn, String packageUri, Schema schema)
            throws TeamRepositoryException;

    /**
     * GenerationContext caches the result for its lifetime, so a later change made here does not
     * reach a context that already exists.
     */
    public abstract String getSchemaNameForPackage(String packageUri, String logicalSchemaName)
            throws TeamRepositoryException;

    /**
     * Records the physical name of the table for the given schema, using the caller's connection.
     */
    public abstract void saveTableName(Connection conn, String schemaName, Table table)
            throws TeamRepositoryException;

    public abstract void saveViewName(Connection conn, String schemaName, View view)
            throws TeamRepositoryException;

    public abstract String getPackageUriForSchema(Connection conn, String schemaName)
            throws TeamRepositoryException;

    /**
     * Removes the stored table name entry for the given schema, using the caller's connection.
     */
    public abstract void deleteTableName(Connection conn, String schemaName, String tableName)
            throws TeamRepositoryException;

    /**
     * Returns a map from logical to physical table names for the given schema
     * 
     * @param schemaDbName
     * @return Map<String, String>
     * @throws TeamRepositoryException
     */
    public abstract Map<String, String> getTablesMapForSchema(String schemaDbName) throws TeamRepositoryException;

    /**
     * Gets the persistent index physical names for the given schema
     * @param schemaDbName the schemas physical name
     * @param indexMap fill in the map
     * @param keyMap fill in this map
     * @throws TeamRepositoryException
     */
    public abstract void getIndexAndKeyMapForSchema(String schemaDbName,
            Map<String, Map<IndexDescriptor, String>> indexMap, Map<String, String> keyMap)
            throws TeamRepositoryException;

    /**
     * Tells whether the table used by the Persistent Mapping Service exists in the database
     * @return true if the Persistent Mapping Service is ready to persist mapping data
     * @throws TeamRepositoryException
     */
    public abstract boolean doesPackageMapExist() throws TeamRepositoryException;

    /**
     * Retrieves the list of contributed packages that are installed as persisted in the mapping table.
     * @return The List of contributed packages. This list may be different than the actual metamodels installed
     * if the database is out of sync with the mapping table.
     * @throws TeamRepositoryException
     */
    public abstract List<String> getInstalledPackages() throws TeamRepositoryException;

    /**
     * Fixes the database meta data to match what is expected from the mapping table.
     * This is needed when an old schema is restored into the current database that has different
     * user defined table names for schemas of the same package version.
     * Should only be called (automatically by the platform) if the Create Schema operation was not completed
     * (even if restored).
     * @throws TeamRepositoryException
     */
    public abstract void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException;

    /**
     * Identifies whether database create schema operation was commenced by has been completed or not.
     * @return true if the operation has commenced but has not been completed.
     * @throws TeamRepositoryException
     */
    public abstract boolean isDatabasePartiallyCreated() throws TeamRepositoryException;

    /**
     * Sets or clears the 'database operation in progress' flag in the RepoProperties table.
     * @param conn
     * @param dbProvider
     * @param operation - The type of operation that is taking place.
     *                    Example: {@value #REPO_PROPERTIES_CREATE_SCHEMA_OPERATION}.
     * @param flag - If true, signals that the operation is in progress. If false, it signals that
     *               the operation is complete (or has not started).
     * @throws TeamRepositoryException
     */
    public abstract String setDatabaseOperationInProgress(Connection conn, IDbProvider dbProvider, String operation, boolean flag)
            throws TeamRepositoryException;

}
