/*
 * Base for server services that create, drop and seed the repository's relational database.
 * Schemas come from two sources: package schemas resolved per EMF namespace URI through the
 * component metadata provider manager, and schemas contributed by providers held in a schema
 * provider registry that exists only between activate and deactivate. Full creation prepares the
 * database, ensures the core mapping schema with its PACKAGE_MAP table, writes an in-progress
 * marker, builds contributed schemas and then package schemas, recording each built schema through
 * the persistent mapping service. Dropping chooses a deletion strategy from where a PACKAGE_MAP
 * table is found. Bootstrap methods then store item types and create the admin, the repository
 * root, the guest and the public context, each through its own runInTransaction call.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IRepositoryRoot;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.ITimeService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IView;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.RdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.JdbcDB;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.query.crud.util.ListWrapper;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.rdbmodel.View;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.schemagen.SchemaProviderRegistry;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.util.ItemEmfUtils;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Subclasses supply only the server description service. Every other collaborator is looked up
 * with getService on each call, so the schema provider registry is the only instance state.
 */
public abstract class AbstractDatabaseService extends AbstractService {

    /**
     * Localized message templates read once at class load; callers fill their placeholders with
     * NLS.bind, for example a schema name and a contributing plugin id.
     */
    static final String UNKNOWN_PKG_MSG = Messages.getServerString("AbstractDatabaseService.unknownPackage"); //$NON-NLS-1$
    static final String UNABLE_TO_CREATE_SCHEMA_NO_METADATA_MSG = Messages.getServerString("AbstractDatabaseService.unableToCreateDbSchema"); //$NON-NLS-1$
    static final String SINGLE_SCHEMA_ENV_MSG = Messages.getServerString("AbstractDatabaseService.contributedSchema"); //$NON-NLS-1$
    static final String UNABLE_TO_CREATE_SCHEMA_MSG = Messages.getServerString("AbstractDatabaseService.exceptionCreatingDb"); //$NON-NLS-1$
    static final String FAILED_TO_BUILD_SCHEMA_MSG = Messages.getServerString("AbstractDatabaseService.failedToBuildSchema"); //$NON-NLS-1$
    static final String PLUGIN_NOT_CREATED_PKG_ALREADY_IN_USE_MSG = Messages.getServerString("AbstractDatabaseService.schemCreationFailed"); //$NON-NLS-1$
    static final String CONTRIBUTED_BY_MORE_THAN_ONE_MSG = Messages.getServerString("AbstractDatabaseService.schemaContributedByMoreThanOne"); //$NON-NLS-1$
    static final String UNABLE_TO_REBUILD_INDICES_MSG = Messages.getServerString("AbstractDatabaseService.unableToRebuildIndices"); //$NON-NLS-1$
    static final String EXCEPTION_REBUIDING_INDICES_MSG = Messages.getServerString("AbstractDatabaseService.exceptionOccurred"); //$NON-NLS-1$
    static final String NOT_AUTHORIZED_TO_REBUILD_INDICES_MSG = Messages.getServerString("AbstractDatabaseService.notAuthorized"); //$NON-NLS-1$
    static final String EXCEPTION_REBUILDING_INDICES_FOR_SCHEMA_MSG = Messages.getServerString("AbstractDatabaseService.exceptionOccurredRebuildingIndicesForSchema"); //$NON-NLS-1$

    /**
     * PACKAGE_MAP is the table whose presence shows that a mapping schema exists, and REPOSITORY
     * is the logical name given to the copied schema probed in detectPackageDeletionStrategy.
     */
    static final String PACKAGE_MAP = "PACKAGE_MAP";
    static final String REPOSITORY = "REPOSITORY";
    /**
     * REPO is the name given to the repository root item; DB_STATE_REFRESH names the background
     * thread started by refreshDatabaseState.
     */
    static final String REPO = "Repo";
    static final String DB_STATE_REFRESH = "Database state refresh";

    static final String FAILED_TO_FIND_TABLES_MSG = Messages.getServerString("AbstractDatabaseService.failedToFindTables"); //$NON-NLS-1$


    /**
     * Shared EMF singletons; the factory makes the self-referencing modifiedBy handles in
     * primCreateAdmin and primCreateGuest.
     */
    protected static final RepositoryPackage REPOSITORY_PKG = RepositoryPackage.eINSTANCE;
    protected static final RepositoryFactory REPOSITORY_FACTORY = (RepositoryFactory) RepositoryPackage.eINSTANCE.getEFactoryInstance();


