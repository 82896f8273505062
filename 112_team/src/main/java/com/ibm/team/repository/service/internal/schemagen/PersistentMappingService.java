package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdb.IConnectionPool;
import com.ibm.team.repository.service.internal.rdb.IConnectionPoolService;
import com.ibm.team.repository.service.internal.rdb.IConnectionRunnable;
import com.ibm.team.repository.service.internal.rdb.RepoProperties;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.DbElement;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EcorePackage;

/**
 * Service that manages table and schema creation.
 */
@SuppressWarnings({"restriction", "nls","serial"})
public class PersistentMappingService extends AbstractService implements IPersistentMappingService {
	
	/**
	 * Schema that is used to instantiate maps in the database.
	 */
	private Schema schema;
	
	/**
	 * Rewriter that should be used to issue queries against the map tables.
	 */
	private RepositoryQueryRewriter rewriter;
	
	/**
	 * All table names used across schemas.
	 */
	private HashSet<String> globallyUsedNames;
	
	/**
	 * 	Global map maps logical table name to physical name
	 * 	Key is made of the schema name and the table logical name.
	 */
	private HashMap<String /*logical name*/, String /* physical name */> globalLogicalTableNameToPhysicalName;
	
	/**
	 * all physical generated index names
	 */
	private Map<String, Map<IndexDescriptor, String>> globalIndexMap;
	
	/**
	 * map tables key-constraint name to its index name
	 */
	private Map<String, String> globalKeyMap;

	/**
	 * All schema names used across packages.
	 */
	private HashSet<String> globallyUsedSchema;
	
	/**
	 * Fully qualified name of the package database map
	 * in the database.
	 */
	public static final String PACKAGE_MAP = "JAZZ.PACKAGE_MAP";
	
	private static final String TABLE_MAP = "JAZZ.TABLE_MAP";
	
	/** The logical name of the schema */
	private static final String DEFAULT_LOGICAL_SCHEMA_NAME = "JAZZ";

	/** Table names for the maps */
	private static final String SELECT_NOT_SCHEMA = "SELECT {SCHEMA_NAME}, {PACKAGE_URI} FROM {JAZZ.PACKAGE_MAP} WHERE NOT {SCHEMA_NAME} = ? ORDER BY {ORDER} DESC";
	private static final String NONQUALIFIED_PACKAGE_MAP = "PACKAGE_MAP";
	private static final String NONQUALIFIED_TABLE_MAP = "TABLE_MAP";
	
	// for db schema naming of non standard form
	private static final String CONFIG_PROPERTY_DB_SCHEMA_PREFIX = "db.schemaPrefix";
	
	/** Maximum number of times that a reasonable looking name should be generated. */
	private static final int MAX_NAMEGUESS_TRIALS = 1000;
	/** Property key in the database for what operation is in progress */
	private static final String REPO_PROPERTIES_OPERATION_IN_PROGRESS = "db.OperationInProgress";
	/** Property value in the database to signify that a repository operation is complete */
	private static final String REPO_PROPERTIES_OPERATION_COMPLETE = "operationComplete";

