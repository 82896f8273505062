package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.emf.ecore.EClass;

/**
 * API for {@link DatabaseMaintenanceService}
 * 
 */
public interface IDatabaseMaintenanceService
{

    /**
     * Drops all of the internal tables.
     * 
     * @throws TeamRepositoryException
     */
    public CountDownLatch dropAllSchemas() throws TeamRepositoryException;

    /**
     * Class for representing the result of the method IDatabaseMaintenanceService.updateAllSchemas().
     */
    public static class UpdateResults {
		/**
		 * Stores the passed collections directly, without copying, so later changes to them are
		 * visible through these fields.
		 */
		public UpdateResults(Map<String, String> oldVersions,
				Map<String, String> newVersions,
				Set<ITable> tablesRequiringIndexes, List<ITable> newTables,
				Collection<TablesAndEClasses> newVersionTables) {
			this.oldVersions = oldVersions;
			this.newVersions = newVersions;
			this.tablesRequiringIndexes = tablesRequiringIndexes;
			this.newTables = newTables;
			this.newVersionTables = newVersionTables;
		}
		/**
		 * The fields are final references only; the maps, set, list and collection they hold can
		 * still be modified.
		 */
		public final Map<String, String> oldVersions;
		public final Map<String, String> newVersions;
		public final Set<ITable> tablesRequiringIndexes;
		public final List<ITable> newTables;
		public final Collection<TablesAndEClasses> newVersionTables;
    }


    /**
     * Update all of the internal db tables.
     * 
     * @return UpdateResults
     * @throws TeamRepositoryException
     */
    public abstract UpdateResults updateAllSchemas(boolean doFixUp, boolean dropMissingIndices)
        throws TeamRepositoryException;

    /**
     * Find all updates required for updating the db tables and return them in an {@link UpdateResults}
     * 
     * @return UpdateResults
     * @throws TeamRepositoryException
     */
    public abstract UpdateResults findAllUpdates() throws TeamRepositoryException;

    /**
     * Performs any post-add table actions.
     * 
     * @param oldContributions
     * @param newContributions
     * @return true if actions were performed.
     */
    public abstract boolean performPostAddTables(Map<String, String> oldContributions,
        Map<String, String> newContributions);

    /**
     * Create the indexes on the tables passed in based on the java annotations on the corresponding EClasses/EPackages
     * 
     * @param tables the set of the tables that require indexes
     * @throws TeamRepositoryException
     */
    public abstract void createIndexes(Set<ITable> tables) throws TeamRepositoryException;

    /**
     * Create the indexes on the tables passed in based on the java annotations on the corresponding EClasses/EPackages
     * 
     * @param tables the set of the tables that require indexes
     * @throws TeamRepositoryException
     */
    public abstract void createNewIndexes(Set<ITable> tables) throws TeamRepositoryException;


    /**
     * Create the indexes on all of the tables (internal and contributed).
     * 
     * @throws TeamRepositoryException
     */
    public abstract void createAllIndices() throws TeamRepositoryException;

    /**
     * Create the indexes on all of the tables (internal and contributed) except for ones in the schema list.
     * 
     * @throws TeamRepositoryException
     */
    public abstract void createAllIndicesExcept(ISchema[] schemasToSkip)
        throws TeamRepositoryException;

    /**
     * Rebuilds indices on all tables, internal and contributed.
     */
    public abstract void rebuildAllIndices() throws TeamRepositoryException;

    /**
     * Rebuilds indices on all tables except those in the schemas passed in.
     */
    public abstract void rebuildAllIndicesExcept(ISchema[] schemas) throws TeamRepositoryException;

    /**
     * Drops the schema with the passed name. This method does not modify any metadata that indicates the existence or
     * absence of the schema.
     * 
     * @param schemaName
     * @throws TeamRepositoryException
     */
    public abstract void dropSchema(String schemaName) throws TeamRepositoryException;

    /**
     * Drops the schema with the passed namespace URI. This method does not modify any metadata that indicates the
     * existence or absence of the schema.
     * 
     * @param packageNsUri the namespace URI for the EPackage for which to drop the schema.
     * @throws TeamRepositoryException
     */
    public abstract void dropContributedSchema(String packageNsUri) throws TeamRepositoryException;

    /**
     * Creates the tables for the passed schema. This method does not modify any metadata that indicates the existence
     * or absence of the schema.
     * 
     * @param schema
     * @throws TeamRepositoryException
     */
    public abstract void createSchema(ISchema schema) throws TeamRepositoryException;

    /**
     * This method creates all of the necessary indices for the schema's EClasses.
     * 
     * @param schema
     * @throws TeamRepositoryException
     */
    public abstract void createIndicesForSchema(ISchema schema) throws TeamRepositoryException;

    /**
     * Store statistical information within the system catalog tables.
     * 
     * @param indicesExist should be true if indices have been created or false
     */
    public void updateStats(boolean indicesExist) throws TeamRepositoryException;

    /**
     * Add an index to the database.
     * 
     * @param index
     * @throws TeamRepositoryException
     */
    public void addIndex(IIndex index) throws TeamRepositoryException;

    /**
     * Corrects stored metadata for contributed schemas, as opposed to the drop and create methods
     * above, which leave metadata unchanged.
     */
    void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException;

    /**
     * Find all new tables in the update results.
     * 
     * @param updateResults
     * @return the list of all schemas of the tables that are new
     * @throws TeamRepositoryException
     */
    public List<String> findNewTablesInUpdateResults(UpdateResults updateResults)
        throws TeamRepositoryException;

    /**
     * return all of the mapping elements that need to be updated from the given results.
     */
    public Collection<IManagedItem> createAndPopulateVersionTables(UpdateResults updateResults)
        throws TeamRepositoryException;

    /**
     * Pairs a table map with the EClasses stored in it; isSimple is fixed at construction.
     */
    public static class TablesAndEClasses
    {
        public final ItemTableMap classMap;
        public final List<EClass> eClasses;
        public final boolean isSimple;

        public TablesAndEClasses(ItemTableMap classMap, boolean isSimple)
        {
            this.classMap = classMap;
            // Starts empty and mutable; callers add EClasses after construction.
            this.eClasses = new LinkedList<EClass>();
            this.isSimple = isSimple;
        }
    }

    /**
     * @return a list of strings that summarize what would be updated
     */
    public List<String> getConfirmationMessages() throws TeamRepositoryException;

}