    private static Log logger = LogFactory.getLog(AbstractDatabaseService.class);
    /**
     * Created and started in activate, stopped and set to null in deactivate, so
     * getSchemaProviderRegistry returns null outside that window.
     */
    private SchemaProviderRegistry schemaProviderRegistry;

    @Override
    protected void activate() {
        // A new registry is built on every activation, so a reactivated service never reuses the
        // instance stopped by the previous deactivate.
        this.schemaProviderRegistry = new SchemaProviderRegistry();
        this.schemaProviderRegistry.start();
    }

    @Override
    protected void deactivate() {
        // The null check lets deactivate run when activate never ran or when deactivate is called
        // twice.
        if (schemaProviderRegistry != null) {
            schemaProviderRegistry.stop();
            schemaProviderRegistry = null;
        }
        super.deactivate();
    }

    protected abstract IServerDescriptionService getServerDescriptionService();

    /**
     * Get the database provider.
     *
     * @return the database provider
     */
    protected IDbProvider getProvider() {
        // Looked up on every call rather than cached, so the provider reflects the metadata
        // manager's current state.
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        return cmpms.getDbProvider();
    }

    protected Schema getSchema(String packageNsUri) throws TeamRepositoryException {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        // The result can be null; internalCreateSchemaForPackage turns a null into an exception
        // naming the package URI.
        return cmpms.getSchema(packageNsUri);
    }

    protected Schema getSchemaForCustomTables(String packageNsUri) throws TeamRepositoryException {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        return cmpms.getSchemaForCustomTables(packageNsUri);
    }

    protected RepositoryQueryRewriter getQueryRewriter() throws TeamRepositoryException {
        return getService(IComponentMetadataProviderManagerService.class).getMediatorDependencies().getQueryRewriter();
    }

    /**
     * @param connection the connection to use to build the database
     * @param schema schema to build
     * @return a builder
     * @throws TeamRepositoryException
     */
    protected JdbcDBBuilder newBuilder(Connection connection, ISchema schema) throws TeamRepositoryException {
        // Wraps the caller's connection and delegates to the private overload, which adds the
        // current database provider.
        JdbcDB db = new JdbcDB(connection);
        return newBuilder(db, schema);
    }

    private JdbcDBBuilder newBuilder(JdbcDB db, ISchema schema) throws TeamRepositoryException {
        // Each builder is bound to one schema and to the provider returned at call time.
        return new PluggableJdbcDbBuilder(db, schema, getProvider());
    }

    /**
     * Get the EPackages sorted by dependency order. Dependents earlier or later than their
     * dependencies depending on if you are going to be using the result for
     * import or delete.
     *
     * @param rootFirst true means that dependents come earlier in the list
     *    e.g., use for import, false means roots come later in the list, use for delete.
     * @return the EPackages sorted by dependency order
     */
    protected EPackage[] getAllPackagesSorted(boolean rootFirst) {
        IComponentService componentService = getService(IComponentService.class);
        Collection verticalPackages = componentService.getComponentPackages();
        // The raw collection must hold only EPackage instances; copying it into an EPackage array
        // throws ArrayStoreException otherwise.
        return EMFPackageUtil.INSTANCE.asDependencySortedArray((EPackage[])verticalPackages.toArray(new EPackage[verticalPackages.size()]), rootFirst);
    }

    /**
     * Get the given package together with the registered packages depending on it, sorted by dependency.
     *
     * @param packageNsUri the namespace URI of the package
     * @return the sorted array of EPackages
     * @throws TeamRepositoryException if the package is unknown
     */
    protected EPackage[] getPackageWithAllDependentsSorted(String packageNsUri) throws TeamRepositoryException {
        IComponentService componentService = getService(IComponentService.class);
        Collection registeredPackages = componentService.getComponentPackages();
        // The package is resolved from the global EMF registry, not from the component packages,
        // and an unknown URI fails at once with the unknown-package message.
        EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(packageNsUri);
        if (ePackage == null) {
            throw new TeamRepositoryException(NLS.bind(UNKNOWN_PKG_MSG, packageNsUri));
        }
        // The registered component packages are the candidates for dependents; false requests the
        // same direction getAllPackagesSorted uses for delete.
        return EMFPackageUtil.INSTANCE.collectDependentsSorted(ePackage,
                (EPackage[]) registeredPackages.toArray(new EPackage[registeredPackages
                        .size()]), false);
    }

