/*
 * Keeps the stored mapping between package URIs, physical database schema names and physical table
 * or view names. The mapping lives in the PACKAGE_MAP, TABLE_MAP and PROPERTIES tables of a system
 * schema, whose model createSchema builds in memory. On activation, reset builds that model on a
 * pooled connection, and the RepositoryQueryRewriter resolves the braced placeholders in every
 * query template against it, so reset must run before any lookup or insert. When the provider uses
 * a single schema, reset also caches every table, index and key name so generation contexts can
 * avoid collisions across packages. PROPERTIES records which database operation is in progress, so
 * a create that stopped partway can be detected.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.internal.registry.ServiceConfiguration;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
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

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Service for reading/writing the schema name for packages
 */
public class PersistentMappingService extends AbstractService implements IPersistentMappingService {

    /**
     * System schema model holding the three mapping tables. It is replaced on each reset and
     * returned by getSchema.
     */
    private Schema schema;
    /**
     * Resolves the braced table and column tokens in query templates against the schema model. It
     * is rebuilt at the end of every reset, after the schema it depends on.
     */
    private RepositoryQueryRewriter rewriter;
    /**
     * Filled only in single-schema mode, and null otherwise. It unites the physical table names,
     * index names and key names already present, so one set can check a new name against all three
     * kinds.
     */
    private HashSet<String> globallyUsedNames;
    /**
     * Filled only in single-schema mode. Each key is the physical schema name, a dot and the
     * logical table name, mapped to the physical table name. A TABLE_MAP row with SCHEMA_NAME "A",
     * LOGICAL_TABLE_NAME "B" and TABLE_NAME "C" becomes the entry "A.B" -> "C".
     */
    private HashMap<String, String> globalLogicalTableNameToPhysicalName;
    /**
     * Index names per table as the provider reports them across the shared schema. Filled only in
     * single-schema mode.
     */
    private Map<String, Map<IndexDescriptor, String>> globalIndexMap;
    /**
     * Key names as reported by the provider for the shared schema. Filled only in single-schema
     * mode.
     */
    private Map<String, String> globalKeyMap;
    /**
     * Physical schema names taken in this activation, seeded with the system schema's own name. It
     * is the only collision set when a package URI is unknown, and it is merged into
     * getUsedSchemaNames otherwise.
     */
    private HashSet<String> globallyUsedSchema;

    /**
     * Qualified logical name that query templates place inside braces, for the rewriter to
     * resolve.
     */
    public static final String PACKAGE_MAP = "JAZZ.PACKAGE_MAP"; //$NON-NLS-1$
    private static final String TABLE_MAP = "JAZZ.TABLE_MAP"; //$NON-NLS-1$
    private static final String DEFAULT_LOGICAL_SCHEMA_NAME = "JAZZ"; //$NON-NLS-1$

    /**
     * Lists schema/package pairs newest first by ORDER, leaving out the schema passed as the
     * parameter. getInstalledPackages binds the system schema's own name to exclude its row.
     */
    private static final String SELECT_NOT_SCHEMA =
        "SELECT {SCHEMA_NAME}, {PACKAGE_URI} FROM {JAZZ.PACKAGE_MAP} WHERE NOT {SCHEMA_NAME} = ? ORDER BY {ORDER} DESC"; //$NON-NLS-1$

    /**
     * Unqualified names used to look tables up in the Schema model, unlike the qualified forms
     * used inside query templates.
     */
    private static final String NONQUALIFIED_PACKAGE_MAP = "PACKAGE_MAP"; //$NON-NLS-1$
    private static final String NONQUALIFIED_TABLE_MAP = "TABLE_MAP"; //$NON-NLS-1$

    /**
     * Configuration key. When set, its value and an underscore are put in front of every logical
     * schema name before it is mapped to a physical name.
     */
    private static final String CONFIG_PROPERTY_DB_SCHEMA_PREFIX = "db.schemaPrefix"; //$NON-NLS-1$

    /**
     * Upper bound on candidate names tried by getJazzDefaultPhysicalSchemaName; once all are
     * rejected, it throws.
     */
    private static final int MAX_NAMEGUESS_TRIALS = 1000;

    /**
     * PROPERTIES key whose value names the database operation currently running.
     */
    private static final String REPO_PROPERTIES_OPERATION_IN_PROGRESS =
        "db.OperationInProgress"; //$NON-NLS-1$

    /**
     * Value stored under the in-progress key once an operation finishes. It is also the default
     * reported when no value is stored.
     */
    private static final String REPO_PROPERTIES_OPERATION_COMPLETE =
        "operationComplete"; //$NON-NLS-1$

    /**
     * Reads the schema prefix from this class's service configuration and builds the system schema
     * model. Any Throwable, whether from reading the configuration or from querying the database,
     * is wrapped in one InternalRepositoryException.
     */
    public static Schema createSchema(Connection connection, IDbProvider dbProvider) throws InternalRepositoryException {
        ServiceConfiguration config = OsgiServicesManager.INSTANCE.getServiceConfigurationForImplementation(PersistentMappingService.class.getName());
        try {
            String prefix = (String) config.getPropertiesMap().get(CONFIG_PROPERTY_DB_SCHEMA_PREFIX);
            return createSchema(connection, dbProvider, prefix);
        }
        catch (Throwable e) {
            throw new InternalRepositoryException("The schema mapping for the package mapping table could not be created", e);
        }
    }

    @Override
    protected void activate() {
        // The base activation runs first, and reset then makes the schema and rewriter available
        // before any service method is called.
        super.activate();
        reset();
    }