	/**
	 * Create the jazz schema descriptor to be used with the current connection.
	 *
	 * @return the schema to use for JAZZ system tables.
	 * @throws InternalRepositoryException 
	 */
	public static Schema createSchema(Connection connection, IDbProvider dbProvider) throws InternalRepositoryException {
		// this should not really, ever fail
		ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(PersistentMappingService.class.getName());
		try {
			// A missing property gives a null prefix, and schema names are then generated without
			// a prefix.
			String prefix = (String)config.getPropertiesMap().get(CONFIG_PROPERTY_DB_SCHEMA_PREFIX);
			return createSchema(connection, dbProvider, prefix);
		} catch (Throwable e) {
			throw new InternalRepositoryException("The schema mapping for the package mapping table could not be created", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.AbstractService#activate()
	 */
	@Override
	protected void activate() {
		super.activate();
		reset();
	}

	/**
	 * Reset all caches and recreate schema and rewriter.
	 */
	private void reset(){
		// The caches are cleared first so that a failed reset leaves null values rather than
		// values from an earlier state.
		globallyUsedNames = null;
		globalLogicalTableNameToPhysicalName = null;
		globalIndexMap = null;
		globalKeyMap = null;
		globallyUsedSchema = null;
		IConnectionPool pool = null;
		Connection connection = null;
		try {
			IConnectionPoolService connectionService = getConnectionPoolService();
			pool = connectionService.getConnectionPool();
			connection = pool.getConnection();
			IDbProvider provider = connectionService.getProvider();
			schema = createSchema(connection, provider, getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX));
			
			// The system schema name is reserved first so that no contributed package is ever
			// given it.
			globallyUsedSchema = new HashSet<String>();
			globallyUsedSchema.add(schema.getDbName()); //we need to add this in
			// The global name caches are built only for single-schema providers; otherwise they
			// stay null and getGenerationContext does not use them.
			if (provider.useSingleSchema()) {
				globalLogicalTableNameToPhysicalName = getGlobalLogicalToPhysicalMap(connection, provider, schema);
				globalIndexMap = new HashMap<String, Map<IndexDescriptor,String>>();
				globalKeyMap = new HashMap<String, String>();
				// A null schema name asks the provider for index and key names across all schemas.
				doGetIndexAndKeyMapForSchema(provider, schema, connection, null, globalIndexMap, globalKeyMap);
				
				// Table names, index names and key-constraint names share one namespace in a
				// single schema, so all three go into the used-names set.
				globallyUsedNames = new HashSet<String>(globalLogicalTableNameToPhysicalName.values());
				for (Map<IndexDescriptor, String> idxMap : globalIndexMap.values()) {	
					globallyUsedNames.addAll(idxMap.values());
				}
				globallyUsedNames.addAll(globalKeyMap.values());
			}
		} catch (MappingException e) {
			throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
		} catch (SQLException e) {
			throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
		} finally {
			if (connection != null) {
				// The pool is non-null here because the connection could only be set after the
				// pool was obtained.
				pool.releaseConnection(connection); //if this failes, we want to continue!
			}
		}
		// Runs only when setup succeeded; every failure above rethrows, so the previous rewriter
		// is left in place on failure.
		rewriter = new RepositoryQueryRewriter(schema);
	}

	/**
	 * Get a map of all tables that are in any database schema.
	 * 
	 * Return logical table name to physical table table name
	 * 
	 * @param physicalSchemaName
	 * @return HashMap<String, (String)catalogName>
	 * @throws TeamRepositoryException 
	 */
	public Map<String, String> getTablesMapForSchema(final String physicalSchemaName) throws TeamRepositoryException {
		IConnectionPoolService connectionService = getConnectionPoolService();
		return connectionService.withCurrentConnection(new IConnectionRunnable<HashMap<String, String>>() {
			public HashMap<String, String> run(Connection connection) throws TeamRepositoryException {
				try {
					Schema mapSchema = getSchema();
					IDbProvider provider = getDbProvider();
					HashMap<String, String> result = new HashMap<String, String>();
					
					// Before the map tables exist there are no mappings, so an empty map is
					// returned rather than failing the query.
					if (!doesPackageMapExist(mapSchema, provider, connection)) {
						return result;
					}
					
					Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP); //$NON-NLS-1$
					
					String physicalSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
					String logicalNameCol = tableMap.getColumnName("LOGICAL_TABLE_NAME"); //$NON-NLS-1$
					String physicalNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$
					
					StringBuilder query = new StringBuilder();
					query.append("SELECT "); //$NON-NLS-1$
					query.append(logicalNameCol);
					query.append(", "); //$NON-NLS-1$
					query.append(physicalNameCol);
					query.append(" FROM "); //$NON-NLS-1$
					query.append(tableMap.getQualifiedName());
					query.append(" WHERE ");//$NON-NLS-1$
					query.append(physicalSchemaNameCol);
					query.append(" = ?");//$NON-NLS-1$
					
					PreparedStatement ps = connection.prepareStatement(query.toString());
					try {
						ps.setString(1, physicalSchemaName);
						ResultSet rs = ps.executeQuery();
						try {
							while(rs.next()){
								// Keys are logical table names; if a logical name appears twice
								// for one schema, the last row read wins.
								result.put(rs.getString(1), rs.getString(2));
							}
							rs.close();rs=null;
						} finally {
							if(rs!=null) try{rs.close();}catch(SQLException e){}
						}
						ps.close(); ps=null;
					} finally {
						if(ps!=null) try{ps.close();}catch(SQLException e){}
					}
					
					return result;
				} catch (SQLException e) {
					throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
				}
			}
		});
	}
	
	
	private void doGetIndexAndKeyMapForSchema(IDbProvider provider,
			Schema mapSchema, Connection connection, String schemaName,
			Map<String, Map<IndexDescriptor, String>> indexMap,
			Map<String, String> keyMap) throws TeamRepositoryException {
		
		try {
			if (doesPackageMapExist(mapSchema, provider, connection)) {
				Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP);
				
				String physicalSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
				String physicalNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$
				
				provider.getIndexDescriptorAndKeyMapForSchema(connection, schemaName, tableMap.getQualifiedName(), physicalNameCol, physicalSchemaNameCol, indexMap, keyMap); 
			}
		} catch (SQLException e) {
			throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
		}
	}

	public void getIndexAndKeyMapForSchema(final String schemaName,
			final Map<String, Map<IndexDescriptor, String>> indexMap,
			final Map<String, String> keyMap) throws TeamRepositoryException {
		IConnectionPoolService connectionService = getConnectionPoolService();
		connectionService.withCurrentConnection(new IConnectionRunnable<Object>() {
			public Object run(Connection connection) throws TeamRepositoryException {
				IDbProvider provider = getDbProvider();
				Schema mapSchema = getSchema();
				doGetIndexAndKeyMapForSchema(provider, mapSchema, connection, schemaName, indexMap, keyMap);
				return null;
			}
		});
	}
	
	/**
	 * get all mappings across schemas
	 * @param connection
	 * @return
	 * @throws TeamRepositoryException
	 * @throws SQLException 
	 */
	private HashMap<String /*logical name*/, String /* physical name */> getGlobalLogicalToPhysicalMap(Connection connection, IDbProvider provider,
			Schema mapSchema) throws TeamRepositoryException,
			SQLException {
		
		HashMap<String /*logical name*/, String /* physical name */> result = new HashMap<String /*logical name*/, String /* physical name */>();
		
		// During initial setup the map tables may not exist yet, so this returns an empty map
		// instead of querying.
		if (!doesPackageMapExist(mapSchema, provider, connection)) {
			return result;
		}
		
		Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP); //$NON-NLS-1$
		