    /**
     * Ensure that the schema which contains the minimum the tables for database persistence exists.
     *
     * @param txConnection the database connection to use
     * @return whether or not we have just created the schema, true means that we have created the schema, false otherwise.
     * @throws TeamRepositoryException
     */
    protected boolean ensureJazzSchemaExists(Connection txConnection) throws TeamRepositoryException {
        // The PACKAGE_MAP table serves as the marker: on an empty database it is missing, so the
        // core schema is created with indices and recorded under a null package URI and true is
        // returned; on any later call the table exists and false is returned without touching the
        // database.
        Schema jazzSchema = getPersistentMappingService().getSchema();
        Table packageMapTable = jazzSchema.getTable(PACKAGE_MAP);
        if (!getProvider().doesTableExist(packageMapTable, txConnection)) {
            internalCreateAndSaveSchema(null, jazzSchema, txConnection, true);
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Dynamically create the database, this is to be used so that an empty database can be brought to the same state as any other database.
     *
     * @param txConnection (i) the connection to use
     * @param includeIndices (i) whether to include indices in the schema creation
     * @throws TeamRepositoryException
     */
    protected void internalCreateAllSchemas(Connection txConnection, boolean includeIndices) throws TeamRepositoryException {
        getProvider().prepareDbForInitialization(txConnection);
        // The boolean result is ignored here, so an existing core schema is kept and creation
        // continues on top of it.
        ensureJazzSchemaExists(txConnection);
        // Writes the in-progress marker on the caller's connection; markSchemaCreationComplete
        // later writes the same label with true in a separate transaction.
        markSchemaCreationStarted(txConnection);
        internalCreateContributedSchemas(txConnection, includeIndices);
        // Package schemas are created in the order getAllPackagesSorted gives for rootFirst true,
        // after every contributed schema.
        EPackage[] allPackages = getAllPackagesSorted(true);
        internalCreatePackageSchemas(txConnection, allPackages, includeIndices);
    }

    protected void internalCreatePackageSchemas(Connection txConnection, EPackage[] allPackages, boolean includeIndices) throws TeamRepositoryException {
        // An exception from any package stops the loop, so schemas created earlier on this
        // connection remain and the rest are not attempted.
        for (int i = 0; i < allPackages.length; i++) {
            internalCreateSchemaForPackage(allPackages[i].getNsURI(), txConnection, includeIndices);
        }
    }

    protected void internalCreateSchemaForPackage(String packageNsUri, Connection txConnection, boolean includeIndices) throws TeamRepositoryException {
        Schema schema = getSchema(packageNsUri);
        if (schema == null) {
            throw new TeamRepositoryException(NLS.bind(UNABLE_TO_CREATE_SCHEMA_NO_METADATA_MSG, packageNsUri));
        }
        internalCreateAndSaveSchema(packageNsUri, schema, txConnection, includeIndices);
    }

    protected void internalDropAllSchemas(Connection txConnection) throws TeamRepositoryException {
        // A null strategy means no PACKAGE_MAP table was found in either location, and the method
        // returns without dropping anything.
        SchemaDeletionStrategy strategy = detectPackageDeletionStrategy(txConnection);
        if (strategy != null) {
            strategy.dropAllSchemaLeft(txConnection);
        }
    }

    protected void internalCreateAndSaveSchema(ISchema schema, Connection txConnection, boolean includeIndices) throws TeamRepositoryException {
        // In a single-schema environment a non-virtual contributed schema is skipped with only a
        // warning, while a virtual one is still created; outside that environment every schema is
        // created.
        if (getProvider().useSingleSchema() && (!schema.isVirtual())) {
            String message = NLS.bind(SINGLE_SCHEMA_ENV_MSG, schema.getName());
            logger.warn(message);
        } else {
            // Contributed schemas are saved with a null package URI, the same way the core schema
            // is saved.
            internalCreateAndSaveSchema(null, schema, txConnection, includeIndices);
        }
    }

    /**
     * Creates the database artifacts first, then converts the schema to the model form and saves
     * the mapping, all on the same connection.
     */
    private void internalCreateAndSaveSchema(String packageNsUri, ISchema schema, Connection txConnection, boolean includeIndices)
            throws TeamRepositoryException {
        try {
            internalCreateSchema(schema, txConnection, includeIndices);
            IPersistentMappingService mappingService = getPersistentMappingService();
            // savePackageSchema takes the rdbmodel Schema, so provider-supplied ISchema instances
            // are converted by buildSchema first.
            Schema baseScheama = buildSchema(schema);
            mappingService.savePackageSchema(txConnection, packageNsUri, baseScheama);
        } catch (SQLException e) {
            logger.error(e);
            // Only SQLException is wrapped here; a TeamRepositoryException from any of the three
            // steps passes through unchanged.
            throw new TeamRepositoryException(NLS.bind(UNABLE_TO_CREATE_SCHEMA_MSG, packageNsUri), e);
        }
    }

    /**
     * Build any contributed schema.
     *
     * @param txConnection (i) connection to use
     * @param includeIndices (i) whether to include indices in the schema creation
     * @throws TeamRepositoryException
     */
    protected void internalCreateContributedSchemas(Connection txConnection, boolean includeIndices) throws TeamRepositoryException {
        // The map keeps provider and schema order, so schemas are built in the order the registry
        // lists their providers.
        Map<ISchema, AbstractSchemaProvider> schemas = getContributedSchemas(txConnection);
        for (Map.Entry<ISchema, AbstractSchemaProvider> schemaEntry: schemas.entrySet()) {
            ISchema schema = schemaEntry.getKey();
            try {
                internalCreateAndSaveSchema(schema, txConnection, includeIndices);
                // Post-create setup runs after internalCreateAndSaveSchema returns, including when
                // that call only logged the single-schema warning and created nothing.
                schemaEntry.getValue().runPostCreateSetup(schema, txConnection);
            } catch (TeamRepositoryException e) {
                // Any failure for one schema is rewrapped with the schema name and contributing
                // plugin id and aborts the remaining contributed schemas.
                String msg = NLS.bind(FAILED_TO_BUILD_SCHEMA_MSG, schema.getName(), schemaEntry.getValue().getContributingPluginId());
                logger.error(msg, e);
                throw new TeamRepositoryException(msg, e);
            }
        }
    }

    protected Schema buildSchema(ISchema schema) {
        // An rdbmodel Schema is returned as the same instance, not copied; any other ISchema is
        // rebuilt table by table and view by view.
        if (schema instanceof Schema) {
            return (Schema)schema;
        }
        Schema newSchema = RdbFactory.eINSTANCE.createSchema();
        // The contributed name is used for both the database and the logical name, and the schema
        // is bound to the current provider.
        newSchema.setDbName(schema.getName());
        newSchema.setLogicalName(schema.getName());
        newSchema.setDbProvider(getProvider());
        for (ITable table: schema.getTables()) {
            newSchema.getTables().add(buildTable(table));
        }
        for (IView view: schema.getViews()) {
            newSchema.getViews().add(buildView(view));
        }
        return newSchema;
    }

    protected Table buildTable(ITable table) {
        return SchemaProviderUtils.buildTable(table);
    }

    private View buildView(IView view) {
        return SchemaProviderUtils.buildView(view);
    }

    /**
     * Create a schema in the database
     *
     * @param schema (i) schema to create
     * @param connection (i) connection to use
     * @param includeIndicies (i) whether to include indices in the schema creation
     * @throws SQLException
     * @throws TeamRepositoryException
     */
    private void internalCreateSchema(ISchema schema, Connection connection, boolean includeIndicies) throws SQLException, TeamRepositoryException {
        String schemaName = schema.getName();
        JdbcDB db = new JdbcDB(connection);
        JdbcDBBuilder builder = newBuilder(db, schema);
        // When indices are excluded the builder is told to skip index creation before any
        // statement runs.
        if (!includeIndicies) {
            builder.ignoreIndexCreates();
        }
        builder.buildArtifactsFromCreateStatements();
        // The extra metadata queries for product, URL, tables, views and state run only when debug
        // logging is on.
        if (logger.isDebugEnabled()) {
            db.showDbProductInfo();
            db.showURL();
            logger.debug(new ListWrapper(db.dbTables(schemaName)).toArray());
            logger.debug(new ListWrapper(db.dbViews(schemaName)).toArray());
            db.showDbStateFor(schemaName);
        }
    }

    /**
     * Build a single table.
     *
     * @param table (i) table to build
     * @param connection (i) connection to use
     * @throws SQLException
     * @throws TeamRepositoryException
     */
    protected void internalCreateTable(ITable table, Connection connection) throws SQLException, TeamRepositoryException {
        JdbcDB db = new JdbcDB(connection);
        // The builder is bound to the table's own schema, so only that one table is created.
        JdbcDBBuilder builder = newBuilder(db, table.getSchema());
        builder.createTable(table);
    }

    /**
     * Get the persistent mapping service, which allows the mapping between the database tables and packages to be
     * persisted.
     *
     * @return the persistent mapping service.
     */
    protected IPersistentMappingService getPersistentMappingService() {
        return getService(IPersistentMappingService.class);
    }

    /**
     * Extract all contributed schemas
     *
     * @param txConnection (i) connection to use
     * @return map of contributed schemas to their providers
     * @throws TeamRepositoryException
     */

    protected Map<ISchema, AbstractSchemaProvider> getContributedSchemas(Connection txConnection) throws TeamRepositoryException {
        IPersistentMappingService mappingService = getPersistentMappingService();
        // Fails with a NullPointerException when called while the registry is null, that is
        // outside activate and deactivate.
        List<AbstractSchemaProvider> providers= getSchemaProviderRegistry().getSchemaProviders();
        Map<String, AbstractSchemaProvider> usedNames = new HashMap<String, AbstractSchemaProvider>(providers.size());
        // A LinkedHashMap keeps insertion order, which later becomes the creation order in
        // internalCreateContributedSchemas.
        Map<ISchema, AbstractSchemaProvider> schemas = new LinkedHashMap<ISchema, AbstractSchemaProvider>(providers.size());
        for (AbstractSchemaProvider provider: providers) {
            for (ISchema schema: provider.getSchemas()) {
                schemas.put(schema, provider);
                // Names are upper-cased with Locale.ENGLISH so comparisons do not depend on the
                // default locale, where some languages map the letter i differently.
                String schemaName = schema.getName().toUpperCase(Locale.ENGLISH);
                // A contributed schema whose name the mapping service already ties to a package
                // URI is rejected with the provider's plugin id and that URI.
                String packageUri = mappingService.getPackageUriForSchema(txConnection, schemaName);
                if (packageUri != null) {
                    throw new TeamRepositoryException(NLS.bind(PLUGIN_NOT_CREATED_PKG_ALREADY_IN_USE_MSG, schemaName, provider.getContributingPluginId(), packageUri));
                }
                // Catches repeated names across providers and within one provider: if providers A
                // and B both contribute schema foo, the second sees FOO already mapped to A and
                // the error names both plugin ids.
                AbstractSchemaProvider previousContributor = usedNames.get(schemaName);
                if (previousContributor != null) {
                    String message = NLS.bind(CONTRIBUTED_BY_MORE_THAN_ONE_MSG, schemaName, previousContributor.getContributingPluginId(), provider.getContributingPluginId());
                    throw new TeamRepositoryException(message);
                }
                usedNames.put(schemaName, provider);
            }
        }
        return schemas;
    }

    protected SchemaProviderRegistry getSchemaProviderRegistry() {
        return this.schemaProviderRegistry;
    }

    /**
     * Rebuild all indices of the given schema. Missing authority is only logged.
     *
     * @param txConnection
     * @param schema
     * @throws TeamRepositoryException
     *
     */
    protected void internalRebuildAllIndicesForSchema(Connection txConnection, ISchema schema) throws TeamRepositoryException {
        // The builder is made outside the try, so a TeamRepositoryException from newBuilder
        // propagates without the warn-or-wrap handling.
        JdbcDBBuilder builder = newBuilder(txConnection, schema);
        try {
            builder.rebuildIndices();
        } catch (SQLException e) {
            // An insufficient-authority SQLException is only logged as a warning and the method
            // returns normally; any other SQLException is logged and wrapped with the schema name.
            if (getProvider().isInsufficientAuthorityException(e)) {
                logger.warn(NLS.bind(NOT_AUTHORIZED_TO_REBUILD_INDICES_MSG, schema.getName()), e);
            } else {
                logger.error(e);
                throw new TeamRepositoryException(NLS.bind(EXCEPTION_REBUILDING_INDICES_FOR_SCHEMA_MSG, schema.getName()), e);
            }
        }
    }

    protected void dropPackageSchemas(SchemaDeletionStrategy strategy, Connection connection, EPackage[] sorted)
            throws SQLException, TeamRepositoryException {
        /*
         * Do in reverse order.
         */
        for (int i = sorted.length-1; i >= 0; i--) {
            EPackage ePackage = sorted[i];
            String packageURI = ePackage.getNsURI();
            strategy.dropPackage(packageURI, connection);
        }
    }

    /**
     * Determine whether the database schema has been created by packages or part
     * of it as been created by packages and part has been created by tables.
     *
     * @param connection (i) connection to use
     * @return the schema deletion strategy to use, or null if none applies
     * @throws TeamRepositoryException
     */
    protected SchemaDeletionStrategy detectPackageDeletionStrategy(Connection connection) throws TeamRepositoryException {
        IPersistentMappingService mappingService = getPersistentMappingService();
        Schema schema = mappingService.getSchema();
        Table table = schema.getTable(PACKAGE_MAP);
        IDbProvider provider = getProvider();
        // Single-schema providers, or a PACKAGE_MAP table in the current mapping schema, select
        // table-by-table deletion.
        if (provider.useSingleSchema() || provider.doesTableExist(table, connection)) {
            return new TableDeletionStrategy(schema, connection, this);
        } else {
            // The mapping schema is deep-copied with EcoreUtil.Copier so that renaming the copy
            // leaves the service's own schema unchanged.
            EcoreUtil.Copier copier = new EcoreUtil.Copier();
            Schema oldSchema =(Schema) copier.copy(schema);
            oldSchema.setLogicalName(REPOSITORY);
            DataTypeMapper mapper = new DataTypeMapper(provider);
            // The database name is derived from REPOSITORY through the provider's name rules, with
            // no names reserved.
            oldSchema.setDbName(mapper.asValidSchemaName(REPOSITORY, Collections.EMPTY_SET));
            oldSchema.setDbProvider(provider);
            // Only when the renamed copy's PACKAGE_MAP table exists is schema-level deletion
            // chosen; otherwise null signals that there is nothing to drop.
            if (provider.doesTableExist(oldSchema.getTable(PACKAGE_MAP), connection)) {
                return new SchemaDeletionStrategy(oldSchema, connection, this);
            } else {
                return null;
            }
        }
    }

    /**
     * The admin is created before the root because the root records the admin handle as its
     * modifier; the guest handle returned by createGuestUser is not used.
     */
    protected void createCoreBootstrapItems() throws TeamRepositoryException {
        storeAllTypes();
        ContributorHandle admin = createAdminUser();
        createRepoRoot(admin);
        createGuestUser();
        initializePublicContext();
    }

    private void storeAllTypes() throws TeamRepositoryException {
        // Only isConfigAwareMarkerPresent passes true to runInTransaction; every bootstrap step
        // passes false.
        getTransactionService().runInTransaction(false, new ConnectionRunnable() {
            @Override
            protected void run(Connection connection) throws TeamRepositoryException {
                // ConnectionRunnable supplies the raw connection; the qualified this reaches the
                // outer service's query rewriter.
                ItemTypesToDBIDs.initDatabase(connection, AbstractDatabaseService.this.getQueryRewriter());
            }
        });
    }

    private RepositoryRoot createRepoRoot(ContributorHandle admin) throws TeamRepositoryException {
        // The root is built outside the transaction and only persisted inside it, and the same
        // object is returned.
        final RepositoryRoot repoRoot = primCreateRepositoryRoot(admin);
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.createAuditable(repoRoot);
                return null;
            }
        });
        return repoRoot;
    }

    private void initializePublicContext() throws TeamRepositoryException {
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The transaction mediator must also implement IItemContextMediator, or this cast
                // throws ClassCastException.
                IItemContextMediator itemContextMediator = (IItemContextMediator) txMediator;
                itemContextMediator.addUserToContext(IContext.PUBLIC, IContext.PUBLIC);
                itemContextMediator.addContextURLMapping("_PUBLIC_CONTEXT", IContext.PUBLIC); //$NON-NLS-1$
                return null;
            }
        });
    }

    protected Timestamp now() throws TeamRepositoryException {
        return getService(ITimeService.class).getCurrentTimestamp();
    }

    private ContributorRecord primCreateAdmin() throws TeamRepositoryException {
        // Item id, state id and identity all use fixed admin UUIDs, so every database bootstraps
        // the admin with the same ids.
        ContributorRecord admin = (ContributorRecord)IContributorRecord.ITEM_TYPE.createItem();
        admin.setName("ADMIN");
        admin.getUserIds().add(IContributorUserId.FACTORY.create("ADMIN"));
        admin.setEmailAddress("ADMIN");
        admin.setItemId(ContributorRecord.ADMIN_UUID);
        admin.setStateId(ContributorRecord.ADMIN_CURRENT_STATE_UUID);
        admin.getIdentities().add(IContributorIdentity.FACTORY.create(Contributor.ADMIN_UUID));
        {
            // The admin's modifiedBy handle points to the admin contributor itself.
            ContributorHandle adminHandle = REPOSITORY_FACTORY.createContributorHandle();
            adminHandle.setItemId(Contributor.ADMIN_UUID);
            admin.setModifiedBy(adminHandle);
        }
        // The modification time comes from the server time service, not the local clock.
        admin.setModified(now());
        admin.setContextId(IContext.PUBLIC);
        ItemEmfUtils.setIdOfAllHelpers(admin, false);
        admin.fixDerivedProperties();
        ((ContributorIdentity)admin.getIdentities().get(0)).setStateId(Contributor.ADMIN_CURRENT_STATE_UUID); // Trick to get state field set.
        return admin;
    }

    private ContributorRecord primCreateGuest() throws TeamRepositoryException {
        // Mirrors primCreateAdmin step for step with the guest UUIDs; changes to one usually need
        // the same change in the other.
        ContributorRecord guest = (ContributorRecord)IContributorRecord.ITEM_TYPE.createItem();
        guest.setName("GUEST");
        guest.getUserIds().add(IContributorUserId.FACTORY.create("GUEST"));
        guest.setEmailAddress("GUEST");
        guest.setItemId(ContributorRecord.GUEST_UUID);
        guest.setStateId(ContributorRecord.GUEST_CURRENT_STATE_UUID);
        guest.getIdentities().add(IContributorIdentity.FACTORY.create(Contributor.GUEST_UUID));
        {
            ContributorHandle guestHandle = REPOSITORY_FACTORY.createContributorHandle();
            guestHandle.setItemId(Contributor.GUEST_UUID);
            guest.setModifiedBy(guestHandle);
        }
        guest.setModified(now());
        guest.setContextId(IContext.PUBLIC);
        ItemEmfUtils.setIdOfAllHelpers(guest, false);
        guest.fixDerivedProperties();
        ((ContributorIdentity)guest.getIdentities().get(0)).setStateId(Contributor.GUEST_CURRENT_STATE_UUID); // Trick to get state field set.
        return guest;
    }

    private RepositoryRoot primCreateRepositoryRoot(ContributorHandle admin) throws TeamRepositoryException {
        RepositoryRoot root = (RepositoryRoot) IRepositoryRoot.ITEM_TYPE.createItem();
        root.setName(REPO);
        // Unlike the admin and guest, the root gets freshly generated item and state UUIDs, so its
        // ids differ between databases.
        root.setItemId(UUID.generate());
        root.setStateId(UUID.generate());
        root.setWorkingCopy(false);
        root.setModifiedBy(admin);
        root.setModified(now());
        // The root is created with resetRequired set to true.
        root.setResetRequired(true);
        root.setContextId(IContext.PUBLIC);
        return root;
    }

    private ContributorHandle createAdminUser() throws TeamRepositoryException {
        final ContributorRecord admin = primCreateAdmin();
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.createAuditable(admin);
                return null;
            }
        });
        // The handle is built from the identity's id, which is Contributor.ADMIN_UUID rather than
        // the record's item id, with a null state id.
        return (ContributorHandle)Contributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)admin.getIdentities().get(0)).getId(), null);
    }

    private ContributorHandle createGuestUser() throws TeamRepositoryException {
        final ContributorRecord guest = primCreateGuest();
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                txMediator.createAuditable(guest);
                return null;
            }
        });
        return (ContributorHandle)Contributor.ITEM_TYPE.createItemHandle(((IContributorIdentity)guest.getIdentities().get(0)).getId(), null);
    }

    protected CountDownLatch refreshDatabaseState() {
        // countDown runs only after refreshState returns normally; if refreshState throws, the
        // count stays at one.
        final CountDownLatch latch = new CountDownLatch(1);
        // The state service is looked up on the calling thread, before the new thread starts.
        final IDatabaseStateService databaseStateService = getDatabaseStateService();
        Thread thread = ThreadHelper.createThread(new Runnable() {
            public void run() {
                databaseStateService.refreshState();
                latch.countDown();
            }
        }, DB_STATE_REFRESH, getServerDescriptionService());
        thread.start();
        return latch;
    }

    protected IDatabaseStateService getDatabaseStateService() {
        return getService(IDatabaseStateService.class);
    }

    protected IInternalTransactionService getTransactionService() throws TeamRepositoryException {
        return getService(IInternalTransactionService.class);
    }

    /**
     * Mark that we are in the process of creating the schema. The actual RUNNING value
     * will be changed when markSchemaCreationComplete() is called.
     *
     * @param txConnection the database connection to use
     * @throws TeamRepositoryException
     */
    protected void markSchemaCreationStarted(final Connection txConnection) throws TeamRepositoryException {
        IPersistentMappingService mappingService = getPersistentMappingService();
        // The marker uses the caller's connection and so shares the caller's transaction.
        mappingService.setDatabaseOperationInProgress(txConnection, getProvider(), "Create Schema in Progress", false);
    }

    protected void markSchemaCreationComplete() throws TeamRepositoryException {
        // Runs in its own transaction and takes the connection and provider from the mediator,
        // which must be an RdbRepositoryDataMediator.
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                RdbRepositoryDataMediator mediator = (RdbRepositoryDataMediator) txMediator;
                Connection connection = mediator.getTxConnection();
                IDbProvider provider = mediator.getProvider();
                IPersistentMappingService mappingService = AbstractDatabaseService.this.getPersistentMappingService();
                // The label must match the one in markSchemaCreationStarted; only the final flag
                // differs.
                mappingService.setDatabaseOperationInProgress(connection, provider, "Create Schema in Progress", true);
                return null;
            }
        });
    }

    /**
     * Records in the database whether this server is configuration aware (the marker
     * {@link IRepoPropertiesConstants#DATABASE_IS_CONFIG_AWARE}); a database once marked stays marked.
     */
    protected void updateConfigAwareMarker() throws TeamRepositoryException {
        // Returns before opening any transaction when this server is not configuration aware, so
        // nothing is written.
        if (!SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            return;
        }
        getTransactionService().runInTransaction(false, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
                // A new query rewriter over the core mapping schema is built for each call.
                new RepoProperties(new RepositoryQueryRewriter(getPersistentMappingService().getSchema()), connection).put(IRepoPropertiesConstants.DATABASE_IS_CONFIG_AWARE, "true"); //$NON-NLS-1$
                return null;
            }
        });
    }

    /**
     * @return whether the database carries the configuration aware marker
     */
    protected boolean isConfigAwareMarkerPresent() throws TeamRepositoryException {
        // Opened with true, unlike every writing method in this class.
        Object present = getTransactionService().runInTransaction(true, new IRepositoryRunnable() {
            public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection connection = ((RdbRepositoryDataMediator) txMediator).getTxConnection();
                // A missing property falls back to false, and only the exact lower-case value true
                // counts, so a stored TRUE reads as absent.
                String value = new RepoProperties(new RepositoryQueryRewriter(getPersistentMappingService().getSchema()), connection).get(IRepoPropertiesConstants.DATABASE_IS_CONFIG_AWARE, "false"); //$NON-NLS-1$
                return Boolean.valueOf("true".equals(value)); //$NON-NLS-1$
            }
        });
        // Boolean.TRUE.equals treats a null transaction result as false.
        return Boolean.TRUE.equals(present);
    }

    protected Collection<String> getTablesInSchema(ISchema schema, Connection connection) throws TeamRepositoryException {
        Collection<String> tableNames = null;
        String schemaName = schema.getName();
        try {
            // With a single shared schema, any other schema name (compared ignoring case) is
            // resolved through the mapping service's stored table map instead of database
            // metadata.
            if (getProvider().useSingleSchema() && !schemaName.equalsIgnoreCase(getProvider().getSingleSchemaName())) {
                tableNames = getPersistentMappingService().getTablesMapForSchema(schemaName).values();
            } else {
                tableNames = getProvider().tablesInSchema(connection, schemaName);
            }
            return tableNames;
        } catch (SQLException e) {
            String msg = NLS.bind(FAILED_TO_FIND_TABLES_MSG, schema.getName());
            throw new MappingException(msg, e);
        }
    }

}
