/*
 * Builds one schema's database artefacts through a pluggable IDbProvider, giving JdbcDBBuilder the
 * provider's table and index statements and existence checks. When the provider uses a single
 * shared schema, tables go into that schema and no schema of this builder's own is created or
 * dropped. buildArtifactsFromCreateStatements records which tables are missing before running the
 * base build. If the build fails, it drops those tables and the schema again. Create statements
 * are generated once and cached when non-empty. Creating indices is followed by the provider
 * collecting statistics for the schema.
 */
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

public class PluggableJdbcDbBuilder extends JdbcDBBuilder {

	/**
	 * Bound with the schema name, which is null in single-schema mode.
	 */
	static final String FAILED_CLEANUP_MSG = Messages.getServerString("PluggableJdbcDbBuilder.failedSchemaCleanup");
	static final String NO_STMT_MSG = Messages.getServerString("PluggableJdbcDbBuilder.noStmtsInSchema");

	private ISchema schema;
	private String[] createStatements;
	private IDbProvider provider;
	
	
	public PluggableJdbcDbBuilder(JdbcDB aDB, ISchema schema, IDbProvider provider) {
		super(aDB);
		this.schema = schema;
		this.provider = provider;
	}


	@Override
	public String schema() {
		return schema.getName();
	}
        
        /*
         * Note: this function must be called before "build"; otherwise it may miss tables already
         * in the process of being added.
         */
        private List<ITable> getTablesToBuild() throws TeamRepositoryException {
                // Asks the provider per table on the builder's current connection; tables that
                // already exist are left out, so a failed build never drops them.
                final List<ITable> tablesToBuild = new ArrayList<ITable>(schema.getTables().size());
                for (ITable table : schema.getTables()) {
                        if (!provider.doesTableExist(table, db().connection()))   
                                tablesToBuild.add(table);
                } 
                return tablesToBuild;
        }
        
	private void dropTable(ITable table)  throws TeamRepositoryException {
                String realSchemaName = table.getSchema().getName();
                // In single-schema mode every table lives in the provider's single schema,
                // whatever schema the ITable names.
                if (provider.useSingleSchema()) {
                    realSchemaName = provider.getSingleSchemaName();
                }
		provider.dropTable(realSchemaName, table.getName(), db().connection());
	}
        
        private String getSchemaToBuild() {
                // Null in single-schema mode, which makes the failure cleanup skip dropping a
                // schema.
                return (provider.useSingleSchema() ? null : schema.getName());
        }
	
	@Override
	public void buildArtifactsFromCreateStatements() throws TeamRepositoryException, SQLException {
		boolean success = false;
                String schemaToBuild = getSchemaToBuild();
                // The table list decides which tables cleanup may drop, and the schema name
                // whether a schema is dropped.
                List<ITable> tablesToBuild = getTablesToBuild();
		try {
			super.buildArtifactsFromCreateStatements();
			success = true;
		} finally {
			// Runs only when the base build threw; that exception still propagates after the
			// cleanup.
			if (!success) {
                                // try to clean up
                                try {
                                        for (ITable table : tablesToBuild) {
                                                // Existence is checked again, because the build may
                                                // have failed before creating every table.
                                                if (provider.doesTableExist(table, db().connection())) 
                                                        dropTable(table);
                                        }
                                        if (schemaToBuild != null) {
                                                provider.dropSchema(schemaToBuild, db().connection(), false);
                                        }
                                } catch (Throwable t) {
                                        // Cleanup errors are logged and swallowed so they do not
                                        // replace the original build failure.
                                        logger.error(NLS.bind(FAILED_CLEANUP_MSG, schemaToBuild), t);
                                }
			}
		}
	}
	
	@Override
	public String[] createTableStatements() throws TeamRepositoryException {
		// Returns the cached statements on later calls; an empty result is never cached, so the
		// provider is asked again next time.
		if (createStatements != null)
		{
			return createStatements;
		}
		String[] genStmts = provider.getCreateStatements(schema);
		if (genStmts == null) {
			// A null from the provider is treated as no statements.
			genStmts = new String[0];
		}
		List allStmts = new ArrayList(genStmts.length);
		// Example: {" CREATE TABLE T ", null, "   "} yields the single statement "CREATE TABLE T".
		addNonEmpty(allStmts, genStmts);
		// With no usable statement, a warning names the schema and an empty array is returned.
		if (allStmts.isEmpty()) {
			logger.warn(NLS.bind(NO_STMT_MSG, schema()));
			return new String[0];
		}
		createStatements = (String[]) allStmts.toArray(new String[allStmts.size()]);
		return createStatements;
	}
	
	@Override
	public List<IIndexStatement> createIndicesStatements() {
		return provider.getCreateIndexStatements(schema);
	}

        /**
         * Returns statements for the indexes for the given table.
         *
         */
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
	
	private void addNonEmpty(List allStmts, String[] stmtsToAdd) {
		for (int i = 0; i < stmtsToAdd.length; i++) {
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
            return provider.doesIndexExist(index, this.db().connection());
        } catch(TeamRepositoryException e) {
            // Applies only when the provider name is DERBY and the cause is an SQLException; every
            // other failure, including other causes on Derby, is rethrown.
            if (isDerby(provider) && isExceptionForWorkaround(e)) {
                // Derby workaround: an SQL failure here is treated as a missing index
                return false;
            }
            throw e;
        }
    }
    
    private boolean isDerby(IDbProvider provider) {
        // Matches the provider name without regard to case.
        return "DERBY".equalsIgnoreCase(provider.getName());
    }
    
    private boolean isExceptionForWorkaround(TeamRepositoryException e) {
        return e.getCause() instanceof SQLException;
    }
	
    protected String[] createTableStatements(ITable table) throws TeamRepositoryException {
        return provider.getCreateTableStatements(table);
    }
    
    public void createIndices(boolean recover) throws SQLException, TeamRepositoryException {
        super.createIndices(recover);
            // Statistics are collected only after the base index creation returns normally, on the
            // same connection.
            provider.collectStatistics(this.schema, this.db().connection());
    }
    
    protected boolean dbRequiresCommitToClearPendingDrop() {
        return provider.requiresCommitToClearPendingDrop();
    }
}
