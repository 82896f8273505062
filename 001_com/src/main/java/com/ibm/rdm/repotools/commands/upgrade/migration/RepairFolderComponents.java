/*
 * Finds folder resources whose stored component URI disagrees with the component UUID that a
 * database query reports for them, and saves each one with the corrected component.
 * handleMigration times doRepair and logs the elapsed seconds. doRepair picks a query by database
 * vendor and by whether JPI mappings exist, inserts the JPI-safe front side URL, and runs it
 * inside one transaction callback. For each row it fetches the folder and collects in-memory
 * corrections in a set. Saves happen only after the transaction returns, and not at all in analyze
 * mode. setLog must be called before handleMigration, because log is used without a null check.
 */
package com.ibm.rdm.repotools.commands.upgrade.migration;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.StorageOptions;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repotools.command.ILog;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.osgi.util.NLS;

/**
 * Find the folders that are in the wrong component and move them back.
 */
public class RepairFolderComponents {

	/**
	 * Row count handed to setFetchSize on the query statement, as a hint for how many rows the
	 * driver fetches per round trip.
	 */
	private static final int DB_FETCH_SIZE = 1000;

	/**
	 * Property key prefix; the full key is the prefix plus the vendor string, e.g.
	 * "migration.foldercomponentrepair.db2", with ".renamed" appended when JPI mappings exist.
	 */
	private static final String QUERY_KEY = "migration.foldercomponentrepair."; //$NON-NLS-1$
	private static final String RENAMED_QUERY_KEY = ".renamed";
	/**
	 * Storage area name passed to fetchResource for every folder looked up from a query row.
	 */
	private static final String SA_NAME = "com.ibm.rdm.folders";
	
	private ILog log; // log used to report results 
	/**
	 * Reloaded from the classpath inside the transaction on each doRepair run.
	 */
	private Properties queryProperties;
	private IInternalPrimitiveTransactionService transactionService;
	private IJPIMappingService jpiMappingService = null;
	private IStorageService storageService;
	private boolean analyzeOnly;	
	private boolean detailLog;
	
	/**
	 * Services are resolved here; log is not, so the caller supplies it through setLog.
	 */
	public RepairFolderComponents(boolean analyzeOnly, boolean detailLog) {
		this.analyzeOnly = analyzeOnly;
		this.detailLog = detailLog;
		
		transactionService = (IInternalPrimitiveTransactionService) ServiceManager
				.getService(this, IInternalPrimitiveTransactionService.class);

		jpiMappingService = Config.getInstance().getJPIMappingService();
		
		storageService = (IStorageService) ServiceManager
				.getService(this, IStorageService.class);
	}
	