		String physicalSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
		String logicalNameCol = tableMap.getColumnName("LOGICAL_TABLE_NAME"); //$NON-NLS-1$
		String physicalNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT "); //$NON-NLS-1$
		query.append(physicalSchemaNameCol);
		query.append(", ");//$NON-NLS-1$
		query.append(logicalNameCol);
		query.append(", "); //$NON-NLS-1$
		query.append(physicalNameCol);
		query.append(" FROM "); //$NON-NLS-1$
		query.append(tableMap.getQualifiedName());
		
		PreparedStatement ps = connection.prepareStatement(query.toString());
		try {
			ResultSet rs = ps.executeQuery();
			try {
				while(rs.next()){
					// The key is the physical schema name and the logical table name joined by a
					// dot, e.g. schema "JAZZ" and table "ITEM" give "JAZZ.ITEM"; a lookup must
					// build keys the same way.
					result.put(rs.getString(1) + "." + rs.getString(2), rs.getString(3)); //$NON-NLS-1$
				}
				rs.close();rs=null;
			} finally {
				if(rs!=null) try{rs.close();}catch(SQLException e){}
			}
			ps.close(); ps=null;
		} finally {
			if(ps!=null) try{ps.close();}catch(SQLException e){}
		}
		
		return result;
	}
	

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.AbstractService#deactivate()
	 */
	@Override
	protected void deactivate() {
		globallyUsedNames =null;
		globalLogicalTableNameToPhysicalName = null;
		globalIndexMap = null;
		globalKeyMap = null;
		globallyUsedSchema = null;
		super.deactivate();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#getGenerationContext()
	 */
	public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) {
		if (getDbProvider().useSingleSchema()) {
			return new SingleSchemaGenerationContext(this, 
					logicalSchemaName, 
					packageUri, 
					globallyUsedNames,
					globalLogicalTableNameToPhysicalName,
					globalIndexMap,
					globalKeyMap);
		}
		return new GenerationContext(this, logicalSchemaName, packageUri);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#getDbProvider()
	 */
	public IDbProvider getDbProvider() {
		return getConnectionPoolService().getProvider();
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#getSchema()
	 */
	public Schema getSchema() {
		return schema;
	}

	/**
	 * @return
	 */
	protected IConnectionPoolService getConnectionPoolService() {
		return getService(IConnectionPoolService.class);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#getSchemaNameForPackage(java.lang.String, java.lang.String)
	 */
	public String getSchemaNameForPackage(final String packageUri, final String logicalName) throws TeamRepositoryException {
		final String schemaPrefix = getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX); 
		IConnectionPoolService connectionService = getConnectionPoolService();
		return connectionService.withCurrentConnection(new IConnectionRunnable<String>() {

			/* (non-Javadoc)
			 * @see com.ibm.team.repository.service.internal.rdb.IConnectionRunnable#run(java.sql.Connection)
			 */
			public String run(Connection txConnection) throws TeamRepositoryException {
				try {
					return getSchemaName(txConnection, packageUri, logicalName, schemaPrefix);
				} catch (SQLException e) {
					throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
				}
			}
		});
	}

	private static String toDbSchemaName(DataTypeMapper mapper, String logicalName, Set<String> usedNames, String schemaPrefix) {
		if (schemaPrefix != null) {
			// A prefix is joined with an underscore, e.g. prefix "P1" and logical name "JAZZ"
			// become "P1_JAZZ", before the mapper makes the name valid and unique.
			logicalName = new StringBuilder(schemaPrefix).append('_').append(logicalName).toString();
		}
		return mapper.asValidSchemaName(logicalName, usedNames);
	}
	
	/**
	 * Look for a schema name that hasn't been used yet and remember it as used. 
	 * @param connection
	 * @param packageURI
	 * @return
	 * @throws SQLException 
	 * @throws TeamRepositoryException 
	 */
	private String getSchemaName(Connection connection, String packageURI, String logicalName, String schemaPrefix) throws SQLException, TeamRepositoryException {
		DataTypeMapper mapper = new DataTypeMapper(getDbProvider());
		String dbName;
		
		// A null package URI, or a database without map tables, is checked only against the
		// in-memory set of schema names this service has handed out.
		if (packageURI == null || !doesPackageMappingTableExist(connection)) { //during setup when the map tables have not yet been created, we don't need to verify the map
			dbName = toDbSchemaName(mapper, logicalName, globallyUsedSchema, schemaPrefix);
		}
		else {
			// A package that was registered before keeps its persisted schema name, and that name
			// is not added to globallyUsedSchema again.
			String persistedName = lookupSchemaNameForPackage(packageURI, connection);
			if (persistedName != null) {
				return persistedName;
			}
			// New names must avoid schemas recorded in the package map, names already given out in
			// this process and, with several schemas, every schema the database reports.
			Set<String> usedSchemas = getUsedSchemaNames(connection);
			dbName = toDbSchemaName(mapper, logicalName, usedSchemas, schemaPrefix);
		}			
		//Should be a valid name that can be persisted for registration
		globallyUsedSchema.add(dbName);
		return dbName;
	}

	/**
	 * Genereate the jazz default schema name
	 * @param connection
	 * @param sysLogicalSchemaName logical name
	 * @param provider
	 * @return
	 * @throws SQLException
	 * @throws TeamRepositoryException
	 */
	public static String getJazzDefaultPhysicalSchemaName(Connection connection, 
			String sysLogicalSchemaName, IDbProvider provider, String schemaPrefix) throws SQLException, TeamRepositoryException {
		
		DataTypeMapper mapper = new DataTypeMapper(provider);
		Set<String> usedSchemas = getMetadataSchemaNames(connection);
		
		Set<String> usedNames = new HashSet<String>();
		for (int tries = 0; tries < MAX_NAMEGUESS_TRIALS; tries++) {
			String candidateName = toDbSchemaName(mapper, sysLogicalSchemaName, usedNames, schemaPrefix);
			// The first candidate is accepted when the provider uses a single schema, when no
			// database schema of that name exists, or when it exists and already holds the package
			// map. Otherwise it is added to usedNames so the mapper yields a different name on the
			// next trial.
			if (provider.useSingleSchema() || !usedSchemas.contains(candidateName) || isValidJazzdDBCandidateName(provider, connection, candidateName)) {
				return candidateName;
			}
			// Without this the mapper would return the same candidate on every trial and the loop
			// would run out without trying another name.
			usedNames.add(candidateName);
		}
		// Reached only after MAX_NAMEGUESS_TRIALS candidates all named an existing schema without
		// a package map.
		throw new TeamRepositoryException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema")); //$NON-NLS-1$
	}

	private static boolean isValidJazzdDBCandidateName(IDbProvider provider,
			Connection connection, String sysSchemaName) throws TeamRepositoryException {
		//recreate just enough schema to perform the check
		Schema schema = createNamedSchema(provider, sysSchemaName);
		DataTypeMapper mapper = new DataTypeMapper(provider);
		TableCreationHelper tch = new TableCreationHelper(mapper, DEFAULT_LOGICAL_SCHEMA_NAME);
		tch.createTable(schema, NONQUALIFIED_PACKAGE_MAP);
		return doesPackageMapExist(schema, provider, connection);
	}

	/**
	 * @param packageURI
	 * @param connection
	 * @return
	 * @throws TeamRepositoryException
	 */
	private String lookupSchemaNameForPackage(String packageURI,
			Connection connection) throws TeamRepositoryException {

		String findPackageQuery = String.format(
				Locale.ENGLISH,
				"SELECT {SCHEMA_NAME} FROM {%s} WHERE {PACKAGE_URI} = ?", //$NON-NLS-1$
				PACKAGE_MAP);
		try {
			PreparedStatement query = connection
					.prepareStatement(this.rewriter
							.rewriteQuery(findPackageQuery));
			try {
				query.setString(1, packageURI);
				ResultSet set = query.executeQuery();
				try {
					if (set.next()) {
						return set.getString(1);
					}
				} finally {
					set.close();
				}
			} finally {
				query.close();
			}
		} catch (SQLException exp) {
			String message = NLS.bind(
					Messages.getServerString("PersistentMappingService.FailedToLookupSchemaName"), packageURI); //$NON-NLS-1$
			throw new TeamRepositoryException(message, exp);
		}
		return null;
	}

	private Iterator<String> lookupAdditionalSchemaNames(Connection connection) throws TeamRepositoryException {

		String findPackageQuery = String.format(Locale.ENGLISH,
				"SELECT {SCHEMA_NAME} FROM {%s}", PACKAGE_MAP); //$NON-NLS-1$
		List<String> schemas = new ArrayList<String>(10);
		try {
			PreparedStatement query = connection
					.prepareStatement(this.rewriter
							.rewriteQuery(findPackageQuery));
			try {
				ResultSet set = query.executeQuery();
				try {
					while(set.next())
					{
						schemas.add(set.getString(1));
					}

				} finally {
					set.close();
				}
			} finally {
				query.close();
			}
		} catch (SQLException e) {
			// this is probably because the package map table does not exist
			String message = Messages.getServerString("PersistentMappingService.FailedToQuerySchemas"); //$NON-NLS-1$
			// The cause is not attached, so callers see only the message.
			throw new TeamRepositoryException(message);
		}
		return schemas.iterator();
	}

	private static Set<String> getMetadataSchemaNames(Connection connection) throws SQLException, TeamRepositoryException {
		Set<String> usedNames = new HashSet<String>();
		ResultSet set = connection.getMetaData().getSchemas();
		try {
			while(set.next())
			{
				String schemaName = set.getString(1);
				usedNames.add(schemaName);
			}
		} finally {
			set.close();
		}
		return usedNames;
	}

	/**
	 * get the schemas used in other previous packages, and also schemas used by metadata
	 * @param connection
	 * @return
	 * @throws SQLException
	 * @throws TeamRepositoryException 
	 */
	public Set<String> getUsedSchemaNames(Connection connection) throws SQLException, TeamRepositoryException {
		Set<String> usedNames = new HashSet<String>();
		if (!getDbProvider().useSingleSchema()) {
			// Database metadata schemas are avoided only when each package gets its own schema.
			usedNames.addAll(getMetadataSchemaNames(connection));
		}
		Iterator<String> packageMapSchemas = lookupAdditionalSchemaNames(connection);
		while(packageMapSchemas.hasNext()){
			usedNames.add(packageMapSchemas.next());
		}
		// Adds names handed out in this process but not yet written to the package map.
		usedNames.addAll(globallyUsedSchema);
		return usedNames;
	}

	public boolean doesPackageMappingTableExist(Connection connection) throws TeamRepositoryException {
		return doesPackageMapExist(this.schema, getDbProvider(), connection);
	}

	/**
	 * @param connection
	 * @param dbProvider
	 * @param schemaPrefix
	 * @return
	 * @throws SQLException
	 * @throws TeamRepositoryException
	 */
	private static Schema createSchema(Connection connection,
			IDbProvider dbProvider, String schemaPrefix) throws SQLException,
			TeamRepositoryException {
		DataTypeMapper mapper = new DataTypeMapper(dbProvider);
		String jazzDefaultSchemaDBName = getJazzDefaultPhysicalSchemaName(connection, DEFAULT_LOGICAL_SCHEMA_NAME, dbProvider, schemaPrefix);
		Schema schema = createNamedSchema(dbProvider,
				jazzDefaultSchemaDBName
				);
		
		TableCreationHelper helper = new TableCreationHelper(mapper, DEFAULT_LOGICAL_SCHEMA_NAME);
		
		/* --------------------------------------------------------
		 * package map table: URI -> schema name
		 */
		
		Table mappingTable = helper.createTable(schema, NONQUALIFIED_PACKAGE_MAP);
		// Map name columns are sized from the provider limits so that any generated name fits.
		int maxSchemaNameLength = dbProvider.getMaxSchemaNameLength();
		int maxTableNameLength = dbProvider.getMaxTableNameLength();

		// PACKAGE_URI
		helper.createStringColumn(mappingTable, "PACKAGE_URI", 1000, true); //$NON-NLS-1$
		
		// SCHEMA_NAME
		Column schemaNameColumn = helper.createStringColumn(mappingTable, "SCHEMA_NAME", maxSchemaNameLength, false); //$NON-NLS-1$
		
		// ORDER
		// Integer reflecting the order in which this package was installed
		// relative to other packages.
		Column orderColumn = helper.createColumn(mappingTable, EcorePackage.eINSTANCE.getEInt(), "ORDER", false); //$NON-NLS-1$

		// Primary key
		helper.addPrimaryKey(mappingTable,new Column[]{schemaNameColumn}); //$NON-NLS-1$

		// Index on ORDER, which getInstalledPackages uses to sort packages by install order.
		helper.addIndex(mappingTable, new Column[] { orderColumn }, "ORDER", true); //$NON-NLS-1$

		/* --------------------------------------------------------
		 * table/view map table: Schema name + logical table name -> physical table/view name + type ('TABLE' or 'VIEW')
		 */
		
		Table tableMapTable = helper.createTable(schema, NONQUALIFIED_TABLE_MAP);

		// SCHEMA_NAME
		schemaNameColumn = helper.createStringColumn(tableMapTable, "SCHEMA_NAME", maxSchemaNameLength, false); //$NON-NLS-1$

		// LOGICAL_TABLE_NAME
		helper.createStringColumn(tableMapTable, "LOGICAL_TABLE_NAME", 1000, false); //$NON-NLS-1$

		// TABLE_NAME
		Column nameColumn = helper.createStringColumn(tableMapTable, "TABLE_NAME", maxTableNameLength, false); //$NON-NLS-1$

		// TYPE
		helper.createStringColumn(tableMapTable, "TYPE", 100, false); //$NON-NLS-1$

		// Primary key
		helper.addPrimaryKey(tableMapTable,new Column[]{schemaNameColumn, nameColumn}); //$NON-NLS-1$
		
		/* --------------------------------------------------------
		 * repository properties table: <key>-<value> pairs associated with the whole repository.
		 */
		
		Table repoPropsTable = helper.createTable(schema, "PROPERTIES"); //$NON-NLS-1$
		// KEY
		Column idColumn = helper.createStringColumn(repoPropsTable, "KEY", 250, false); //$NON-NLS-1$
		// VALUE
		helper.createStringColumn(repoPropsTable, "VALUE", 1000, true); //$NON-NLS-1$
		
		// Primary key
		helper.addPrimaryKey(repoPropsTable,new Column[]{idColumn}); //$NON-NLS-1$
		
		return schema;
	}

	/**
	 * @param dbProvider
	 * @param schemaPhysicalName 
	 */
	private static Schema createNamedSchema(IDbProvider dbProvider, String schemaPhysicalName) {
		Schema schema = RdbFactory.eINSTANCE.createSchema();
		schema.setDbName(schemaPhysicalName);
		schema.setLogicalName(DEFAULT_LOGICAL_SCHEMA_NAME);
		schema.setDbProvider(dbProvider);
		return schema;
	}

	public String getPackageUriForSchema(Connection connection, String schemaName) throws TeamRepositoryException {
		try {
			
			String selectPackageStmt = String
				.format(Locale.ENGLISH,
						"SELECT {PACKAGE_URI} FROM {%s} WHERE {SCHEMA_NAME} = ?", PACKAGE_MAP); //$NON-NLS-1$

			PreparedStatement insert = connection
					.prepareStatement(this.rewriter
							.rewriteQuery(selectPackageStmt));
			try {
				// Schema names are stored upper-cased by savePackageSchema, so the lookup value is
				// upper-cased to match.
				insert.setString(1, schemaName.toUpperCase(Locale.ENGLISH));
				ResultSet set = insert.executeQuery();
				try {
					if(set.next()){
						return set.getString(1);
					}
				} finally {
					set.close();
				}
			} finally {
				insert.close();
			}
		} catch (SQLException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getServerString("PersistentMappingService.FailedToLookForDuplicateSchemaNames"), schemaName), e); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Save a new mapping between a package and the names used in the database.
	 * 
	 * @param packageURI
	 * @throws TeamRepositoryException
	 */
	public void savePackageSchema(Connection connection, String packageURI, Schema schema)
			throws TeamRepositoryException {
		
		// Upper-cased so that later lookups and getPackageUriForSchema match regardless of the
		// case the mapper produced.
		String schemaName = schema.getDbName().toUpperCase(Locale.ENGLISH);
		
		// Table and view mappings are written before the package row; any failure throws before
		// the package is registered.
		for (Table table : schema.getTables()) {
			saveTableOrViewName(connection, schemaName, table, "TABLE");
		}
		
		
		for (View view : schema.getViews()) {
			saveTableOrViewName(connection, schemaName, view, "VIEW");
		}
		
		// The new package gets the next order value, e.g. 3 when the current maximum is 2. On an
		// empty map MAX returns SQL NULL, getInt reads it as 0, and the first package gets 1.
		int maxOrder = getMaxOrder(connection);
		
		String insertPackageStmt = String.format(Locale.ENGLISH,
				"INSERT INTO {%s} ({PACKAGE_URI}, {SCHEMA_NAME}, {ORDER}) VALUES (?, ?, ?)", //$NON-NLS-1$
				PACKAGE_MAP);
		try {
			PreparedStatement insert = connection.prepareStatement(this.rewriter
					.rewriteQuery(insertPackageStmt));
			try {
				insert.setString(1, packageURI);
				insert.setString(2, schemaName);
				insert.setInt(3, maxOrder + 1);
				insert.execute();
			} finally {
				insert.close();
			}
		} catch (SQLException e) {
			String message = NLS
					.bind(
							Messages.getServerString("PersistentMappingService.FailedToSaveSchemaNameMapping"), //$NON-NLS-1$
							schemaName, packageURI);
			throw new TeamRepositoryException(message, e);
		}
	}
	
	/**
	 * Save a new mapping between a package and the table name used in the database.
	 * @param connection
	 * @param schemaName must be upper case
	 * @param table
	 * @throws TeamRepositoryException
	 */
	public void saveTableName(Connection connection, String schemaName, Table table) throws TeamRepositoryException{
		saveTableOrViewName(connection, schemaName, table, "TABLE"); //$NON-NLS-1$
	}
	
	public void saveViewName(Connection connection, String schemaName, View view) throws TeamRepositoryException{
		saveTableOrViewName(connection, schemaName, view, "VIEW"); //$NON-NLS-1$
	}
	
	public void deleteTableName(Connection connection, String schemaName, String tableName) throws TeamRepositoryException{
		String deleteStmt = String
			.format(Locale.ENGLISH,
					"DELETE FROM {%s} WHERE SCHEMA_NAME=? and TABLE_NAME=?", //$NON-NLS-1$
					TABLE_MAP);
		try {
			PreparedStatement delete = connection.prepareStatement(this.rewriter
					.rewriteQuery(deleteStmt));
			try {
				delete.setString(1, schemaName);
				delete.setString(2, tableName);
				delete.execute();
			} finally {
				delete.close();
			}
		} catch (SQLException e) {
			StringBuffer qualifiedTableName = new StringBuffer(schemaName.length() + 1 + tableName.length());
			qualifiedTableName.append(schemaName).append('.').append(tableName);
			String message = NLS.bind(Messages.getServerString("PersistentMappingService.FailedToDeleteTableMap"), qualifiedTableName); //$NON-NLS-1$
			throw new TeamRepositoryException(message, e);
		}
	}
	
	/**
	 * 
	 * @param connection
	 * @param schemaName
	 * @param tableOrView
	 * @param type 'TABLE' or 'VIEW'
	 * @throws TeamRepositoryException
	 */
	public void saveTableOrViewName(Connection connection, String schemaName, DbElement tableOrView, String type) throws TeamRepositoryException{
		String insertPackageStmt = String
			.format(Locale.ENGLISH,
					"INSERT INTO {%s} ({SCHEMA_NAME}, {LOGICAL_TABLE_NAME}, {TABLE_NAME}, {TYPE}) VALUES (?, ?, ?, ?)", //$NON-NLS-1$
					TABLE_MAP);
		try {
			PreparedStatement insert = connection.prepareStatement(this.rewriter
					.rewriteQuery(insertPackageStmt));
			try {
				insert.setString(1, schemaName);
				// Logical and physical names are upper-cased so they match the upper-cased schema
				// name used in lookups.
				insert.setString(2, tableOrView.getLogicalName().toUpperCase(Locale.ENGLISH));
				insert.setString(3, tableOrView.getDbName().toUpperCase(Locale.ENGLISH));
				insert.setString(4, type);
				insert.execute();
			} finally {
				insert.close();
			}
		} catch (SQLException e) {
			String message = Messages.getServerString("PersistentMappingService.FailedToSaveTableMap"); //$NON-NLS-1$
			throw new TeamRepositoryException(message, e);
		}
	}

	/**
	 * @param connection
	 * @return
	 * @throws TeamRepositoryException
	 */
	private int getMaxOrder(Connection connection)
			throws TeamRepositoryException {
		String queryOrderStmt = String.format(Locale.ENGLISH,
				"SELECT MAX({ORDER}) FROM {%s}", PACKAGE_MAP); //$NON-NLS-1$
		try {
			PreparedStatement query = connection
					.prepareStatement(this.rewriter
							.rewriteQuery(queryOrderStmt));
			try {
				ResultSet set = query.executeQuery();
				try {
					if (set.next()) {
						return set.getInt(1);
					}
				} finally {
					set.close();
				}
			} finally {
				query.close();
			}
		} catch (SQLException e) {
			String message = Messages
					.getServerString("PersistentMappingService.FailedToQueryPackageMapOrder"); //$NON-NLS-1$
			throw new TeamRepositoryException(message, e);
		}
		// Reached only when the result has no row.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#getInstalledPackages()
	 */
	public List<String> getInstalledPackages() throws TeamRepositoryException {
		// This check opens and releases its own pooled connection before the main query takes
		// another one.
		if (!doesPackageMapExist()) {
			return Collections.emptyList();
		}
		IConnectionPoolService connectionService = getConnectionPoolService();
		IConnectionPool pool = connectionService.getConnectionPool();
		Connection connection = pool.getConnection();
		try {
			Schema masterSchema = getSchema();
			final List<String> installedPackages = new ArrayList<String>(20);
			try {
				PreparedStatement statement = connection.prepareStatement(this.rewriter
						.rewriteQuery(SELECT_NOT_SCHEMA));
				try {
					// Rows for the system schema itself are excluded, so only contributed packages
					// are listed, newest first by ORDER.
					statement.setString(1, masterSchema.getDbName());
					ResultSet set = statement.executeQuery();
					try {
						while (set.next()) {
							String packageURI = set.getString(2);
							// Rows with a null PACKAGE_URI are skipped, since that column is
							// created nullable.
							if (packageURI != null) {
								installedPackages.add(packageURI);
							}
						}
					} finally {
						set.close();
					}
				} finally {
					statement.close();
				}
				return installedPackages;
			} catch (SQLException e) {
				throw new InternalRepositoryException(e);
			}
		} finally {
			pool.releaseConnection(connection);
		}
	}

	/**
	 * Check whether the database tables for managing packages with their schemas exist.
	 * @return true if the tables have been created and false otherwise.
	 * @throws TeamRepositoryException 
	 */
	public boolean doesPackageMapExist() throws TeamRepositoryException {
		IConnectionPoolService connectionService = getConnectionPoolService();
		IConnectionPool pool = connectionService.getConnectionPool();
		Connection connection = pool.getConnection();
		try {
			return doesPackageMapExist(getDbProvider(), connection);
		} finally {
			pool.releaseConnection(connection);
		}
	}

	/**
	 * Check whether the database tables for managing packages with their schemas exist.
	 * @return true if the tables have been created and false otherwise.
	 * @throws InternalRepositoryException 
	 */
	public static boolean doesPackageMapExist(IDbProvider provider, Connection connection) throws InternalRepositoryException {
		// Builds a fresh schema descriptor, which lists database schemas and may probe for a name,
		// instead of using the cached one.
		return doesPackageMapExist(createSchema(connection, provider), provider, connection);
	}

	/**
	 * Check whether the database tables for managing packages with their schemas exist.
	 * @return true if the tables have been created and false otherwise.
	 * @throws InternalRepositoryException 
	 */
	public static boolean doesPackageMapExist(Schema schema, IDbProvider provider, Connection connection) throws InternalRepositoryException {
		try {
			ITable table = schema.getTable(NONQUALIFIED_PACKAGE_MAP);
			return provider.doesTableExist(table, connection);
		} catch (TeamRepositoryException e) {
			throw new InternalRepositoryException(Messages.getServerString("PersistentMappingService.FailedToDetectPackageToSchemaMap"), e);
		}
	}
	
	/**
	 * Check whether the create schema transaction has partially run in the database.
	 * @return true if the JAZZ tables exist and the REPO_PROPERTIES_OPERATION_IN_PROGRESS value
	 * is set to the create schema operation.
	 * @throws TeamRepositoryException 
	 */
	public boolean isDatabasePartiallyCreated() throws TeamRepositoryException {
		IConnectionPoolService connectionService = getConnectionPoolService();
		IConnectionPool pool = connectionService.getConnectionPool();
		Connection connection = pool.getConnection();
		try {
			return isDatabasePartiallyCreated(getDbProvider(), connection);
		} finally {
			pool.releaseConnection(connection);
		}
	}
	
	/**
	 * Check whether the create schema transaction has partially run in the database.
	 * @return true if the JAZZ tables exist and the REPO_PROPERTIES_OPERATION_IN_PROGRESS value
	 * is set to the create schema operation.
	 * @throws InternalRepositoryException 
	 */
	public static boolean isDatabasePartiallyCreated(IDbProvider provider, Connection sqlConnection)
		throws InternalRepositoryException {
		// If the JAZZ tables do not exist, then the database has not been created so it is not
		// partially created yet.
		if (!doesPackageMapExist(provider, sqlConnection)) return false;

		// If the table exists, Check this repo's properties table for the repository operation in progress 
		String operation = getDatabaseOperationInProgress(provider, sqlConnection);
		// Only this exact literal counts as partially created; any other stored value, including
		// REPO_PROPERTIES_OPERATION_COMPLETE or a missing key, yields false.
		return ("Create Schema in Progress".equals(operation));
	}

	/**
	 * Check the RepoProperties table for the operation in progress.  This method takes in an SQL connection for
	 * cases when the connection pool is not yet available. 
	 * @param sqlConnection An SQL connection to a database the JAZZ tables may exist in.
	 * @return The string constant for the operation in progress, or
	 * REPO_PROPERTIES_OPERATION_COMPLETE if the properties table does not exist or has no such entry.
	 * @throws InternalRepositoryException if the properties cannot be read.
	 */
	private static String getDatabaseOperationInProgress(IDbProvider provider, Connection sqlConnection)
		throws InternalRepositoryException {
		// Build the JAZZ schema descriptor
		Schema jazzSchema = PersistentMappingService.createSchema(sqlConnection, provider);
		// Get the repository properties table for this schema
		Table propertiesTable = jazzSchema.getTable("PROPERTIES");
		// Default to a complete database
		String previousValue = REPO_PROPERTIES_OPERATION_COMPLETE;
		try {
            if (provider.doesTableExist(propertiesTable, sqlConnection))
            {
                RepoProperties repoProperties = new RepoProperties(new RepositoryQueryRewriter(jazzSchema),
                                                                   sqlConnection);
                if (repoProperties.containsKey(REPO_PROPERTIES_OPERATION_IN_PROGRESS)) {
                	previousValue = repoProperties.get(REPO_PROPERTIES_OPERATION_IN_PROGRESS);
                }
            }
        } catch (TeamRepositoryException e)
        {
        	throw new InternalRepositoryException(Messages.getServerString("PersistentMappingService.FailedToDetectTableCreationProgress"), e);
        }
		return previousValue;
	}
	
	public String setDatabaseOperationInProgress(Connection txConnection, IDbProvider provider, String operationType,
			boolean isDone) throws TeamRepositoryException {
		Schema jazzSchema = getSchema();
		// Get the repository properties table for this schema
		Table propertiesTable = jazzSchema.getTable("PROPERTIES");
		// Only record the operation if the properties table exists.
		String previousValue = null;
        // Nothing is recorded before the properties table exists, and null is returned in that
        // case.
        if (provider.doesTableExist(propertiesTable, txConnection))
        {
            String currentValue = operationType;
            // A finished operation is stored as REPO_PROPERTIES_OPERATION_COMPLETE rather than its
            // own name.
            if (isDone) currentValue = REPO_PROPERTIES_OPERATION_COMPLETE;

            // If the table exists, Check this repo's properties table for the repository operation in progress 
            RepoProperties repoProperties = new RepoProperties(new RepositoryQueryRewriter(jazzSchema), txConnection);
            if (repoProperties.containsKey(REPO_PROPERTIES_OPERATION_IN_PROGRESS)) {
            	previousValue = repoProperties.get(REPO_PROPERTIES_OPERATION_IN_PROGRESS);
                // If we have a different operation in progress then log a warning message
                if (!isOperationCompletedValue(previousValue) && !isOperationCompletedValue(currentValue)) {
                	String msg = NLS.bind(Messages.getServerString("PersistentMappingService.DatabaseOperationMayHaveNotCompleted"), previousValue);
                	getLog().warn(msg);
                }
            }
            // Set the value of the property to the passed in operation type
            repoProperties.put(REPO_PROPERTIES_OPERATION_IN_PROGRESS, currentValue);
        }
		return previousValue;
	}
	
	// An empty string and REPO_PROPERTIES_OPERATION_COMPLETE both count as completed; null does
	// not.
	private boolean isOperationCompletedValue(String value) {
		if ("".equals(value)) {
			return true;
		}
		if (REPO_PROPERTIES_OPERATION_COMPLETE.equals(value)) {
			return true;
		}
		return false;
	}

	/**
	 * Go through the schema registry database and create entries in the DBDD for anything
	 * that looks like it was added for a contributed schema and that doesn't already have
	 * an entry in the DBDD.
	 */
	public void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException {
		Schema mapSchema = getSchema();
		Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP); //$NON-NLS-1$
		
		final String schemaPrefix = getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX);
		final String jazzTableMapTable = tableMap.getQualifiedName();
		final String tableMapTableNameCol = tableMap.getColumnName("TABLE_NAME");
		final String tableMapSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME");
		final String tableMapLogicalTableNameCol = tableMap.getColumnName("LOGICAL_TABLE_NAME");
		final String tableMapTypeCol = tableMap.getColumnName("TYPE");
		IConnectionPoolService connectionService = getConnectionPoolService();
		connectionService.withCurrentConnection(new IConnectionRunnable<Object>() {

			public Object run(Connection txConnection) throws TeamRepositoryException {
				try {
					getDbProvider().fixDatabaseMetadataForContributedSchemas(txConnection, schemaPrefix, jazzTableMapTable, tableMapTableNameCol, tableMapSchemaNameCol, tableMapLogicalTableNameCol, tableMapTypeCol);
				} catch (SQLException e) {
					throw new TeamRepositoryException(e);
				}
				return null;
			}
		});
		
		// Now recompute the list of used schemas and table names, since we've reconciled with the DBDD.
		reset();
	}
}
