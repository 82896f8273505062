package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class to create and install the tables and indices for a repository
 * database.
 */
public class PluggableJdbcDbBuilder extends JdbcDBBuilder {
    /**
     * Message templates are resolved once, when the class loads.
     */
    static final String FAILED_CLEANUP_MSG = Messages.getServerString("PluggableJdbcDbBuilder.failedSchemaCleanup"); //$NON-NLS-1$
    static final String NO_STMT_MSG = Messages.getServerString("PluggableJdbcDbBuilder.noStmtsInSchema"); //$NON-NLS-1$

    private ISchema schema;
    private String[] createStatements;
    private IDbProvider provider;

    /**
     * @param aDB the database handle through which to access the database
     * @param schema the database schema (tables)
     * @param provider the database provider 
     */
    public PluggableJdbcDbBuilder(JdbcDB aDB, ISchema schema, IDbProvider provider) {
        super(aDB);
        this.schema = schema;
        this.provider = provider;
    }
    
    /**
     * Get the name of the schema currently being built
     */
    @Override
    public String schema() {
        return schema.getName();
    }
    
    /**
     * Reports the list of tables in the schema that have not yet been created.
     */
    private List<ITable> getTablesToBuild() throws TeamRepositoryException { 
        // The check uses the builder's connection, so it reflects what that connection can see at
        // the time of the call.
        List<ITable> tablesToBuild = new ArrayList<ITable>(schema.getTables().size());
        for (ITable table : schema.getTables()) {
            if (!provider.doesTableExist(table, db().connection()))
                tablesToBuild.add(table);
        }
        return tablesToBuild;
    }
    
    /**
     * drop the specified table
     */
    private void dropTable(ITable table) throws TeamRepositoryException {
        String realSchemaName= table.getSchema().getName();
        // In single-schema mode every table lives in the configured shared schema, so that name
        // replaces the table's own schema name.
        if (provider.useSingleSchema()) {
            realSchemaName= provider.getSingleSchemaName();
        }
        provider.dropTable(realSchemaName, table.getName(), db().connection());
    }
    
    /*
     * Reports the name of the schema to be built
     * Returns null if the server is configured for a single schema for all tables in the database
     */
    private String getSchemaToBuild() {
        if (provider.useSingleSchema()) {
            return null;
        }
        return schema.getName();
    }
    
    @Override
    public void buildArtifactsFromCreateStatements() throws TeamRepositoryException, SQLException {
        // create the tables;  if the build fails, drop any tables that were snagged by this action
        boolean success = false;
        // Both values are captured before the build runs, so the cleanup below only touches tables
        // that were absent at the start and leaves tables that already existed in place.
        String schemaToBuild = getSchemaToBuild();
        List<ITable> tablesToBuild = getTablesToBuild();
        try {
            super.buildArtifactsFromCreateStatements();
            success = true;
        } finally {
            // Cleanup errors are logged rather than thrown, so the exception from the failed build
            // is the one that reaches the caller.
            if (!success) {
                try {
                    for (ITable table : tablesToBuild) {
                        if (provider.doesTableExist(table, db().connection()))
                            dropTable(table);
                    }
                    // drop the schema only if the server is expected to create a schema named after the service
                    // in which the tables are built
                    if (schemaToBuild != null)
                        provider.dropSchema(schemaToBuild, db().connection(), false);
                } catch (Throwable t) {
                    logger.error(NLS.bind(FAILED_CLEANUP_MSG, schemaToBuild), t);
                }
            }
        }
    }

    @Override
    public String[] createTableStatements() throws TeamRepositoryException {
        // The statements are cached once a non-empty array has been built; an empty result is not
        // cached, so the provider is asked again on the next call.
        if (createStatements != null) {
            return createStatements;
        }
        
        String[] genStmts = provider.getCreateStatements(schema);
        if (genStmts == null) {
            genStmts = new String[0];
        }
        List allStmts = new ArrayList(genStmts.length);
        
        addNonEmpty(allStmts, genStmts);
        
        // When the provider returns null or only blank statements, a warning is logged and an
        // empty array is returned rather than an error raised.
        if (allStmts.isEmpty()) {
            logger.warn(NLS.bind(NO_STMT_MSG, schema()));
            return new String[0];
        }
        
        createStatements = (String[])allStmts.toArray(new String[allStmts.size()]);
        return createStatements;
    }

    @Override
    public List<IIndexStatement> createIndicesStatements() {
        return provider.getCreateIndexStatements(schema);
    }
    
    @Override
    public List<IIndexStatement> createIndicesStatements(ITable table) {
        return provider.getCreateIndexStatements(table);
    }

    @Override
    public List<IIndexStatement> dropIndicesStatements() {
        return provider.getDropIndexStatements(schema);
    }

    @Override
    public IIndexStatement dropIndexStatement(IIndex anIndex) {
        return provider.getDropIndexStatement(anIndex);
    }

    @Override
    protected void clearIndexMetadataCache(IIndex anIndex) {
        provider.clearIndexMetadataCache(anIndex);
    }
    
    @Override
    protected String dropConstraintsIfNecessary(IIndex index) throws SQLException {
        return provider.dropConstraintsBeforeDroppingIndexIfNecessary(db().connection(), index);
    }

    /*
     * Add all non-empty, non-null strings in stmtsToAdd to allStmts.
     */
    private void addNonEmpty(List allStmts, String[] stmtsToAdd) {
        // Null entries are skipped and the rest are trimmed, so entries that are blank or
        // whitespace-only never reach the list.
        for (int i=0; i<stmtsToAdd.length; i++) {
            String stmt = stmtsToAdd[i];
            if (stmt != null) {
                stmt = stmt.trim();
                if (stmt.length() != 0) {
                    allStmts.add(stmt);
                }
            }
        }
    }

    @Override
    protected String getQualifiedIndexName(IIndex index) {
        return provider.getQualifiedName(index);
    }
    
@Override
protected boolean doesIndexExist(IIndex index) throws TeamRepositoryException {
    try {
    	// On Derby, a lookup failure caused by an SQLException is reported as a missing index; on
    	// every other provider, or for any other cause, the exception is rethrown.
    	return provider.doesIndexExist(index, db().connection());
    } catch (TeamRepositoryException e) {
    	/* On Derby, an SQLException raised while looking up the index
    	 * is treated as the index being absent.
    	 */
    	if (isDerby(provider) && isExceptionForWorkaround(e))
    		return false;
    	throw e;
    }
}

	private boolean isDerby(IDbProvider dbProvider) {
		return "DERBY".equalsIgnoreCase(dbProvider.getName()); //$NON-NLS-1$
	}
	
	private boolean isExceptionForWorkaround(TeamRepositoryException e) {
		Throwable cause = e.getCause();
		return cause instanceof SQLException;
	}

    @Override
    protected String[] createTableStatements(ITable table) throws TeamRepositoryException {
        return provider.getCreateTableStatements(table);
    }
    
    /**
     * Build indices and collect statistics for the schema.
     */
    @Override
    public void createIndices(boolean avoidDuplicates) throws SQLException, TeamRepositoryException {
        // Statistics are collected only after all indices exist, so they take the new indices into
        // account.
        super.createIndices(avoidDuplicates);
        provider.collectStatistics(schema, db().connection());
    }
    
    @Override
    protected boolean dbRequiresCommitToClearPendingDrop() {
        return provider.requiresCommitToClearPendingDrop();
    }
}