    /**
     * Rebuilds the schema model and the caches on one pooled connection. SQL, mapping and
     * repository failures all become a RuntimeException with the same message, so a failed reset
     * fails activation. The connection is released in the finally block on every path.
     */
    private void reset() {
        // Since we are performing a reset, invalidate all our cached names/indexes and recreate them.
        // Callers who were using these cached values are responsible for flushing/invaliding them
        globallyUsedNames = null;
        globalLogicalTableNameToPhysicalName = null;
        globalIndexMap = null;
        globalKeyMap = null;
        globallyUsedSchema = null;

        // Both start as null so the finally block can tell whether a connection was ever obtained.
        IConnectionPool pool = null;
        Connection connection = null;
        try {
            IConnectionPoolService connectionService = getConnectionPoolService();
            pool = connectionService.getConnectionPool();
            connection = pool.getConnection();
            IDbProvider provider = connectionService.getProvider();
            // Create a fully qualified schema
            schema= createSchema(connection, provider, getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX));

            // Reseeded with only the new system schema's name, so names handed out before the
            // reset are forgotten.
            globallyUsedSchema = new HashSet<String>();
            globallyUsedSchema.add(schema.getDbName());

            // All contributed tables share one schema here, so their table, index and key names
            // must be unique across packages and not just within one.
            if (provider.useSingleSchema()) {
                // cache some global information which will be necessary for contributing tables
                // but needs to be global since we're creating them all in the same schema

                globalLogicalTableNameToPhysicalName = getGlobalLogicalToPhysicalMap(connection, provider, schema);

                globalIndexMap = new HashMap<String, Map<IndexDescriptor,String>>();
                globalKeyMap = new HashMap<String, String>();
                // Passes null where getIndexAndKeyMapForSchema passes a caller's schema name. The
                // results fill the two global maps in place.
                doGetIndexAndKeyMapForSchema(provider, schema, connection, null, globalIndexMap, globalKeyMap);

                // Seeded from the physical table names, then extended with every index name and
                // key name, so a single lookup covers all of them.
                globallyUsedNames = new HashSet<String>(globalLogicalTableNameToPhysicalName.values());
                for (Map<IndexDescriptor,String> idxMap : globalIndexMap.values())
                    globallyUsedNames.addAll(idxMap.values());
                globallyUsedNames.addAll(globalKeyMap.values());
            }
        } catch(MappingException e) {
            // The three catch blocks wrap different exception types with the same message.
            throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
        } catch (SQLException e) {
            throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema"), e); //$NON-NLS-1$
        } finally {
            // The connection is assigned only after pool, so pool is set whenever this release
            // runs.
            if (connection != null)
                pool.releaseConnection(connection);
        }