	/**
	 * The finally block logs the duration even when doRepair throws; e.g. 2500 ms is reported as
	 * 2.5 seconds.
	 */
	public void handleMigration() throws TeamRepositoryException {
		long tmStart = System.currentTimeMillis();

		try {
			doRepair();
		} finally {
			long tmEnd = System.currentTimeMillis();
			log.logInfo(NLS.bind(((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_ProcessingComplete,
					(tmEnd - tmStart) / 1000.0));
		}
	}

	private void doRepair() throws TeamRepositoryException {
		log.logInfo(((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_ProcessingStarted);

		// Fetching the last revision means each corrected resource is based on the newest state
		// before it is saved.
		StorageOptions retrieveStorageOptions = StorageOptions.DEFAULT.and(StorageOptions.fetchLastRevision());

		String frontsideURL = Config.getInstance().getRDMFrontSideURL();
		// A trailing slash is appended before mapping; a null mapping result aborts before any
		// database work.
		frontsideURL = frontsideURL + "/";
		
		String jpiSafeURL = jpiMappingService.urlToJpi(frontsideURL);
		if (jpiSafeURL == null) {
			throw new TeamRepositoryException(
					((Messages) RRSNLS.getNLS(Messages.class)).FolderComponentRepair_hostnamelookupfailed);
		}
		// Copied to a final local so the anonymous runnable can capture it.
		final String urlPrefix = jpiSafeURL;
		
		// Pairs of folder UUID and already-modified resource, filled inside the transaction and
		// read afterwards by the save loop.
		final Set<Pair<String, IResource>> foldersToRepair = new HashSet<Pair<String, IResource>>();
		long tmStart = System.currentTimeMillis();
		// The query and every folder fetch run inside this callback; @SneakyThrows lets run
		// rethrow checked exceptions it does not declare.
		transactionService.runInTransaction(true,
				new IRepositoryRunnable<Void>() {
					@Override
					@SneakyThrows
					public Void run(IRepositoryDataMediator txMediator)
							throws TeamRepositoryException {
						IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
						Connection connection = mediator.getTxConnection();
						IDbProvider dbProvider = transactionService
								.getRepositoryDatabase().getDbProvider();
						try {
							DBVendors dbVendor = getDbVendor(connection
									.getMetaData().getDatabaseProductName());

							if (dbVendor == null) {
								throw new TeamRepositoryException(
										NLS.bind(
												((Messages) RRSNLS
														.getNLS(Messages.class)).FolderComponentRepair_unrecognizeddatabase,
												connection.getMetaData()
														.getDatabaseProductName()));
							}

							// E.g. for DB2 the key is "migration.foldercomponentrepair.db2", or
							// "migration.foldercomponentrepair.db2.renamed" when mappings exist.
							String key = QUERY_KEY + dbVendor.toString().trim();

							try {
								// If the mapping check itself fails, the trace is printed and the
								// plain vendor query is used.
								if (jpiMappingService.hasMappings()) {
									key += RENAMED_QUERY_KEY;
									log.logInfo(((Messages) RRSNLS
											.getNLS(Messages.class)).FolderComponentRepair_RenamedSQLServer);
								}
							} catch (TeamRepositoryException e) {
								e.printStackTrace();
							}

							queryProperties = getQueryProperties();
							String sql = queryProperties.getProperty(key);
							
							// Using a MessageFormat with the JPI-safe front side URL inserted into the SQL
							sql = MessageFormat.format(sql,
									new Object[] { urlPrefix });
							
							// Rewriting runs after formatting, so the rewritten SQL already
							// contains the URL prefix.
							sql = mediator.getQueryRewriter().rewriteQuery(sql);

							if (detailLog) {
								log.logInfo(((Messages) RRSNLS
									.getNLS(Messages.class)).FolderComponentRepair_SQLQuery + "\n"+sql); //$NON-NLS-1$
							}

							// try-with-resources closes the statement once all rows have been
							// consumed.
							try (PreparedStatement statement = makeStatement(
									connection, DB_FETCH_SIZE, sql)) {
								ResultSet rs = statement.executeQuery();
								final FetchRows fetchRows = new FetchRows(rs) {
										// Counts every row handled, including skipped and failed
										// ones; progress is logged every 500 rows.
										int count = 0;
										@Override
										protected void processRow()
												throws InternalRepositoryException,
												SQLException {
											
											ResultSet rs = resultSet();

	
											//log progress
											count++;
											if(count%500 == 0){
													log.logInfo(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).FolderComponentRepair_FetchedSoFar,count));	
											}
												
											// Column 1 is the component UUID the row assigns to
											// the folder; column 2 is a URI whose last path
											// segment is the folder UUID.
											String stringValue = dbProvider
													.convertOutputStringData(rs.getString(1));
											String projectUUID = dbProvider
													.convertOutputStringData(rs
															.getString(2));
											
											// E.g. ".../folders/abc" gives "abc"; a value without
											// '/' is used whole, because lastIndexOf returns -1.
											String folderUUID = projectUUID
													.substring(projectUUID
															.lastIndexOf('/') + 1);
											
											// check the overall resource for the right component
											try{
												IResource f = storageService.fetchResource(SA_NAME, folderUUID, retrieveStorageOptions);
												// Deleted folders are logged and skipped, so they
												// are never added to the repair set.
												if(f.isDeleted()){
													log.logInfo("Folder Component Repair: Skipping folder because it is deleted: "+folderUUID);
													return;
												}
												
												String resComponentUri = f.getComponentUri();
												// The resource's current component UUID is the last
												// segment of its component URI.
												String resComponentUUID = resComponentUri.substring(resComponentUri.lastIndexOf('/') +1);
												
												// On a mismatch the URI prefix is kept and only the
												// last segment is swapped; e.g. ".../X" with row
												// value "Y" becomes ".../Y".
												if(!resComponentUUID.equals(stringValue)){
													String resComponentPrefix = resComponentUri.substring(0, resComponentUri.lastIndexOf('/') +1);
													String repairedComponentUri = resComponentPrefix+stringValue;
													
													// Only the in-memory resource changes here; nothing
													// is stored until the save loop after the
													// transaction.
													f.setComponentUri(repairedComponentUri);
													Pair<String, IResource> resourceRepair = Pair.of(folderUUID, f);
													
													foldersToRepair.add(resourceRepair);
													if (detailLog) {
														log.logInfo(NLS
														.bind(((Messages) RRSNLS
																.getNLS(Messages.class)).FolderComponentRepair_RepairDetail,
																new Object[]{folderUUID,resComponentUUID, stringValue}));
													}	
												}
											} catch (Exception e) {
												// A failure on one folder is logged and the fetch
												// goes on with the next row.
												String msg = NLS.bind(((Messages) RRSNLS
														.getNLS(Messages.class)).FolderComponentRepair_FetchError,folderUUID);
												log.logError(msg,e);	
											}
											
										}
										
								};
								
								//get the folders from the DB
								try(fetchRows;){
									// Drives the row iteration that calls processRow; the
									// enclosing try closes fetchRows afterwards.
									fetchRows.execute();
								}
								
							}
						} catch (SQLException e) {
							// SQL failures are wrapped in a TeamRepositoryException with the
							// driver's message attached.
							String msg = "Cannot repair folder components, exception message: "+e.getMessage();
							throw TeamRepositoryExceptionHelper.wrapException(msg,
									e);
						}

						return null;
					}

				});

		long tmEnd = System.currentTimeMillis();

		// Logged before the analyzeOnly check, so analyze mode still reports how many folders
		// would change and how long the scan took.
		log.logInfo(NLS.bind(((Messages) RRSNLS
				.getNLS(Messages.class)).FolderComponentRepair_TotalCount, foldersToRepair.size(),
				(tmEnd - tmStart) / 1000.0));

		if (analyzeOnly) {
			return;
		}
		
		//DO THE REPAIR
		if(foldersToRepair.size() >0){
			log.logInfo(((Messages)RRSNLS.getNLS(Messages.class)).FolderComponentRepair_BeginningRepairs);

			int repairCount = 0;
			// Each save is independent: a failure is logged with the target component URI and the
			// loop continues, so repairCount counts only successful saves.
			for(Pair<String, IResource> repairPair : foldersToRepair){
				String folderUUID = repairPair.getLeft();
				IResource folderRes = repairPair.getRight();
				
				try{		
					//Save the repaired resource
					storageService.save(folderRes);

					repairCount++;
					if(repairCount%500 == 0){
						log.logInfo(NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).FolderComponentRepair_RepairedSoFar,repairCount));
					}
				} catch (Exception e) {
					String msg = NLS.bind(((Messages)RRSNLS.getNLS(Messages.class)).FolderComponentRepair_UpdateError,folderUUID, folderRes.getComponentUri());
					log.logError(msg,e);	
				}
			}
			// The reported count can be lower than the set size when some saves failed.
			log.logInfo(NLS
					.bind(((Messages) RRSNLS
							.getNLS(Messages.class)).FolderComponentRepair_RepairsComplete, repairCount));
		}
	}

