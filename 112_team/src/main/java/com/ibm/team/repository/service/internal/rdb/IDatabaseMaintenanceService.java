/*
 * Declares the maintenance operations on the repository database's schemas and indexes. These
 * cover dropping, creating and updating schemas, creating, adding and rebuilding indexes, and
 * collecting statistics. updateAllSchemas reports its outcome through UpdateResults. The set of
 * tables requiring indexes in that result has the same type that createIndexes accepts.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public interface IDatabaseMaintenanceService {
	
    /**
     * Plain holder for the result of a schema update; the constructor stores the given maps and
     * set as they are, and the fields stay public and mutable.
     */
    public static class UpdateResults {
        public UpdateResults(Map<String, String> oldVersions, Map<String, String> newVersions,
		Set<ITable> tablesRequiringIndexes) {
            this.oldVersions = oldVersions;
            this.newVersions = newVersions;
            this.tablesRequiringIndexes = tablesRequiringIndexes;
            
        }
        
        
            /**
             * Versions before the update, String to String, exactly as passed to the constructor.
             */
            public Map<String, String> oldVersions;
            public Map<String, String> newVersions;
            public Set<ITable> tablesRequiringIndexes;
    
    }

        /**
         * Returns a CountDownLatch, which a caller can await.
         */
        CountDownLatch dropAllSchemas() throws TeamRepositoryException;
        UpdateResults updateAllSchemas(boolean attemptDrop) throws TeamRepositoryException;
        boolean performPostAddTables(final Map<String, String> dbsProps);
        void createIndexes(Set<ITable> tablesToCreate) throws TeamRepositoryException;
	void createAllIndices() throws TeamRepositoryException;
        void createAllIndicesExcept(ISchema[] excluded) throws TeamRepositoryException;
        void rebuildAllIndices() throws TeamRepositoryException;
        void rebuildAllIndicesExcept(ISchema[] excluded) throws TeamRepositoryException;
        public void dropSchema(String schemaName) throws TeamRepositoryException;
        void dropContributedSchema(String schemaName) throws TeamRepositoryException;
        void createSchema(ISchema schema) throws TeamRepositoryException;
        void createIndicesForSchema(ISchema schema) throws TeamRepositoryException;
        void updateStats(boolean runInBackground) throws TeamRepositoryException;
		void addIndex(IIndex index) throws TeamRepositoryException;
		void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException;

}