        // The rewriter must use the physical schema name, which may carry the 'schemaPrefix'
        rewriter = new RepositoryQueryRewriter(schema);
    }

    /**
     * Runs on the caller's current connection and uses the cached schema model. It returns an
     * empty map when PACKAGE_MAP does not exist; otherwise it maps logical to physical table names
     * for the TABLE_MAP rows of the given physical schema. If two rows share a logical name, the
     * later row read overwrites the earlier one.
     */
    @Override
    public Map</*logical table name*/ String, /*physical table name*/ String> getTablesMapForSchema(final String physicalSchemaName) throws TeamRepositoryException {
        IConnectionPoolService connectionService = getConnectionPoolService();
        return connectionService.withCurrentConnection(new IConnectionRunnable<HashMap<String, String>>() {
            @Override
            public HashMap<String, String> run(Connection connection) throws TeamRepositoryException {
                try {
                    Schema mapSchema = getSchema();
                    IDbProvider provider = getDbProvider();

                    HashMap<String, String> result = new HashMap<String, String>();
                    // The existence of PACKAGE_MAP stands in for the mapping tables having been
                    // created, so TABLE_MAP is only queried after this check.
                    if (!doesPackageMapExist(mapSchema, provider, connection))
                        return result;

                    Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP);
                    // Column names come from the table model rather than literals, because the
                    // physical names are produced by the mapper.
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
                    query.append(" WHERE "); //$NON-NLS-1$
                    query.append(physicalSchemaNameCol);
                    query.append(" = ?"); //$NON-NLS-1$

                    // The schema name is bound as a parameter rather than concatenated into the
                    // SQL text.
                    PreparedStatement ps = connection.prepareStatement(query.toString());
                    try {
                        ps.setString(1, physicalSchemaName);
                        ResultSet rs = ps.executeQuery();
                        try {
                            while(rs.next()) {
                                result.put(rs.getString(1), rs.getString(2));
                            }
                            // On the normal path, closing here lets a close failure propagate and
                            // nulls the reference. The finally block then closes only after an
                            // earlier failure, and swallows any close error so the original
                            // exception is not hidden.
                            rs.close(); rs = null;
                        } finally {
                            if (rs != null) try { rs.close(); } catch(SQLException e) { }
                        }
                        ps.close(); ps = null;
                    } finally {
                        if (ps != null) try { ps.close(); } catch(SQLException e) { }
                    }
                    return result;
                } catch (SQLException e) {
                    // SQL failures surface as a MappingException with the schema-name message.
                    throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Fills the caller's index and key maps through the provider. When PACKAGE_MAP is absent it
     * returns early and leaves both maps untouched.
     */
    private void doGetIndexAndKeyMapForSchema(IDbProvider provider, Schema mapSchema, Connection connection,
            String schemaName, Map<String, Map<IndexDescriptor,String>> indexMap, Map<String, String> keyMap)
            throws TeamRepositoryException {
        try {
            if (!doesPackageMapExist(mapSchema, provider, connection))
                return;

            Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP);
            String physicalSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
            String physicalNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$

            provider.getIndexDescriptorAndKeyMapForSchema(connection, schemaName, tableMap.getQualifiedName(), physicalNameCol, physicalSchemaNameCol, indexMap, keyMap);

        } catch (SQLException e) {
            throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
        }
    }

    /**
     * Public entry point that runs on the caller's current connection with the cached schema model
     * and the provider's result written into the given maps.
     */
    @Override
    public void getIndexAndKeyMapForSchema(final String schemaName, final Map<String, Map<IndexDescriptor,String>> indexMap, final Map<String, String> keyMap) throws TeamRepositoryException {
        IConnectionPoolService connectionService = getConnectionPoolService();
        connectionService.withCurrentConnection(new IConnectionRunnable<Object>() {
            @Override
            public Object run(Connection connection) throws TeamRepositoryException {
                IDbProvider provider = getDbProvider();
                Schema mapSchema = getSchema();
                doGetIndexAndKeyMapForSchema(provider, mapSchema, connection, schemaName, indexMap, keyMap);
                return null;
            }
        });
    }

    /**
     * Reads every TABLE_MAP row across all schemas into the composite-key map described at the
     * global cache field. SQLException is thrown as is, and reset wraps it.
     */
    private HashMap<String, String> getGlobalLogicalToPhysicalMap(Connection connection, IDbProvider provider, Schema mapSchema) throws TeamRepositoryException, SQLException {
        HashMap<String, String> result = new HashMap<String, String>();
        if (!doesPackageMapExist(mapSchema, provider, connection))
            return result;

        Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP);
        String physicalSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
        String logicalNameCol = tableMap.getColumnName("LOGICAL_TABLE_NAME"); //$NON-NLS-1$
        String physicalNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$

        StringBuilder query = new StringBuilder();
        query.append("SELECT "); //$NON-NLS-1$
        query.append(physicalSchemaNameCol);
        query.append(", "); //$NON-NLS-1$
        query.append(logicalNameCol);
        query.append(", "); //$NON-NLS-1$
        query.append(physicalNameCol);
        query.append(" FROM "); //$NON-NLS-1$
        query.append(tableMap.getQualifiedName());

        PreparedStatement ps = connection.prepareStatement(query.toString());
        try {
            ResultSet rs = ps.executeQuery();
            try {
                while(rs.next()) {
                    // Example: the row ("S", "ITEMS", "ITEMS_1") becomes the entry "S.ITEMS" ->
                    // "ITEMS_1".
                    result.put(rs.getString(1)+"."+rs.getString(2), rs.getString(3)); //$NON-NLS-1$
                }
                rs.close(); rs = null;
            } finally {
                if (rs != null) try { rs.close(); } catch(SQLException e) { }
            }
            ps.close(); ps = null;
        } finally {
            if (ps != null) try { ps.close(); } catch(SQLException e) { }
        }
        return result;
    }

    /**
     * Drops the name caches before the base deactivation. The schema and rewriter fields are left
     * as they are.
     */
    @Override
    protected void deactivate() {
        globallyUsedNames = null;
        globalLogicalTableNameToPhysicalName = null;
        globalIndexMap = null;
        globalKeyMap = null;
        globallyUsedSchema = null;
        super.deactivate();
    }

    /**
     * In single-schema mode the context receives the cached global names and maps so it can check
     * against all packages. Otherwise each package gets a plain context bound to this service.
     */
    @Override
    public GenerationContext getGenerationContext(String logicalSchemaName, String packageUri) {
        if (getDbProvider().useSingleSchema())
            return new SingleSchemaGenerationContext(this, logicalSchemaName, packageUri, globallyUsedNames, globalLogicalTableNameToPhysicalName, globalIndexMap, globalKeyMap);
        else
            return new GenerationContext(this, logicalSchemaName, packageUri);
    }

    @Override
    public IDbProvider getDbProvider() {
        return getConnectionPoolService().getProvider();
    }

    @Override
    public Schema getSchema() {
        return this.schema;
    }

    /**
     * Looked up on each call rather than held in a field.
     */
    protected IConnectionPoolService getConnectionPoolService() {
        return getService(IConnectionPoolService.class);
    }

    /**
     * Reads the schema prefix once, then resolves the name on the caller's current connection. SQL
     * failures become a MappingException.
     */
    @Override
    public String getSchemaNameForPackage(final String packageUri, final String logicalName) throws TeamRepositoryException {
        final String schemaPrefix= getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX);
        IConnectionPoolService connectionService= getConnectionPoolService();

        return connectionService.withCurrentConnection(new IConnectionRunnable<String>() {
            @Override
            public String run(Connection txConnection) throws TeamRepositoryException {
                try {
                    return getSchemaName(txConnection, packageUri, logicalName, schemaPrefix);
                } catch(SQLException e) {
                    throw new MappingException(Messages.getServerString("PersistentMappingService.FailedToGenerateSchemaName"), e); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Example: prefix "DEV" and logical name "FOO" give "DEV_FOO" before the mapper turns it into
     * a valid schema name. A null prefix passes the logical name through unchanged. The used-name
     * set goes to the mapper along with it.
     */
    private static String toDbSchemaName(DataTypeMapper mapper, String logicalName, Set<String> usedNames, String schemaPrefix) {
        if (schemaPrefix != null)
            logicalName= new StringBuilder(schemaPrefix).append('_').append(logicalName).toString();
        return mapper.asValidSchemaName(logicalName, usedNames);
    }

    /**
     * A name already stored for the package is returned as it is. Otherwise a new name is
     * generated against every known schema name, or against only this activation's names when the
     * package URI is null or PACKAGE_MAP is missing.
     */
    private String getSchemaName(Connection connection, String packageURI, String logicalName, String schemaPrefix) throws SQLException, TeamRepositoryException {
        DataTypeMapper mapper = new DataTypeMapper(getDbProvider());

        String dbName;
        // packageURI might be null if it cannot be determined
        if (packageURI != null && doesPackageMappingTableExist(connection)) {
            // A persisted name returns before the add below, so it is not put into
            // globallyUsedSchema.
            String persistedName = lookupSchemaNameForPackage(packageURI, connection);
            if (persistedName != null) {
                return persistedName;
            }

            // Collects names from database metadata, PACKAGE_MAP and this activation, so the new
            // name avoids all three.
            Set<String> usedSchemas = getUsedSchemaNames(connection);
            dbName = toDbSchemaName(mapper, logicalName, usedSchemas, schemaPrefix);
        } else {
            // packageURI is not known. Use a non-persistent approach to ensure
            // unique schema names
            dbName = toDbSchemaName(mapper, logicalName, globallyUsedSchema, schemaPrefix);
        }

        // Recording the name here keeps later calls in the same activation from reusing it before
        // it is saved to PACKAGE_MAP.
        globallyUsedSchema.add(dbName);

        return dbName;
    }

    /**
     * Tries successive candidate names for the system schema. In single-schema mode the first
     * candidate is returned at once. Otherwise a candidate not among the database's schemas is
     * returned. A candidate that is among them is accepted only if it already holds a PACKAGE_MAP
     * table, so an existing system schema is reused.
     */
    public static String getJazzDefaultPhysicalSchemaName(Connection connection, String sysLogicalSchemaName, IDbProvider provider, String schemaPrefix) throws SQLException, TeamRepositoryException {
        DataTypeMapper mapper = new DataTypeMapper(provider);
        Set<String> usedSchemas = getMetadataSchemaNames(connection);
        Set<String> usedNames = new HashSet<String>();
        for(int tries = 0; tries < MAX_NAMEGUESS_TRIALS; tries++) {
            String candidateName = toDbSchemaName(mapper, sysLogicalSchemaName, usedNames, schemaPrefix);
            // A colliding candidate is rejected when its schema has no PACKAGE_MAP, and the loop
            // moves on.
            if (!provider.useSingleSchema() && usedSchemas.contains(candidateName)) {
                // If there collides with a schema found in the metadata, verify if it is a JAZZ generated schema
                if (isValidJazzdDBCandidateName(provider, connection, candidateName)) {
                    return candidateName;
                }
            } else {
                return candidateName;
            }
            // The rejected name joins the set passed to the mapper on the next try, so the next
            // candidate differs from it.
            usedNames.add(candidateName);
        }
        throw new TeamRepositoryException(Messages.getServerString("PersistentMappingService.FailedToCreateSystemSchema")); //$NON-NLS-1$
    }

    /**
     * Builds a throwaway schema model under the candidate physical name that declares only
     * PACKAGE_MAP, then asks the provider whether that table really exists.
     */
    private static boolean isValidJazzdDBCandidateName(IDbProvider provider, Connection connection, String sysSchemaName) throws TeamRepositoryException {
        Schema schema = createNamedSchema(provider, sysSchemaName);
        DataTypeMapper mapper = new DataTypeMapper(provider);
        TableCreationHelper tch = new TableCreationHelper(mapper, DEFAULT_LOGICAL_SCHEMA_NAME);

        tch.createTable(schema, NONQUALIFIED_PACKAGE_MAP);
        return doesPackageMapExist(schema, provider, connection);
    }

    /**
     * Returns SCHEMA_NAME from the first matching PACKAGE_MAP row, or null when no row matches.
     * SQL failures are wrapped with the package URI in the message.
     */
    private String lookupSchemaNameForPackage(String packageURI, Connection connection) throws TeamRepositoryException {
        String findPackageQuery = String.format(Locale.ENGLISH, "SELECT {SCHEMA_NAME} FROM {%s} WHERE {PACKAGE_URI} = ?", PACKAGE_MAP); //$NON-NLS-1$
        try {
            PreparedStatement query = connection.prepareStatement(rewriter.rewriteQuery(findPackageQuery));
            try {
                query.setString(1, packageURI);
                ResultSet set = query.executeQuery();
                try {
                    if (set.next())
                        return set.getString(1);
                }
                finally {
                    set.close();
                }
            } finally {
                query.close();
            }
        }
        catch(SQLException exp) {
            String message = NLS.bind(
                Messages.getServerString("PersistentMappingService.FailedToLookupSchemaName"),  //$NON-NLS-1$
                packageURI);
            throw TeamRepositoryExceptionHelper.wrapException(message, exp);
        }
        return null;
    }

    /**
     * Collects SCHEMA_NAME from every PACKAGE_MAP row. Duplicates are kept here; the set in
     * getUsedSchemaNames merges them.
     */
    private Iterator<String> lookupAdditionalSchemaNames(Connection connection) throws TeamRepositoryException {
        String findPackageQuery = String.format(Locale.ENGLISH, "SELECT {SCHEMA_NAME} FROM {%s}", PACKAGE_MAP); //$NON-NLS-1$
        List<String> schemas = new ArrayList<String>(10);

        try {
            PreparedStatement query = connection.prepareStatement(rewriter.rewriteQuery(findPackageQuery));
            try {
                ResultSet set = query.executeQuery();
                try {
                    while(set.next()) {
                        schemas.add(set.getString(1));
                    }
                }
                finally {
                    set.close();
                }
            } finally {
                query.close();
            }
        }
        catch(SQLException exp) {
            String message = Messages.getServerString("PersistentMappingService.FailedToQuerySchemas"); //$NON-NLS-1$
            throw TeamRepositoryExceptionHelper.wrapException(message, exp);
        }

        return schemas.iterator();
    }

    /**
     * In the JDBC getSchemas result, column 1 holds the schema name.
     */
    private static Set<String> getMetadataSchemaNames(Connection connection) throws SQLException {
        // Get list of used schemas available to the user
        Set<String> usedNames = new HashSet<String>();
        ResultSet set = connection.getMetaData().getSchemas();
        try {
            while(set.next()) {
                usedNames.add(set.getString(1));
            }
        }
        finally {
            set.close();
        }
        return usedNames;
    }

    /**
     * Returns a fresh set on each call, so callers may change it without touching
     * globallyUsedSchema.
     */
    public Set<String> getUsedSchemaNames(Connection connection) throws SQLException, TeamRepositoryException {
        // Collect the schema names already used by the database, the package mapping table and this service
        Set<String> usedNames = new HashSet<String>();

        // In single-schema mode the database's own schema list plays no part in choosing names.
        if (!getDbProvider().useSingleSchema()) {
            usedNames.addAll(getMetadataSchemaNames(connection));
        }

        Iterator<String> packageMapSchemas = lookupAdditionalSchemaNames(connection);
        while(packageMapSchemas.hasNext()) {
            usedNames.add(packageMapSchemas.next());
        }

        usedNames.addAll(globallyUsedSchema);

        return usedNames;
    }

    /**
     * Checks against the cached schema model, so reset must have run before this call.
     */
    public boolean doesPackageMappingTableExist(Connection connection) throws TeamRepositoryException {
        return doesPackageMapExist(this.schema, getDbProvider(), connection);
    }

    /**
     * Chooses the system schema's physical name, then declares in its model PACKAGE_MAP, TABLE_MAP
     * and PROPERTIES with their columns and keys. Every table keeps the logical schema name "JAZZ"
     * whatever physical name was chosen.
     */
    private static Schema createSchema(Connection connection, IDbProvider dbProvider, String schemaPrefix) throws SQLException, TeamRepositoryException {
        DataTypeMapper mapper = new DataTypeMapper(dbProvider);
        String jazzDefaultSchemaDBName = getJazzDefaultPhysicalSchemaName(connection, DEFAULT_LOGICAL_SCHEMA_NAME, dbProvider, schemaPrefix);
        Schema schema = createNamedSchema(dbProvider, jazzDefaultSchemaDBName);
        TableCreationHelper helper = new TableCreationHelper(mapper, DEFAULT_LOGICAL_SCHEMA_NAME);

        // Declaring the mapping table
        Table mappingTable = helper.createTable(schema,NONQUALIFIED_PACKAGE_MAP);
        // The provider's maximum lengths size the name columns so that any legal schema or table
        // name fits.
        int maxSchemaNameLength = dbProvider.getMaxSchemaNameLength();
        int maxTableNameLength = dbProvider.getMaxTableNameLength();
        helper.createStringColumn(mappingTable, "PACKAGE_URI", 1000, true); //$NON-NLS-1$
        Column schemaNameColumn = helper.createStringColumn(mappingTable, "SCHEMA_NAME", maxSchemaNameLength, false); //$NON-NLS-1$

        // Records the order in which the schemas were created
        Column orderColumn = helper.createColumn(mappingTable, EcorePackage.eINSTANCE.getEInt(), "ORDER", false); //$NON-NLS-1$
        // With SCHEMA_NAME as the primary key, each physical schema can appear in PACKAGE_MAP only
        // once.
        helper.addPrimaryKey(mappingTable, new Column[] {schemaNameColumn});
        // The index on ORDER supports the ORDER BY query that lists installed packages newest
        // first.
        helper.addIndex(mappingTable, new Column[] {orderColumn}, "ORDER", true); //$NON-NLS-1$

        // Declaring the table map table
        Table tableMapTable = helper.createTable(schema, NONQUALIFIED_TABLE_MAP);
        schemaNameColumn = helper.createStringColumn(tableMapTable, "SCHEMA_NAME", maxSchemaNameLength, false); //$NON-NLS-1$
        helper.createStringColumn(tableMapTable, "LOGICAL_TABLE_NAME", 1000, false); //$NON-NLS-1$
        Column nameColumn = helper.createStringColumn(tableMapTable, "TABLE_NAME", maxTableNameLength, false); //$NON-NLS-1$
        helper.createStringColumn(tableMapTable, "TYPE", 100, false); //$NON-NLS-1$
        // The composite key allows the same table name in different schemas, but a second insert
        // of one schema/table pair fails at the database.
        helper.addPrimaryKey(tableMapTable, new Column[] {schemaNameColumn, nameColumn});

        // Declaring the properties table that stores general properties about the repo.
        Table repoPropsTable = helper.createTable(schema, "PROPERTIES"); //$NON-NLS-1$
        // PROPERTIES is a key/value store; RepoProperties reads and writes it when recording the
        // in-progress operation.
        Column idColumn = helper.createStringColumn(repoPropsTable, "KEY", 250, false); //$NON-NLS-1$
        helper.createStringColumn(repoPropsTable, "VALUE", 1000 /*max value length*/, true); //$NON-NLS-1$
        helper.addPrimaryKey(repoPropsTable, new Column[] {idColumn});

        return schema;
    }

    /**
     * Builds an empty schema model with the given physical name and the fixed logical name "JAZZ".
     */
    private static Schema createNamedSchema(IDbProvider dbProvider, String schemaPhysicalName) {
        Schema schema = RdbFactory.eINSTANCE.createSchema();
        schema.setDbName(schemaPhysicalName);
        schema.setLogicalName("JAZZ"); //$NON-NLS-1$
        schema.setDbProvider(dbProvider);
        return schema;
    }

    /**
     * The schema name is upper-cased in the English locale to match the stored form, which
     * savePackageSchema upper-cases the same way. Returns null when no row matches.
     */
    @Override
    public String getPackageUriForSchema(Connection connection, String schemaName) throws TeamRepositoryException {
        try {
            String selectPackageStmt =
                String.format(Locale.ENGLISH, "SELECT {PACKAGE_URI} FROM {%s} WHERE {SCHEMA_NAME} = ?", PACKAGE_MAP); //$NON-NLS-1$
            PreparedStatement insert = connection.prepareStatement(rewriter.rewriteQuery(selectPackageStmt));
            try {
                insert.setString(1, schemaName.toUpperCase(Locale.ENGLISH));
                ResultSet set = insert.executeQuery();
                try {
                    if (set.next()) {
                        return set.getString(1);
                    }
                } finally {
                    set.close();
                }
            } finally {
                insert.close();
            }
        } catch(SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(
                NLS.bind(Messages.getServerString("PersistentMappingService.FailedToLookForDuplicateSchemaNames"), schemaName), //$NON-NLS-1$
                e);
        }

        return null;
    }

    /**
     * Records every table, then every view, in TABLE_MAP, and then inserts the PACKAGE_MAP row
     * with an ORDER one above the current maximum. Example: with a maximum of 4 the new row gets
     * 5. With an empty table, MAX is SQL NULL, getInt reads it as 0, and the first row gets 1.
     */
    @Override
    public void savePackageSchema(Connection connection, String packageURI, Schema aSchema) throws TeamRepositoryException {
        String schemaName = aSchema.getDbName().toUpperCase(Locale.ENGLISH);
        EList<Table> tables = aSchema.getTables();

        for (Table table : tables) {
            saveTableOrViewName(connection, schemaName, table, "TABLE"); //$NON-NLS-1$
        }
        EList<View> views = aSchema.getViews();

        for (View view : views) {
            saveTableOrViewName(connection, schemaName, view, "VIEW"); //$NON-NLS-1$
        }

        int maxOrder = getMaxOrder(connection);

        String insertPackageStmt = String.format(Locale.ENGLISH,
            "INSERT INTO {%s} ({PACKAGE_URI}, {SCHEMA_NAME}, {ORDER}) VALUES (?, ?, ?)", PACKAGE_MAP); //$NON-NLS-1$
        try {
            PreparedStatement insert = connection.prepareStatement(rewriter.rewriteQuery(insertPackageStmt));
            try {
                insert.setString(1, packageURI);
                insert.setString(2, schemaName);
                insert.setInt(3, maxOrder + 1);
                insert.execute();
            } finally {
                insert.close();
            }
        } catch(SQLException e) {
            String message = NLS.bind(
                Messages.getServerString("PersistentMappingService.FailedToSaveSchemaNameMapping"), //$NON-NLS-1$
                schemaName, packageURI);
            throw TeamRepositoryExceptionHelper.wrapException(message, e);
        }
    }

    /**
     * Records a table under the type value "TABLE".
     */
    @Override
    public void saveTableName(Connection connection, String schemaName, Table table) throws TeamRepositoryException {
        saveTableOrViewName(connection, schemaName, table, "TABLE"); //$NON-NLS-1$
    }

    /**
     * Records a view under the type value "VIEW".
     */
    @Override
    public void saveViewName(Connection connection, String schemaName, View view) throws TeamRepositoryException {
        saveTableOrViewName(connection, schemaName, view, "VIEW"); //$NON-NLS-1$
    }

    /**
     * Removes the TABLE_MAP row for one schema/table pair, binding both names as passed. On
     * failure the message names the pair as schema.table.
     */
    @Override
    public void deleteTableName(Connection connection, String schemaName, String tableName) throws TeamRepositoryException {
        String deleteStmt = String.format(Locale.ENGLISH,
            "DELETE FROM {%s} WHERE SCHEMA_NAME=? and TABLE_NAME=?", TABLE_MAP); //$NON-NLS-1$
        try {
            PreparedStatement delete = connection.prepareStatement(rewriter.rewriteQuery(deleteStmt));
            try {
                delete.setString(1, schemaName);
                delete.setString(2, tableName);
                delete.execute();
            } finally {
                delete.close();
            }
        } catch(SQLException e) {
            // The capacity fits the schema name, the dot and the table name exactly.
            StringBuffer qualifiedTableName = new StringBuffer(schemaName.length() + 1 + tableName.length());
            qualifiedTableName.append(schemaName).append('.').append(tableName);

            String message = NLS.bind(
                Messages.getServerString("PersistentMappingService.FailedToDeleteTableMap"), //$NON-NLS-1$
                qualifiedTableName);

            throw TeamRepositoryExceptionHelper.wrapException(message, e);
        }
    }

    /**
     * Inserts one TABLE_MAP row. The logical and physical names are upper-cased here, while the
     * schema name is stored as the caller passes it. A duplicate schema/table pair breaks the
     * primary key, and the error is wrapped.
     */
    public void saveTableOrViewName(Connection connection, String schemaName, DbElement tableOrView, String type)
        throws TeamRepositoryException {
        String insertPackageStmt =
            String.format(
                Locale.ENGLISH,
                "INSERT INTO {%s} ({SCHEMA_NAME}, {LOGICAL_TABLE_NAME}, {TABLE_NAME}, {TYPE}) VALUES (?, ?, ?, ?)", TABLE_MAP); //$NON-NLS-1$
        try {
            PreparedStatement insert = connection.prepareStatement(rewriter.rewriteQuery(insertPackageStmt));
            try {
                insert.setString(1, schemaName);
                // The English locale keeps upper-casing independent of the server's default
                // locale, so stored names compare consistently.
                insert.setString(2, tableOrView.getLogicalName().toUpperCase(Locale.ENGLISH));
                insert.setString(3, tableOrView.getDbName().toUpperCase(Locale.ENGLISH));
                insert.setString(4, type);
                insert.execute();
            } finally {
                insert.close();
            }
        } catch(SQLException e) {
            String message = Messages.getServerString("PersistentMappingService.FailedToSaveTableMap"); //$NON-NLS-1$
            throw TeamRepositoryExceptionHelper.wrapException(message, e);
        }
    }

    /**
     * Returns the highest ORDER in PACKAGE_MAP. An empty table reads as 0, and the trailing return
     * covers a result with no row.
     */
    private int getMaxOrder(Connection connection) throws TeamRepositoryException {
        String queryOrderStmt = String.format(Locale.ENGLISH, "SELECT MAX({ORDER}) FROM {%s}", PACKAGE_MAP); //$NON-NLS-1$

        try {
            PreparedStatement query = connection.prepareStatement(rewriter.rewriteQuery(queryOrderStmt));
            try {
                ResultSet set = query.executeQuery();
                try {
                    if (set.next())
                        return set.getInt(1);
                }
                finally {
                    set.close();
                }
            } finally {
                query.close();
            }
        }
        catch(SQLException e) {
            String message = Messages.getServerString("PersistentMappingService.FailedToQueryPackageMapOrder"); //$NON-NLS-1$
            throw TeamRepositoryExceptionHelper.wrapException(message, e);
        }
        return 0;
    }

    /**
     * Returns an empty list when PACKAGE_MAP does not exist. Otherwise it borrows its own pooled
     * connection, releases it in the finally block, and lists package URIs newest first, skipping
     * rows whose URI is null and the system schema's own row.
     */
    @Override
    public List<String> getInstalledPackages() throws TeamRepositoryException {
        if (!doesPackageMapExist()){
            return Collections.emptyList();
        }

        IConnectionPoolService connectionService = getConnectionPoolService();
        IConnectionPool pool = connectionService.getConnectionPool();
        Connection connection = pool.getConnection();
        try {
            Schema masterSchema = getSchema();

            List<String> installedPackages = new ArrayList<String>(20);
            try {
                PreparedStatement statement = connection.prepareStatement(rewriter.rewriteQuery(SELECT_NOT_SCHEMA));
                try {
                    statement.setString(1, masterSchema.getDbName());
                    ResultSet set = statement.executeQuery();
                    try {
                        while(set.next()) {
                            String packageURI = set.getString(2);
                            if (packageURI != null)
                                installedPackages.add(packageURI);
                        }
                    } finally {
                        set.close();
                    }
                } finally {
                    statement.close();
                }
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
            }
            return installedPackages;
        } finally {
            pool.releaseConnection(connection);
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#doesPackageMapExist()
     */
    @Override
    public boolean doesPackageMapExist() throws TeamRepositoryException {
        // Borrows and releases a pooled connection. The static overload it calls builds a new
        // schema model instead of using the cached one.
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
     * Rebuilds the system schema model through createSchema, which reads the configured prefix and
     * may query database metadata, before checking for the table.
     */
    public static boolean doesPackageMapExist(IDbProvider provider, Connection connection) throws InternalRepositoryException {
        return doesPackageMapExist(createSchema(connection, provider), provider, connection);
    }

    /**
     * Looks up PACKAGE_MAP in the given model and asks the provider whether it exists on this
     * connection. Provider failures are wrapped in InternalRepositoryException.
     */
    public static boolean doesPackageMapExist(Schema schema, IDbProvider provider, Connection connection) throws InternalRepositoryException {
        try {
            ITable table = schema.getTable(NONQUALIFIED_PACKAGE_MAP);
            return provider.doesTableExist(table, connection);
        }
        catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(
                Messages.getServerString("PersistentMappingService.FailedToDetectPackageToSchemaMap"), e); //$NON-NLS-1$
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService#isDatabasePartiallyCreated()
     */
    @Override
    public boolean isDatabasePartiallyCreated() throws TeamRepositoryException {
        // Borrows and releases a pooled connection around the static check.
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
     * True only when PACKAGE_MAP exists and the stored operation equals "Create Schema in
     * Progress" exactly. Any other value, or none at all, reads as not partially created.
     */
    public static boolean isDatabasePartiallyCreated(IDbProvider provider, Connection connection) throws InternalRepositoryException {
        if (!doesPackageMapExist(provider, connection)) {
            // If there is no package mapping table, then no schemas have been created at all
            return false;
        }
        String operation = getDatabaseOperationInProgress(provider, connection);
        boolean partiallyCreated = "Create Schema in Progress".equals(operation); //$NON-NLS-1$
        return partiallyCreated;
    }

    /**
     * Being static, this builds its own schema model and rewriter instead of using the service's
     * cached ones. When PROPERTIES is missing or lacks the key, it returns the complete marker.
     */
    private static String getDatabaseOperationInProgress(IDbProvider provider, Connection connection) throws InternalRepositoryException {
        // If the properties table does not exist or holds no operation, report the
        // operation as complete so the caller will assume everything is Ok.
        Schema jazzSchema = createSchema(connection, provider);
        Table propertiesTable = jazzSchema.getTable("PROPERTIES"); //$NON-NLS-1$
        String previousValue = REPO_PROPERTIES_OPERATION_COMPLETE;
        try {
            if (provider.doesTableExist(propertiesTable, connection)) {
                // The rewriter is built from the freshly made schema, so the properties queries
                // resolve to the same physical name chosen above.
                RepoProperties repoProperties = new RepoProperties(new RepositoryQueryRewriter(jazzSchema), connection);
                if (repoProperties.containsKey(REPO_PROPERTIES_OPERATION_IN_PROGRESS)) {
                    previousValue = repoProperties.get(REPO_PROPERTIES_OPERATION_IN_PROGRESS);
                }
            }
        } catch (TeamRepositoryException e) {
            throw new InternalRepositoryException(
                Messages.getServerString("PersistentMappingService.FailedToDetectTableCreationProgress"), e); //$NON-NLS-1$
        }
        return previousValue;
    }

    /**
     * Writes operationType, or the complete marker when isDone is true, and returns the value it
     * replaced. It returns null when PROPERTIES does not exist (then nothing is written) or the
     * key was absent. A warning is logged only when both the old and new values are pending
     * operations, since the old one may never have finished.
     */
    @Override
    public String setDatabaseOperationInProgress(Connection txConnection, IDbProvider provider, String operationType, boolean isDone) throws TeamRepositoryException {
        // If the properties table does not exist yet, there is nothing to record.
        Schema jazzSchema = getSchema();
        Table propertiesTable = jazzSchema.getTable("PROPERTIES"); //$NON-NLS-1$
        String previousValue = null;
        if (provider.doesTableExist(propertiesTable, txConnection)) {
            String currentValue = isDone ? REPO_PROPERTIES_OPERATION_COMPLETE : operationType;
            RepoProperties repoProperties = new RepoProperties(new RepositoryQueryRewriter(jazzSchema), txConnection);
            if (repoProperties.containsKey(REPO_PROPERTIES_OPERATION_IN_PROGRESS)) {
                previousValue = repoProperties.get(REPO_PROPERTIES_OPERATION_IN_PROGRESS);
                if (!isOperationCompletedValue(previousValue) && !isOperationCompletedValue(currentValue)) {
                    String msg = NLS.bind(Messages.getServerString("PersistentMappingService.DatabaseOperationMayHaveNotCompleted"), previousValue); //$NON-NLS-1$
                    getLog().warn(msg);
                }
            }
            repoProperties.put(REPO_PROPERTIES_OPERATION_IN_PROGRESS, currentValue);
        }
        return previousValue;
    }

    /**
     * Treats both the empty string and the complete marker as finished. A null value counts as not
     * finished.
     */
    private boolean isOperationCompletedValue(String value) {
        // An empty string also marks everything as successful
        if ("".equals(value)) //$NON-NLS-1$
            return true;
        if (REPO_PROPERTIES_OPERATION_COMPLETE.equals(value))
            return true;
        return false;
    }

    /**
     * Passes the qualified TABLE_MAP name and its physical column names to the provider, which
     * works on the caller's current connection. SQL failures are wrapped.
     */
    @Override
    public void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException {
        Schema mapSchema = getSchema();
        final Table tableMap = mapSchema.getTable(NONQUALIFIED_TABLE_MAP);
        final String schemaPrefix = getStringConfigProperty(CONFIG_PROPERTY_DB_SCHEMA_PREFIX);

        final String jazzTableMapTable = tableMap.getQualifiedName();
        final String tableMapTableNameCol = tableMap.getColumnName("TABLE_NAME"); //$NON-NLS-1$
        final String tableMapSchemaNameCol = tableMap.getColumnName("SCHEMA_NAME"); //$NON-NLS-1$
        final String tableMapLogicalTableNameCol = tableMap.getColumnName("LOGICAL_TABLE_NAME"); //$NON-NLS-1$
        final String tableMapTypeCol = tableMap.getColumnName("TYPE"); //$NON-NLS-1$

        IConnectionPoolService connectionService = getConnectionPoolService();
        // After the provider returns, reset runs, because the cached logical-to-physical table
        // names and index names may no longer match the database.
        connectionService.withCurrentConnection(new IConnectionRunnable<Object>() {
            @Override
            public Object run(Connection txConnection) throws TeamRepositoryException {
                try {
                    getDbProvider().fixDatabaseMetadataForContributedSchemas(txConnection, schemaPrefix, jazzTableMapTable, tableMapTableNameCol, tableMapSchemaNameCol,
                            tableMapLogicalTableNameCol, tableMapTypeCol);
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException(e);
                }
                return null;
            }
        });
        // Any global physical/logical library table mapping information which we may have cached may now be invalid
        reset();
    }
}
