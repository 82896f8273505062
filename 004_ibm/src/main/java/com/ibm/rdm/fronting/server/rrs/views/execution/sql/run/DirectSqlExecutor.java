/*
 * Runs a generated SqlQuery directly on the repository database inside a transaction and passes
 * each result row to a processor supplied by the caller. Inside the transaction, seven package
 * schemas are registered with the query rewriter. The query then creates and fills any temporary
 * tables through a TempTableHandler bound to the transaction connection, and builds its SQL text
 * through a Rewriter. The temporary tables are dropped in a finally block after the rows are read.
 * The database vendor and the need for URL hashes are found once, in a separate transaction, and
 * kept in a static field. Failures are logged and rethrown as RuntimeException.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.run;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class DirectSqlExecutor {
	
	public static enum DbVendor {
		DB2, DB2i, DB2z, DERBY, ORACLE, SQL_SERVER;
	}
	
	/**
	 * Immutable pair of vendor and URL-hash flag, built once by getDBProviderProperties and then
	 * reused.
	 */
	private static class DBProviderProperties
	{
		private final DbVendor dbVendor;
		private final boolean bNeedsUrlHashes;
		
		protected DBProviderProperties(DbVendor dbVendor, boolean bNeedsUrlHashes)
		{
			this.dbVendor = dbVendor;
			this.bNeedsUrlHashes = bNeedsUrlHashes;
		}
		
		protected DbVendor dbVendor() {
			return dbVendor;
		}
		
		protected boolean needsUrlHashes() {
			return bNeedsUrlHashes;
		}
	}
	
	protected static final PerfLog.Logger logger = PerfLog.getLogger(DirectSqlExecutor.class);
	
	/**
	 * Called once per result row, in result-set order, while the transaction and its result set
	 * are still open; an exception thrown here stops iteration and ends in the RuntimeException
	 * path of executeSqlQuery.
	 */
	public static interface IDirectSqlResultProcessor
	{
		public void processNextRecord(SqlQueryResultRow resultRow);
	}
	/**
	 * Stays null until the first successful detection; a failed detection leaves it null, so the
	 * next call tries again.
	 */
	private static DBProviderProperties dbProviderProperties = null;
	
	/**
	 * Steps run in a fixed order: register schemas, create and fill temp tables, build the SQL,
	 * bind parameters, execute, stream rows, then drop temp tables.
	 */
	public static void executeSqlQuery(final SqlQuery sqlQuery, final IDirectSqlResultProcessor resultProcessor) {
		if (logger.isDebugEnabled())
			logger.debug(new StringBuilder("\nGenerated SQL Query:\n" +
				"=====================================\n")
				.append(sqlQuery.toString())
				.append("\n" +
					"=====================================\n")
				.toString());
		
		// The schemas are looked up before the transaction starts, so a missing package throws
		// IllegalStateException before any database work.
		final Schema dngArtifactSchema = getPackageSchema("com.ibm.rdm.dngartifacts");
		final Schema dngLinkSchema = getPackageSchema("com.ibm.rdm.dnglinks");
		final Schema dngTagsSchema = getPackageSchema("com.ibm.rdm.dngtags");
		final Schema dngLocksSchema = getPackageSchema("com.ibm.rdm.dnglocks");
		final Schema dngTypesSchema = getPackageSchema("com.ibm.rdm.dngtypes");
		final Schema dngCommentsSchema = getPackageSchema("com.ibm.rdm.dngcomments");
		final Schema dngViewsSchema = getPackageSchema("com.ibm.rdm.dngviews");
		
		final IInternalTransactionService transactionService = (IInternalTransactionService)Activator.getInstance().getService(IInternalTransactionService.class);
		
		try {
			transactionService.runInTransaction(true, new IRepositoryRunnable<Void>() {

				@Override
				public Void run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
					IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
					IDbProvider dbProvider = rdbMediator.getProvider();
					RepositoryQueryRewriter repQRewriter = rdbMediator.getQueryRewriter();
					
					// Registered before build so that rewriteQuery calls made while building the
					// query can use these schemas.
					repQRewriter.addSchema(new Schema[]	{
						dngArtifactSchema, dngLinkSchema, dngTagsSchema, dngLocksSchema,
						dngTypesSchema, dngCommentsSchema, dngViewsSchema
					});
					Rewriter rewriter = new DirectSqlExecutor.Rewriter(repQRewriter);
							
					// Bound to the transaction connection, which is also used to prepare the main
					// statement, so the query runs on the same connection that holds the temp
					// tables.
					TempTableHandler tempTableHandler = new TempTableHandler(dbProvider, rdbMediator.getTxConnection());
					
					try {
						// Must come before build and passParameters, because the query can refer
						// to the temp tables created here.
						sqlQuery.prepareTempTables(tempTableHandler);
						
						String sQueryRewritten = sqlQuery.build(rewriter);
						if (logger.isDebugEnabled()) {
							logger.debug("\nRewritten SQL Query:\n" +
								"=====================================\n" +
								sQueryRewritten +
								"\n=====================================\n");
							
							// Debug output only; any failure here is swallowed so that it cannot
							// stop the query itself.
							try {
								String sQueryToDebug = sqlQuery.buildWithParametersToDebug(rewriter);
								logger.debug(new StringBuilder("\nRewritten SQL Query with parameters:\n"
									+ ":::::::::::::::::::::::::::::::::::::\n")
									.append(sQueryToDebug)
									.append("\n:::::::::::::::::::::::::::::::::::::\n")
									.toString());
							}
							catch(Exception e) {
							}
						}
						
						try {
							try (PreparedStatement stmt = rdbMediator.getTxConnection().prepareStatement(sQueryRewritten)) {
								sqlQuery.passParameters(stmt, dbProvider);
								
								// Rows are wrapped and handed over one at a time rather than
								// collected, so memory use does not grow with the number of rows.
								try (ResultSet sqlResultSet = stmt.executeQuery()) {
									while(sqlResultSet.next()) {
										SqlQueryResultRow resultRow = new SqlQueryResultRow(sqlResultSet, dbProvider, sqlQuery);
										resultProcessor.processNextRecord(resultRow);
									}
								}
							}
						}
						catch(SQLException e) {
							// The failing SQL is logged here; the outer catch logs again and wraps
							// again, so the caller gets a RuntimeException whose cause is another
							// RuntimeException that holds the SQLException.
							logger.error(new StringBuilder("\nRewritten SQL Query that has failed:\n" +
								"=====================================\n" +
								sQueryRewritten +
								"\n=====================================\n")
								.toString());
							throw new RuntimeException(e);
						}
					} finally {
						// Runs whether the query succeeded or failed, so the temp tables created
						// for this call are always handed to dispose.
						tempTableHandler.dispose();
					}
					
					return null;
				}
			});
		} catch (Exception e) {
			// Catches everything from runInTransaction, including TeamRepositoryException and the
			// RuntimeExceptions thrown inside the runnable.
			logger.error("Cannot execute SQL query", e);
			throw new RuntimeException(e);
		}
	}
	
	public static DbVendor getDbVendor() {
		return getDBProviderProperties().dbVendor();
	}
	
	public static boolean dbProviderNeedsUrlHashes() {
		return getDBProviderProperties().needsUrlHashes();
	}
	
	
	/**
	 * Double-checked lazy initialisation under the class lock, so detection normally runs at most
	 * once even when several threads call at the same time.
	 */
	private static DBProviderProperties getDBProviderProperties() {
		if (dbProviderProperties == null) {
			synchronized(DirectSqlExecutor.class) {
				if (dbProviderProperties == null) {
					final IInternalTransactionService transactionService = (IInternalTransactionService)Activator.getInstance().getService(IInternalTransactionService.class);
					
					try {
						dbProviderProperties = transactionService.runInTransaction(true, new IRepositoryRunnable<DBProviderProperties>() {
							
							@Override
							public DBProviderProperties run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
								IRdbRepositoryDataMediator rdbMediator = (IRdbRepositoryDataMediator)txMediator;
								IDbProvider dbProvider = rdbMediator.getProvider();
								
								// Upper-cased with Locale.ROOT so that prefix matching does not
								// depend on the default locale.
								String sDbProvider = dbProvider.getName().toUpperCase(Locale.ROOT);
								logger.debug("DB Provider name: " + sDbProvider);
								DbVendor dbVendor;
								
								// DB2I and DB2Z must be tested before DB2, because "DB2" is also a
								// prefix of both; for example, "DB2Z..." would otherwise map to
								// DB2. Derby matches anywhere in the name, and the other vendors
								// match only as a prefix.
								if (sDbProvider.startsWith("DB2I"))
									dbVendor = DbVendor.DB2i;
								else if (sDbProvider.startsWith("DB2Z"))
									dbVendor = DbVendor.DB2z;
								else if (sDbProvider.startsWith("DB2"))
									dbVendor = DbVendor.DB2;
								else
									if (sDbProvider.contains("DERBY"))
										dbVendor = DbVendor.DERBY;
									else if (sDbProvider.startsWith("ORACLE"))
										dbVendor = DbVendor.ORACLE;
									else if (sDbProvider.startsWith("SQLSERVER"))
										dbVendor = DbVendor.SQL_SERVER;
									else throw new RuntimeException("Unknown repository database vendor");
								
								return new DBProviderProperties(	dbVendor,
																dbProvider.needsUrlHashes());
							}
						});
					} catch (Exception e) {
						logger.error("Cannot determine the repository database vendor", e);
						throw new RuntimeException(e);
					}
				}
			}
		}
		return dbProviderProperties;
	}
	
	/**
	 * Fetches the metadata service on each call and turns a MappingException into an
	 * IllegalStateException that names the namespace.
	 */
	private static Schema getPackageSchema(String sPackageNamespaseUri) {
		IComponentMetadataProviderManagerService componentMetadataProviderManagerService = 
			(IComponentMetadataProviderManagerService)Activator.getInstance().getService(IComponentMetadataProviderManagerService.class);
		
		try {
			return componentMetadataProviderManagerService.getSchema(sPackageNamespaseUri);
		} catch (MappingException e) {
			throw new IllegalStateException(new StringBuilder("Cannot retrieve a package schema for ")
				.append(sPackageNamespaseUri)
				.toString(), e);
		}
	}
	
	
	/**
	 * Gives SqlQuery.build and buildWithParametersToDebug access only to rewriteQuery of the
	 * transaction's rewriter.
	 */
	public static class Rewriter {
		private final RepositoryQueryRewriter repQRewriter;
		
		public Rewriter(RepositoryQueryRewriter repQRewriter) {
			this.repQRewriter = repQRewriter;
		}
		
		public String rewriteQuery(String sSqlQuery) {
			return repQRewriter.rewriteQuery(sSqlQuery);
		}
	}
	
	/**
	 * Creates, fills and drops temp tables on one connection. Each operation is wrapped in the
	 * provider's prepare and reset calls for large in-list temp tables, and every created table
	 * name is kept for dispose.
	 */
	public static class TempTableHandler {
		private final IDbProvider dbProvider;
		private final Connection connection;
		private final ArrayList<String> listTempTables = new ArrayList<String>();
		
		public TempTableHandler(IDbProvider dbProvider, Connection connection) {
			this.dbProvider = dbProvider;
			this.connection = connection;
		}
		
		public String createTempTable(IDbProvider.IN_LIST_SOURCE_TYPE type) {
			try {
				// The value returned by prepare is passed back to reset in the finally block, so
				// the connection is restored even when creation fails.
				boolean bIsReadOnly = dbProvider.prepareConnectionForLargeInListValueTempTable(connection);
				try {
					String sTableName = dbProvider.newLargeInListValueTempTable(type, 2000, connection);
					// A name is recorded only after creation succeeds, so dispose never tries to
					// drop a table that was never created.
					listTempTables.add(sTableName);
					
					return sTableName;
				} finally {
					dbProvider.resetConnectionForLargeInListValueTempTable(connection, bIsReadOnly);
				} 
			} catch (SQLException | TeamRepositoryException e) {
				RuntimeException re = new RuntimeException("Cannot create a temporary table for direct SQL query");
				re.initCause(e);
				throw re;
			}
		}
		
		/**
		 * Each value is inserted as one row, with the value in parameter 1 and the predicate UUID
		 * string in parameter 2. A batched path or a row-by-row path is chosen by whether the
		 * provider supports batch updates on this connection.
		 */
		public void fillUpTempTable(String sTableName, IDbProvider.IN_LIST_SOURCE_TYPE type, UUID uuidPredicate, Collection<Object> listValues) {
			try {
				boolean bIsReadOnly = dbProvider.prepareConnectionForLargeInListValueTempTable(connection);
				try (PreparedStatement preparedStatement = connection.prepareStatement(dbProvider.createInsertForInLargeListTempTable(sTableName)) ) {
							
					if (dbProvider.supportsBatchUpdates(connection))
						fillUpTempTable_Batch(type, uuidPredicate.getUuidValue(), listValues, preparedStatement);
					else
						fillUpTempTable_NonBatch(type, uuidPredicate.getUuidValue(), listValues, preparedStatement);
					
				} finally {
					dbProvider.resetConnectionForLargeInListValueTempTable(connection, bIsReadOnly);
				}
			} catch (SQLException e) {
				RuntimeException re = new RuntimeException(
					new StringBuilder(
						"Cannot populate a temporary table ")
						.append(sTableName)
						.append(" with values")
						.toString());
				re.initCause(e);
				throw re;
			}
		}
		
		/**
		 * Errors never escape: a failed drop is logged and the loop moves on to the next table,
		 * and a failure in prepare or reset is logged once. An empty list skips the connection
		 * preparation entirely.
		 */
		protected void dispose() {
			if (!listTempTables.isEmpty()) {
				try {
					boolean bIsReadOnly = dbProvider.prepareConnectionForLargeInListValueTempTable(connection);
					try {
						for (String sTableName : listTempTables) {
							try {
								dbProvider.dropTempTable(sTableName, connection);								
							} catch (TeamRepositoryException e) {
								logger.error(new StringBuilder("Cannot dispose of temporary table ").append(sTableName).toString(), e);
							}
						}
					} finally {
						dbProvider.resetConnectionForLargeInListValueTempTable(connection, bIsReadOnly);
					}
				} catch (SQLException e) {
					logger.error("Cannot dispose of temporary tables", e);
				}
			}
		}
		
		
		private void fillUpTempTable_NonBatch(IDbProvider.IN_LIST_SOURCE_TYPE type, String sPredicateId, Collection<Object> listValues, PreparedStatement preparedStatement) throws SQLException {
			for (Object objValue: listValues) {
				fillUpTempTable__SetStmtParams(type, sPredicateId, objValue, preparedStatement);
				dbProvider.executeUpdate(preparedStatement);
			}
		}
		
		/**
		 * Flushes every 5000 rows. For example, 12000 values are executed as batches of 5000, 5000
		 * and then the remaining 2000 in the final flush; an empty collection executes nothing.
		 */
		private void fillUpTempTable_Batch(IDbProvider.IN_LIST_SOURCE_TYPE type, String sPredicateId, Collection<Object> listValues, PreparedStatement preparedStatement) throws SQLException {
			int nCurrentBatch = 0;
			
			for (Object objValue: listValues) {
				fillUpTempTable__SetStmtParams(type, sPredicateId, objValue, preparedStatement);
				preparedStatement.addBatch();
				nCurrentBatch += 1;
				if (5000 == nCurrentBatch) {
					preparedStatement.executeBatch();
					nCurrentBatch = 0;
				}
			}
			
			if (nCurrentBatch > 0) {
				preparedStatement.executeBatch();
			}
		}
		
		/**
		 * The cast must match type, so a STRING table needs String elements, UUID needs UUID and
		 * INT needs Integer, or a ClassCastException is thrown. STRING values first go through the
		 * provider's conversion, and UUID values are stored as their string form.
		 */
		private void fillUpTempTable__SetStmtParams(IDbProvider.IN_LIST_SOURCE_TYPE type, String sPredicateId, Object objValue, PreparedStatement preparedStatement) throws SQLException {
			switch(type) {
				case STRING:
					preparedStatement.setString(1, dbProvider.convertInputStringData( (String)objValue ));
					break;
				case UUID:
					preparedStatement.setString(1, ((UUID)objValue).getUuidValue());
					break;
				case INT:
					preparedStatement.setInt(1, (Integer)objValue);
					break;
				default:
					throw new RuntimeException(new StringBuilder("Unimplemented temporary table type ").append(type.toString()).toString());
			}
			
			preparedStatement.setString(2, sPredicateId);
		}
	}
}