	/**
	 * If the resource is missing, getResourceAsStream returns null and Properties.load throws
	 * NullPointerException, which is caught and reported as unreadable queries.
	 */
	@SneakyThrows
	private Properties getQueryProperties() throws TeamRepositoryException {
		Properties props = new Properties();
		try (InputStream stream = RepairFolderComponents.class.getResourceAsStream("folderqueries.properties")) { //$NON-NLS-1$
			props.load(stream);
			return props;
		} catch (IOException | NullPointerException e) {
			throw new TeamRepositoryException(
					NLS.bind(
							((Messages) RRSNLS
									.getNLS(Messages.class)).FolderComponentRepair_unabletoreadqueries,
							e.getMessage()));
		}
	}

	/**
	 * Returns this so it can be chained between construction and handleMigration.
	 */
	public RepairFolderComponents setLog(ILog log) {
		this.log = log;
		return this;
	}

	/**
	 * Case-insensitive substring match on the JDBC product name; e.g. "Apache Derby" gives DERBY.
	 * A null or unrecognized name gives null, which doRepair rejects with an error.
	 */
	private DBVendors getDbVendor(String dbName) {
		DBVendors vendor;
		if (dbName == null) {
			vendor = null;
		} else if (dbName.toUpperCase(Locale.ROOT).indexOf("DB2") > -1) { //$NON-NLS-1$
			vendor = DBVendors.DB2;
		} else if (dbName.toUpperCase(Locale.ROOT).indexOf("ORACLE") > -1) { //$NON-NLS-1$
			vendor = DBVendors.ORACLE;
		} else if (dbName.toUpperCase(Locale.ROOT).indexOf("DERBY") > -1) { //$NON-NLS-1$
			vendor = DBVendors.DERBY;
		} else if (dbName.toUpperCase(Locale.ROOT).indexOf("SQL SERVER") > -1) { //$NON-NLS-1$
			vendor = DBVendors.SQLSERVER;
		} else {
			vendor = null;
		}
		return vendor;
	}

	/**
	 * Detects the vendor again from the connection metadata to choose how the statement is
	 * prepared.
	 */
	private PreparedStatement makeStatement(Connection connection,
			int dbFetchSize, String sql) throws SQLException {
		PreparedStatement result;
		DBVendors dbVendor = getDbVendor(connection.getMetaData()
				.getDatabaseProductName());

		switch (dbVendor) {
		case SQLSERVER:
			// 2004: SQL Server driver specific forward-only server cursor type
			result = connection.prepareStatement(sql,
					2004,
					ResultSet.CONCUR_READ_ONLY);
			break;
		default:
			result = connection.prepareStatement(sql);
			break;
		}

		// A max-row value of 0 means no row limit in JDBC.
		result.setMaxRows(0);
		result.setFetchSize(dbFetchSize);
		return result;
	}

	/**
	 * Lowercase strings returned by toString form the vendor suffix of the query property key.
	 */
	public enum DBVendors {
		DERBY("derby"), //$NON-NLS-1$
		DB2("db2"), //$NON-NLS-1$
		ORACLE("oracle"), //$NON-NLS-1$
		SQLSERVER("sqlserver"); //$NON-NLS-1$

		private final String dbVendor;

		private DBVendors(String dbVendor) {
			this.dbVendor = dbVendor;
		}

		@Override
		public String toString() {
			return this.dbVendor;
		}
	}	
}
