/*
 * Maintains the repository's relational schemas: it drops, creates, indexes and updates both the
 * schemas of EMF packages and the schemas contributed by providers. Each public entry point runs
 * its work inside a transaction from getTransactionService and passes that transaction's JDBC
 * connection to the internal methods. An update runs internalUpdateAllSchemas. There,
 * analyzeModelEvolutions walks every installed package, class, feature and index and records new
 * columns, tables, indexes, version changes and rule violations in one ModelUpdateData. Any
 * recorded violation aborts the update before columns or tables are added. The caller receives the
 * old and new versions and the set of tables to index, which createIndexes and
 * performPostAddTables then use.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.VersionStringComparator;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerVersionRecord;
import com.ibm.team.repository.common.model.query.BaseServerVersionRecordQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.service.MigrationHandlerDispatcher;
import com.ibm.team.repository.migration.internal.stats.AddTablesStats;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IndexStatement;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MapElement;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Holds one piece of per-instance state: the migration dispatcher, which exists only between
 * activate and deactivate. Every other method works through services and a connection passed in by
 * the transaction wrapper.
 */
public class DatabaseMaintenanceService extends AbstractDatabaseService implements IDatabaseMaintenanceService {

    /**
     * The message templates below are each looked up once, at class load, by key through
     * Messages.getServerString. NLS.bind later fills their placeholders with the table, column,
     * class, package URI or version values given at each use.
     */
    static final String ERRORS_DURING_ADD_TABLES = Messages.getServerString("DatabaseMaintenanceService.errorDuringAddTables"); //$NON-NLS-1$

    static final String EXCEPTION_CREATING_INDICES_MSG = Messages.getServerString("DatabaseMaintenanceService.exceptionOccurred"); //$NON-NLS-1$

    static final String FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG = Messages.getServerString("DatabaseMaintenanceService.failedToAddTableToSchema"); //$NON-NLS-1$

    static final String FAILED_TO_CREATE_INDICES_MSG = Messages.getServerString("DatabaseMaintenanceService.failedToCreateIndices"); //$NON-NLS-1$

    static final String FAILED_TO_FIND_SERVER_VERSION_RECORDS_MSG = Messages.getServerString("DatabaseMaintenanceService.failedToFindServerVersionRecord"); //$NON-NLS-1$

    static final String FAILED_TO_CREATE_TABLE_MSG = Messages.getServerString("DatabaseMaintenanceService.failedToCreateTable"); //$NON-NLS-1$

    static final String FAILED_WAITING_FOR_SCHEMA_UPDATE_MSG = Messages.getServerString("DatabaseMaintenanceService.failedWaitingForSchemaUpdate"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_ATTRIB_REMOVED_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionAttribRemoved"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_DETECTED_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionDetected"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_MAY_NOT_MAKE_ATTRIB_UNIQUE = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionMayNotMakeAttribUnique"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NEEDS_DEFAULT_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNeedsDefault"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NEEDS_NON_EMPTY_STRING_DEFAULT_MSG = Messages
            .getServerString("DatabaseMaintenanceService.illegalModelEvolutionNeedsNonEmptyStringDefault"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_ATTRIBUTE_DESCRIPTION_MSG = Messages
            .getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoAttributeDescription"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_TYPE_DESCRIPTION_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoTypeDescription"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_VERSION_BUMP_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoVersionBump"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NON_ZERO_LOWER_BOUND_MSG = Messages
            .getServerString("DatabaseMaintenanceService.illegalModelEvolutionNonZeroLowerBound"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_TABLE_REMOVED_MSG = Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionTableRemoved"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_ADDED_NEW_ATTRIBUTE_MSG = Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewAttribute"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_ADDED_NEW_COLLECTION_MSG = Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewCollection"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_ADDED_NEW_TYPE_MSG = Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewType"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_NEW_SERVER_VERSION_RECORD_MSG = Messages.getServerString("DatabaseMaintenanceService.modelEvolutionNewServerVersionRecord"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_UPDATED_SERVER_VERSION_RECORD_MSG = Messages.getServerString("DatabaseMaintenanceService.modelEvolutionUpdatedServerVersionRecord"); //$NON-NLS-1$

    static final String UNABLE_TO_CREATE_INDICES_MSG = Messages.getServerString("DatabaseMaintenanceService.unableToCreateIndices"); //$NON-NLS-1$

    private static Log logger = LogFactory.getLog(DatabaseMaintenanceService.class);

    /**
     * The logger name is the AbstractDatabaseService class name plus ".modelEvolution". Messages
     * about added types, attributes, collections and version records can therefore be routed or
     * filtered apart from the ordinary service log.
     */
    private static Log modelEvolutionLogger = LogFactory.getLog(AbstractDatabaseService.class.getName() + ".modelEvolution"); //$NON-NLS-1$

    /**
     * Migration feature dispatcher.
     */
    private MigrationHandlerDispatcher dispatcher;

    /**
     * A new dispatcher is built on every activation. performPostAddTables reads it through
     * getDispatcher, so that path only works while the service is active.
     */
    @Override
    protected void activate() {
        super.activate();

        dispatcher = new MigrationHandlerDispatcher();
    }

    @Override
    protected void deactivate() {
        // After this, getDispatcher returns null, and performPostAddTables would fail when it
        // dereferences the dispatcher.
        dispatcher = null;

        super.deactivate();
    }

    private MigrationHandlerDispatcher getDispatcher() {
        return dispatcher;
    }

    /**
     * Drop the schema of the given package.
     */
    public void dropSchema(final String packageURI) throws TeamRepositoryException {
        // The drop runs under runExclusive, so the whole deletion happens in one transaction with
        // a single connection.
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalDropSchema(packageURI, txConnection);
            }
        });
    }

    /**
     * Drop the schema of the given package.
     * 
     * @throws TeamRepositoryException
     */
    private void internalDropSchema(String packageURI, Connection txConnection) throws TeamRepositoryException {
        // The deletion strategy is chosen from what the connection reports. When none is detected,
        // the call returns without dropping anything and without raising an error.
        SchemaDeletionStrategy deletor = detectPackageDeletionStrategy(txConnection);
        if (deletor != null) deletor.dropPackage(packageURI, txConnection);
    }

    public CountDownLatch dropAllSchemas() throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalDropAllSchemas(txConnection);
            }
        });

        // The refresh starts only after the exclusive transaction above has finished. Callers can
        // wait on the returned latch for the refreshed state.
        return refreshDatabaseState();
    }

    public void createSchema(final ISchema schema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                // The last argument is the includeIndices flag, which
                // internalUpdateContributedSchemas also passes in this position, so a schema
                // created here gets its indices as well.
                internalCreateAndSaveSchema(schema, txConnection, true);
            }
        });
    }

    public void createAllIndices() throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateAllIndices(txConnection);
            }
        });
    }

    private void internalCreateAllIndices(Connection txConnection) throws TeamRepositoryException {
        // Package schemas are indexed first, in the order that getAllPackagesSorted(false)
        // returns. The contributed schemas reported for this connection follow.
        EPackage[] sorted = getAllPackagesSorted(false);
        for (int i = 0; i < sorted.length; i++) {
            internalCreateIndicesForPackage(sorted[i].getNsURI(), txConnection);
        }

        Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas(txConnection);
        for (ISchema contributedSchema : contributedSchemas.keySet()) {
            internalCreateIndicesForSchema(txConnection, contributedSchema);
        }
    }

    public void createAllIndicesExcept(final ISchema[] schemas) throws TeamRepositoryException {
        // A null or empty exclusion list means nothing is excluded, so the call falls through to
        // createAllIndices.
        if (schemas == null || schemas.length == 0) {
            createAllIndices();
        } else {
            getTransactionService().runExclusive(new ConnectionRunnable() {
                @Override
                protected void run(Connection txConnection) throws TeamRepositoryException {
                    internalCreateAllIndicesExcept(txConnection, schemas);
                }
            });
        }
    }

    private void internalCreateAllIndicesExcept(Connection txConnection, ISchema[] schemas) throws TeamRepositoryException {
        EPackage[] sorted = getAllPackagesSorted(false);
        for (int i = 0; i < sorted.length; i++) {
            // Package schemas are never skipped here. The exclusion list applies only to
            // contributed schemas, which are matched against it below.
            internalCreateIndicesForPackage(sorted[i].getNsURI(), txConnection);
        }

        // Schemas are matched by name, not by identity. An excluded ISchema instance therefore
        // only needs to carry the same name as the contributed one.
        List<String> schemaNames = new ArrayList<String>(schemas.length);
        for (ISchema schema : schemas) {
            schemaNames.add(schema.getName());
        }

        Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas(txConnection);
        for (ISchema contributedSchema : contributedSchemas.keySet()) {
            if (!schemaNames.contains(contributedSchema.getName()))
                internalCreateIndicesForSchema(txConnection, contributedSchema);
        }
    }

    /**
     * Unlike the create variant, exclusion here applies to package schemas and contributed schemas
     * alike. Both kinds are gathered into one set first.
     */
    private void internalRebuildAllIndicesExcept(Connection txConnection, ISchema[] schemas) throws TeamRepositoryException {
        Set<String> schemaNames = new HashSet<String>(schemas.length);
        for (ISchema schema : schemas) {
            schemaNames.add(schema.getName());
        }

        EPackage[] sorted = getAllPackagesSorted(false);
        Set<ISchema> allSchemas = getSchemasForPackages(sorted);
        // The union is a HashSet, so a schema that is both a package schema and a contributed
        // schema, per ISchema equality, is rebuilt only once.
        allSchemas.addAll(getContributedSchemas(txConnection).keySet());

        for (ISchema schema : allSchemas) {
            if (!schemaNames.contains(schema.getName()))
                internalRebuildAllIndicesForSchema(txConnection, schema);
        }
    }

    private void internalCreateIndicesForPackage(String packageNsUri, Connection txConnection) throws TeamRepositoryException {
        ISchema schema = getSchema(packageNsUri);
        // One package without a schema stops the whole index run with an exception. Packages after
        // it in the sorted order are then not indexed.
        if (schema == null) throw new TeamRepositoryException(NLS.bind(UNABLE_TO_CREATE_INDICES_MSG, packageNsUri));

        internalCreateIndicesForSchema(txConnection, schema);
    }

    public void createIndicesForSchema(final ISchema schema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateIndicesForSchema(txConnection, schema);
            }
        });
    }

    private void internalCreateIndicesForSchema(Connection txConnection, ISchema schema) throws TeamRepositoryException {
        JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
        try {
            aBuilder.createIndices(true);
        } catch (SQLException e) {
            // The SQL error is logged with its full detail before being wrapped. The wrapping
            // message only names the schema.
            logger.error(e);
            throw new TeamRepositoryException(NLS.bind(EXCEPTION_CREATING_INDICES_MSG, schema.getName()), e);
        }
    }

    public void rebuildAllIndices() throws TeamRepositoryException {
        // An empty array excludes nothing, so every package schema and every contributed schema is
        // rebuilt. Unlike the create paths, this goes through runInTransaction rather than
        // runExclusive.
        rebuildAllIndicesExcept(new ISchema[0]);
    }

    private Set<ISchema> getSchemasForPackages(EPackage[] sorted) throws TeamRepositoryException {
        // The capacity is twice the package count, leaving room so the set is less likely to
        // resize.
        Set<ISchema> allSchemas = new HashSet<ISchema>(sorted.length * 2);
        for (int i = 0; i < sorted.length; i++) {
            allSchemas.add(getSchemaForPackage(sorted[i].getNsURI()));
        }
        return allSchemas;
    }

    private ISchema getSchemaForPackage(String packageNsUri) throws TeamRepositoryException {
        ISchema schema = getSchema(packageNsUri);
        // This uses the rebuild-specific message, while internalCreateIndicesForPackage reports a
        // missing schema with the create message.
        if (schema == null) throw new TeamRepositoryException(NLS.bind(UNABLE_TO_REBUILD_INDICES_MSG, packageNsUri));
        return schema;
    }

    public void dropContributedSchema(final String schemaName) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                SchemaDeletionStrategy deletor = detectPackageDeletionStrategy(txConnection);
                // A missing deletion strategy makes this a no-op, the same as internalDropSchema.
                if (deletor != null) deletor.dropContributedSchema(txConnection, schemaName);
            }
        });
    }

    public UpdateResults updateAllSchemas(final boolean buildIndices) throws TeamRepositoryException {
        ModelUpdateData updates = getTransactionService().runExclusive(new IRepositoryRunnable<ModelUpdateData>() {
            public ModelUpdateData run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                // The transaction mediator is cast to its RDB form to reach the raw JDBC
                // connection that every internal update step shares.
                Connection c = ((IRdbRepositoryDataMediator) txMediator).getTxConnection();
                return internalUpdateAllSchemas(c, buildIndices);
            }
        });
        // The result carries the old versions (null for packages with no earlier record), the new
        // versions, and the tables whose indices must be built. createIndexes can take that table
        // set later.
        return new UpdateResults(updates.getOldServerVersions(), updates.getServerVersionUpdates(), updates.getTablesRequiringIndexes());
    }

    public boolean performPostAddTables(Map<String, String> versionUpdates) {
        // Uses the same package ordering as internalUpdateAllSchemas, getAllPackagesSorted(true).
        // The boolean returned reflects the shared AddTablesStats after the post-add handlers have
        // run.
        performPostAddTables(getAllPackagesSorted(true), versionUpdates);

        return AddTablesStats.INSTANCE.isAddTablesSuccessful();
    }

    public void createIndexes(final Set<ITable> tablesRequiringIndexes) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                // Tables are indexed one by one in the same exclusive transaction. A failure on
                // one table throws and leaves the remaining tables unindexed.
                for (ITable table : tablesRequiringIndexes) {
                    addIndexForSingleTable(table, txConnection);
                }
            }
        });
    }

    public void updateStats(final boolean updateStatsForContributedSchema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                doUpdateStats(txConnection, updateStatsForContributedSchema);
            }
        });
    }

    public void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException {

        getPersistentMappingService().fixDatabaseMetadataForContributedSchemas();
    }

    public void doUpdateStats(Connection txConnection, boolean updateStatsForContributedSchema) throws TeamRepositoryException {

        // Statistics are always collected for every package schema. Contributed schemas are added
        // only when the flag below is set.
        EPackage[] sorted = getAllPackagesSorted(false);
        for (EPackage ePackage : sorted) {
            Schema schema = getSchema(ePackage.getNsURI());
            doUpdateStats(schema, txConnection);
        }

        if (updateStatsForContributedSchema) {
            Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas(txConnection);
            for (ISchema contributedSchema : contributedSchemas.keySet()) {
                doUpdateStats(contributedSchema, txConnection);
            }
        }

    }

    private void doUpdateStats(ISchema schema, Connection txConnection) {
        // The provider does the actual statistics work, so what is collected depends on the
        // database in use.
        IDbProvider dbProvider = getProvider();
        dbProvider.collectStatistics(schema, txConnection);
    }

    /**
     * Data about the model update.
     */
    protected static class ModelUpdateData {

        // List of Strings: package URIs
        private List<String> uninstalledPackageURIs = new ArrayList<String>(10);

        // List of Strings: contributed schema names
        private List<String> contributedSchemas = new ArrayList<String>(3);

        // List of ColumnClassSFs
        private List<ColumnClassSF> newColumns = new ArrayList<ColumnClassSF>(50);

        /**
         * Tables for new types and for new collection features. internalUpdateAllSchemas creates
         * each one and records it in the table map, and getTablesRequiringIndexes adds them to the
         * tables to index.
         */
        private List<ITable> newTables = new ArrayList<ITable>(20);

        // Map from nsURI to new version number String
        private Map<String, String> serverVersionRecordUpdates = new HashMap<String, String>(20);

        // Map from nsURI to old version number String. If no version record
        // existed, uses nsURI -> null
        private Map<String, String> serverVersionRecordOldValues = new HashMap<String, String>(20);

        // Strings
        private List<String> errorMessages = new ArrayList<String>(3);

        // List of Strings representing attribute name,containing class
        // combinations for which a log message was generated
        private List<String> loggedAttributes = new ArrayList<String>(20);

        // list of Index
        private List<IIndex> updatedIndices = new ArrayList<IIndex>(10);

        public void addUninstalledPackageURI(String uninstalledPackageURI) {
            this.uninstalledPackageURIs.add(uninstalledPackageURI);
        }

        public Iterator<String> getUninstalledPackageURIIterator() {
            return uninstalledPackageURIs.iterator();
        }

        public void addContributedSchema(String contributedSchema) {
            this.contributedSchemas.add(contributedSchema);
        }

        public List<String> getContributedSchemas() {
            return contributedSchemas;
        }

        /**
         * Every new column is recorded. Only columns whose feature needs a declaration
         * (userDeclared) produce a log line, and each attribute/class pair is logged at most once
         * per update.
         */
        public void addNewColumn(IColumn column, EClass eClass, EStructuralFeature structuralFeature, boolean userDeclared,
                boolean columnIsNullable) {

            if (userDeclared) {
                String attributeName = structuralFeature.getName();
                String className = structuralFeature.getContainerClass().getName();
                // The key joins attribute and class names with a comma. For example, attribute
                // "name" in class "Foo" gives "name,Foo", so a second column from the same
                // attribute is not logged again.
                String attributeKey = String.format(Locale.ENGLISH, "%s,%s", attributeName, className); //$NON-NLS-1$
                if (!loggedAttributes.contains(attributeKey)) {
                    loggedAttributes.add(attributeKey);
                    String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_ATTRIBUTE_MSG, attributeName, className);
                    modelEvolutionLogger.info(msg);
                }
            }

            // The nullable flag comes from verifyNullableSettingIsLegal. internalUpdateAllSchemas
            // later passes it to the provider together with the feature's default.
            newColumns.add(new ColumnClassSF(column, eClass, structuralFeature, columnIsNullable));
        }

        public void addNewTableForNewType(ITable table, EClass eClass) {
            String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_TYPE_MSG, eClass.getName());
            addNewTable(table, msg);
        }

        public void addNewTableForNewCollection(ITable table, EStructuralFeature feature, EClass eClass) {
            String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_COLLECTION_MSG, feature.getName(), eClass.getName());
            addNewTable(table, msg);
        }

        private void addNewTable(ITable table, String message) {
            modelEvolutionLogger.info(message);
            newTables.add(table);
        }

        public void addUpdatedIndex(IIndex index) {
            updatedIndices.add(index);
        }

        public Iterator<ColumnClassSF> getNewColumnIterator() {
            return this.newColumns.iterator();
        }

        public Set<ITable> getTablesRequiringIndexes() {
            // Builds a union of the tables touched by new columns, by changed or missing indices,
            // and the new tables. For example, two new columns in table T plus a changed index on
            // T yield just {T}.
            Set<ITable> tablesRequiringIndexes = new HashSet<ITable>(newColumns.size() + updatedIndices.size() + newTables.size());

            Iterator<ColumnClassSF> iter = newColumns.iterator();
            while (iter.hasNext()) {
                ColumnClassSF cp = iter.next();
                ITable table = cp.column.getTable();
                tablesRequiringIndexes.add(table);
            }

            Iterator<IIndex> indexIter = updatedIndices.iterator();
            while (indexIter.hasNext()) {
                IIndex thisIndex = indexIter.next();
                ITable table = thisIndex.getTable();
                tablesRequiringIndexes.add(table);
            }

            tablesRequiringIndexes.addAll(newTables);
            return tablesRequiringIndexes;
        }

        public List<ITable> getNewTables() {
            return newTables;
        }

        public Iterator<ITable> getNewTableIterator() {
            return this.newTables.iterator();
        }

        /**
         * A null new version marks a record that does not exist yet. Because
         * hasServerVersionRecordIncremented uses containsKey, a new package also counts as
         * incremented.
         */
        public void addNewServerVersionRecord(String nsURI) {
            String msg = NLS.bind(MODEL_EVOLUTION_NEW_SERVER_VERSION_RECORD_MSG, nsURI);
            modelEvolutionLogger.info(msg);
            serverVersionRecordUpdates.put(nsURI, null);
        }

        public void addNullOldVersionRecord(String nsURI) {
            // A null old value tells the caller that no version record existed before this update.
            serverVersionRecordOldValues.put(nsURI, null);
        }

        /**
         * Both maps are keyed by package URI, so a later call for the same URI replaces the
         * earlier values.
         */
        public void addServerVersionRecordUpdate(String nsURI, String newVersion, String oldVersion) {
            String msg = NLS.bind(MODEL_EVOLUTION_UPDATED_SERVER_VERSION_RECORD_MSG, nsURI, oldVersion, newVersion);
            modelEvolutionLogger.info(msg);
            serverVersionRecordUpdates.put(nsURI, newVersion);
            serverVersionRecordOldValues.put(nsURI, oldVersion);
        }

        public boolean hasServerVersionRecordIncremented(String uri) {
            // True both for a real version bump and for a new record stored with a null value.
            // verifyModelHasIncremented accepts either before allowing a new column or table.
            return serverVersionRecordUpdates.containsKey(uri);
        }

        public Map<String, String> getServerVersionUpdates() {
            return serverVersionRecordUpdates;
        }

        public Map<String, String> getOldServerVersions() {
            return serverVersionRecordOldValues;
        }

        public void addErrorMessage(String message) {
            errorMessages.add(message);
        }

        public List<String> getErrorMessages() {
            return errorMessages;
        }

        public boolean didErrorOccur() {
            // Any recorded message counts as an error. analyzeModelEvolutions checks this once,
            // after every package has been examined.
            if (errorMessages.isEmpty()) return false;
            return true;
        }
    }

    /**
     * Tuple class for use in the ModelUpdateData class.
     */
    static class ColumnClassSF {
        public IColumn column;

        public EClass eClass;

        public EStructuralFeature structuralFeature;

        /**
         * False when the feature has a lower bound above zero. The column is then added as
         * not-nullable and filled from the feature's default.
         */
        public boolean isNullable;

        public ColumnClassSF(IColumn column, EClass eClass, EStructuralFeature structuralFeature, boolean nullable) {
            this.column = column;
            this.eClass = eClass;
            this.structuralFeature = structuralFeature;
            this.isNullable = nullable;
        }
    }

    /**
     * Method that performs the schema update. Creates the schemas of newly added packages, then the new columns and tables needed by existing packages.
     * 
     * @throws TeamRepositoryException
     */
    protected ModelUpdateData internalUpdateAllSchemas(Connection txConnection, boolean includeIndices) throws TeamRepositoryException {
        // When the base schema has only just been created, the database holds no earlier model.
        // Every package and contributed schema is then built in full, with no comparison.
        boolean jazzSchemaCreated = ensureJazzSchemaExists(txConnection);
        EPackage[] allPackages = getAllPackagesSorted(true);

        if (jazzSchemaCreated) {
            for (int i = 0; i < allPackages.length; i++) {
                internalCreateSchemaForPackage(allPackages[i].getNsURI(), txConnection, includeIndices);
            }
            internalCreateContributedSchemas(txConnection, includeIndices);
            // Everything was created from scratch, so there are no evolutions to report.
            return new ModelUpdateData();
        }

        // Throws if any illegal evolution was found, so from here on the database is changed only
        // for an update that passed every check.
        ModelUpdateData updates = analyzeModelEvolutions(txConnection, allPackages);
        Iterator<String> uninstalledIterator = updates.getUninstalledPackageURIIterator();
        while (uninstalledIterator.hasNext()) {
            String uninstalledPackageURI = uninstalledIterator.next();
            // Packages with no package-map row get a complete schema, just as in the
            // fresh-database path above.
            internalCreateSchemaForPackage(uninstalledPackageURI, txConnection, includeIndices);
        }

        Iterator<ColumnClassSF> newColumnIterator = updates.getNewColumnIterator();
        while (newColumnIterator.hasNext()) {
            ColumnClassSF cp = newColumnIterator.next();

            Object defaultValue = cp.structuralFeature.getDefaultValue();
            // Both the default object and its string form are handed to the provider, which
            // decides which one its SQL needs.
            String defaultLiteral = getDefaultValueString(cp.structuralFeature);

            addColumnForNewAttribute(cp.column, defaultValue, defaultLiteral, cp.isNullable, txConnection);
        }

        Iterator<ITable> newTableIterator = updates.getNewTableIterator();
        while (newTableIterator.hasNext()) {
            ITable newTable = newTableIterator.next();
            try {
                // Each new table is created and then recorded in the table map. A creation error
                // stops the loop, and the tables after it are neither created nor mapped.
                internalCreateTable(newTable, txConnection);
            } catch (SQLException e) {
                String msg = NLS.bind(FAILED_TO_CREATE_TABLE_MSG, newTable.getName());
                throw new TeamRepositoryException(msg, e);
            }
            addToTableMap(newTable, txConnection);
        }

        // The names passed here were collected from the package-map rows with no package URI.
        // Contributed schemas missing from that list are created whole.
        internalUpdateContributedSchemas(txConnection, updates.getContributedSchemas(), includeIndices);
        internalUpdateCustomTables(txConnection, allPackages);
        // The types table is refreshed last, after all schema objects exist, in its own
        // runInTransaction call.
        updateAllTypesTable();

        return updates;
    }

    private String getDefaultValueString(EStructuralFeature structuralFeature) {
        // The declared literal is preferred. For example, literal "0" is returned as is; with no
        // literal and an Integer default of 5, the result is "5"; with neither, the result is
        // null.
        String defaultLiteral = structuralFeature.getDefaultValueLiteral();
        if (defaultLiteral != null) {
            return defaultLiteral;
        }
        Object defaultObject = structuralFeature.getDefaultValue();
        if (defaultObject != null) {
            return defaultObject.toString();
        }
        return null;
    }

    /**
     * Verifies that this is a legal model evolution and detects/ returns updated schemas
     * 
     * @throws TeamRepositoryException
     */
    protected ModelUpdateData analyzeModelEvolutions(Connection connection, EPackage[] allPackages) throws TeamRepositoryException {
        ModelUpdateData updates = new ModelUpdateData();

        // Also fills updates with the names of contributed schemas, so the single query over the
        // package map serves both purposes.
        Map<String, String> packageURIToSchemaName = getInstalledPackages(connection, updates);
        for (EPackage aPackage : allPackages) {
            String packageURI = aPackage.getNsURI();
            // An installed package is compared in detail. A package missing from the map is marked
            // for full creation, with a new version record and a null old version.
            if (packageURIToSchemaName.containsKey(packageURI)) findModelEvolutions(updates, aPackage, connection);
            else {
                updates.addUninstalledPackageURI(packageURI);
                updates.addNewServerVersionRecord(packageURI);
                updates.addNullOldVersionRecord(packageURI);
            }
        }

        // All collected messages are logged before one exception is thrown, so every violation in
        // every package is reported in a single run.
        if (updates.didErrorOccur()) {
            for (String errorMessage : updates.getErrorMessages()) {
                modelEvolutionLogger.error(errorMessage);
            }
            throw new TeamRepositoryException(ILLEGAL_MODEL_EVOLUTION_DETECTED_MSG);
        }

        return updates;
    }

    /**
     * @param updates
     *            Object for recording contributed schema names.
     * @return The schemas for all the installed packages.
     * @throws TeamRepositoryException
     */
    private Map<String, String> getInstalledPackages(Connection txConnection, ModelUpdateData updates) throws TeamRepositoryException {
        IPersistentMappingService mappingService = getPersistentMappingService();
        Schema masterSchema = mappingService.getSchema();
        Map<String, String> packageURIToSchema = new HashMap<String, String>(20);

        try {
            // Table and column names are written as logical names in braces.
            // RepositoryQueryRewriter maps them to database names. The parameter excludes the
            // master schema's own row.
            String query = String.format(Locale.ENGLISH, "SELECT {SCHEMA_NAME}, {PACKAGE_URI} FROM {%s} WHERE NOT {SCHEMA_NAME} = ? ORDER BY {ORDER} DESC",
                    getQualifiedLogicalPackageMap(masterSchema));
            RepositoryQueryRewriter queryRewriter = new RepositoryQueryRewriter(masterSchema);

            PreparedStatement statement = txConnection.prepareStatement(queryRewriter.rewriteQuery(query));
            try {
                statement.setString(1, masterSchema.getDbName());
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        String schema = set.getString(1);
                        String packageURI = set.getString(2);
                        // A row without a package URI belongs to a contributed schema. Only rows
                        // with a URI go into the returned map.
                        if (packageURI == null) updates.addContributedSchema(schema);
                        else packageURIToSchema.put(packageURI, schema);
                    }
                } finally {
                    set.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new TeamRepositoryException(e);
        }

        return packageURIToSchema;
    }

    /**
     * Get the qualified logical name of the package map table.
     */
    protected String getQualifiedLogicalPackageMap(Schema schema) {
        // Returns "schemaLogical.tableLogical". For a schema with logical name S and a package-map
        // table with logical name P, this gives "S.P", which the query rewriter resolves.
        Table packageMapTable = schema.getTable("PACKAGE_MAP"); //$NON-NLS-1$
        String packageMapTableLogicalName = packageMapTable.getLogicalName();
        return schema.getLogicalName() + "." + packageMapTableLogicalName; //$NON-NLS-1$
    }

    /**
     * Assumes that the same methods that were used to create the model schemas will be used to determine changes/update them.
     */
    private void findModelEvolutions(ModelUpdateData updates, EPackage aPackage, Connection connection) throws TeamRepositoryException {
        ISchema schema = getSchema(aPackage.getNsURI());
        verifyNoTablesRemoved(updates, schema, connection, aPackage);
        // The version check must come before the class-level checks. Those call
        // verifyModelHasIncremented, which only sees what detectModelIncrement has already
        // recorded.
        detectModelIncrement(updates, aPackage, connection);
        findIndexEvolutionsForSchema(updates, aPackage, schema, connection);

        Iterator<EClassifier> classifierIterator = aPackage.getEClassifiers().iterator();
        while (classifierIterator.hasNext()) {
            EClassifier classifier = classifierIterator.next();
            // Only EClass classifiers map to tables. Data types and enums in the package are
            // skipped.
            if (classifier instanceof EClass) {
                EClass aClass = (EClass) classifier;
                findModelEvolutionsForEClass(updates, aClass, aPackage, connection);
            }
        }
    }

    private void verifyNoTablesRemoved(ModelUpdateData updates, ISchema schema, Connection connection, EPackage aPackage) {
        Collection<String> tableNames = null;
        try {
            tableNames = getTablesInSchema(schema, connection);
        } catch (TeamRepositoryException e) {
            // When the database tables cannot be listed, the failure becomes one error message and
            // the removal check is skipped for this schema.
            updates.addErrorMessage(e.getMessage());
            return;
        }

        for (String tableName : tableNames) {
            boolean found = false;
            for (ITable table : schema.getTables()) {
                // Names are matched without regard to case. A database that reports table names in
                // upper case still matches the model's names.
                if (tableName.equalsIgnoreCase(table.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                //---------------------------------------------------------------------------------------------
                //  skip the table for Contributors in the repository package
                //---------------------------------------------------------------------------------------------
                if (aPackage.getNsURI().equals("com.ibm.team.repository") && //$NON-NLS-1$
                    tableName.equals(getMappingService().getTableMapForEClass(RepositoryPackage.eINSTANCE.getContributor()).getDbName())) {
                    // The Contributor table is matched by its exact database name, and only within
                    // the repository package.
                    continue;
                }
                // Any other database table with no model counterpart is an illegal removal and is
                // recorded as an error.
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_TABLE_REMOVED_MSG, tableName, schema.getName());
                updates.addErrorMessage(msg);
            }
        }
    }

    private void detectModelIncrement(ModelUpdateData updates, EPackage pkg, Connection conn) throws TeamRepositoryException {
        IComponentService componentService = getService(IComponentService.class);
        String modelVersionString = componentService.getModelVersion(pkg);
        String uri = pkg.getNsURI();
        ServerVersionRecord svr = getServerVersionRecord(updates, uri, conn);
        if (svr != null) {
            String dbVersionString = svr.getVerticalVersion();
            // Only a comparator result of exactly 1 records a bump. For example, model "1.2"
            // against database "1.1" records an update. An equal version records nothing, and a
            // new column or table then raises the no-version-bump error.
            if (new VersionStringComparator().compare(modelVersionString, dbVersionString) == 1)
                updates.addServerVersionRecordUpdate(uri, modelVersionString, dbVersionString);
        } else {
            // No record exists for the package, so it is treated as new. That also satisfies
            // verifyModelHasIncremented for this package.
            updates.addNewServerVersionRecord(uri);
        }
    }

    private ServerVersionRecord getServerVersionRecord(ModelUpdateData updates, String packageId, Connection conn) throws TeamRepositoryException {

        // Every call queries and fetches all server version records again, then scans them for the
        // matching package.
        List<UUID> serverVersionRecordIDs = getServerVersionRecordIDs();
        if (serverVersionRecordIDs.size() > 0) {
            UUID[] itemHandles = serverVersionRecordIDs.toArray(new UUID[serverVersionRecordIDs.size()]);
            // fetch the server version records through the mediator service
            Item[] items = getSVRMediatorService().fetchMultipleCurrents(conn, itemHandles, null);
            for (Item item : items) {
                ServerVersionRecord svr = (ServerVersionRecord) item;
                // Records are matched by vertical id against the package URI. The first match is
                // returned.
                if (packageId.equals(svr.getVerticalId())) return svr;
            }

            return null;
        }

        return null;
    }

    private List<UUID> getServerVersionRecordIDs() throws TeamRepositoryException {
        IItemQuery allServerVersionRecordsQuery = createAllServerVersionRecordsQuery();
        IItemQueryResult aResult = getQueryService().queryItems(allServerVersionRecordsQuery, IServerQueryService.EMPTY_PARAMETERS);
        try {
            List<UUID> serverVersionRecordIDs = new ArrayList<UUID>(100);
            while (aResult.hasNext()) {
                serverVersionRecordIDs.add(aResult.nextHandle().getItemId());
            }

            return serverVersionRecordIDs;
        } finally {
            // The query result is closed even if reading a handle fails.
            aResult.close();
        }
    }

    private IItemQuery createAllServerVersionRecordsQuery() {
        BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel serverVersionRecordQueryModel = BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel.ROOT;
        return (IItemQuery) IItemQuery.FACTORY.newInstance(serverVersionRecordQueryModel);
    }

    private void findIndexEvolutionsForSchema(ModelUpdateData updates, EPackage aPackage, ISchema schema, Connection connection)
            throws TeamRepositoryException {
        Iterator<EClassifier> classifierIterator = aPackage.getEClassifiers().iterator();
        while (classifierIterator.hasNext()) {
            EClassifier classifier = classifierIterator.next();
            if (classifier instanceof EClass) {
                EClass aClass = (EClass) classifier;
                findIndexEvolutionsForEClass(updates, aClass, connection);
            }
        }
    }

    private void findIndexEvolutionsForEClass(ModelUpdateData updates, EClass aClass, Connection connection) throws TeamRepositoryException {
        // The Contributor class is excluded from index checks, consistent with the table and
        // column removal checks.
        if (isContributorClass(aClass)) return;
        ItemTableMap classMap = getMappingService().getTableMapForEClass(aClass);
        if (classMap == null) {
            // Classes without a table map have no indices to compare, so they are skipped with
            // only a debug message.
            logger.debug("Not creating index for eClass " + aClass.getName() + " because it does not have a table map"); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        Table table = classMap.getTable();

        Iterator iterator = table.getIndices().iterator();
        while (iterator.hasNext()) {
            IIndex index = (IIndex) iterator.next();
            // A missing index queues this class's table and ends the scan. Indices after it in the
            // list are not compared for uniqueness in this run.
            if (!getProvider().doesIndexExist(index, connection)) {
                updates.addUpdatedIndex(index);
                return;
            }
            boolean modelIndexIsUnique = index.isUnique();
            boolean dbIndexIsUnique = getProvider().isIndexUnique(index, connection);
            // Making an existing index unique is forbidden and recorded as an error. The reverse
            // case, dropping uniqueness, only queues the table for index rebuilding.
            if (!dbIndexIsUnique && modelIndexIsUnique) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_MAY_NOT_MAKE_ATTRIB_UNIQUE, index.getName());
                updates.addErrorMessage(msg);
            } else if (dbIndexIsUnique && !modelIndexIsUnique) {
                updates.addUpdatedIndex(index);
            }
        }
    }

    private boolean isContributorClass(EClass aClass) {
        if (aClass == RepositoryPackage.eINSTANCE.getContributor()) return true;
        return false;
    }

    /**
     * Method should be called when schema existed before. Want to look at items in model and verify that they exist in database !Will fail if column removed from
     * model!
     * 
     * @throws TeamRepositoryException
     */
    private void findModelEvolutionsForEClass(ModelUpdateData updates, EClass aClass, EPackage aPackage, Connection connection)
            throws TeamRepositoryException {
        ItemTableMap classMap = getMappingService().getTableMapForEClass(aClass);
        // Classes without a table map have nothing to compare and are skipped.
        if (classMap == null) return;
        Table table = classMap.getTable();

        // Verification of new and missing columns for a new Table are treated
        // separately than a table that already exists in the Database. For new
        // table case (which could be new type, a collection table for an
        // existing type/attribute, or any child table for that new type or
        // collection), all columns are new.
        // For existing tables, must find the new/missing columns.
        boolean isNewType = findTableEvolutions(updates, aPackage, table, aClass, connection);

        // look at various children of this ClassMap and detect model updates
        // that add/break ref collections
        for (ChildTableMap eachMap : getItemTableMapChildren(classMap)) {
            // Only reference and helper collections are examined. Other child tables are left to
            // the checks on their own maps.
            if (eachMap.isReferenceCollection() || eachMap.isHelperCollection()) {
                findCollectionEvolutions(updates, aClass, aPackage, eachMap, table, isNewType, connection);
            }
        }
    }

    private boolean findTableEvolutions(ModelUpdateData updates, EPackage aPackage, Table table, EClass eClass, Connection connection)
            throws TeamRepositoryException {
        if (getProvider().doesTableExist(table, connection)) {
            // For an existing table, removed columns are checked first, then each feature declared
            // by this class is mapped to its columns or tables and compared against namesInDb.
            List<String> namesInDb = getProvider().getColumnNames(table, connection);
            verifyNoAttributesRemoved(updates, namesInDb, table, eClass);
            AbstractORMap tableMap = getMappingService().getTableMapForEClass(eClass);
            Iterator<EStructuralFeature> it = eClass.getEAllStructuralFeatures().iterator();
            while (it.hasNext()) {
                EStructuralFeature feature = (EStructuralFeature) it.next();
                // Only features declared by this class are examined
                if (!feature.getEContainingClass().equals(eClass)) continue;

                List<MapElement> mapElements = getMapsForFeature(feature, tableMap, false);
                for (MapElement mapElement : mapElements) {
                    findMapElementEvolutions(updates, aPackage, eClass, feature, connection, namesInDb, mapElement);
                }
            }
            // False tells the caller that this table already existed.
            return false;
        } else {
            // If new Table, make sure release number is incremented.
            // If ok, make sure new attribute has description.

            verifyModelHasIncremented(updates, aPackage);
            // A table for a new type needs a version bump and a type declaration in the
            // component's model element descriptor. Both failures are recorded rather than thrown.
            verifyNewTableDeclaration(updates, eClass, aPackage.getNsURI());
            updates.addNewTableForNewType(table, eClass);
            return true;
        }
    }

    private void verifyNoAttributesRemoved(ModelUpdateData updates, List<String> namesInDb, Table table, EClass eClass) throws TeamRepositoryException {
        // Contributor columns are excluded from the removal check.
        if (isContributorClass(eClass)) return;
        List<String> namesInModel = getColumnNamesFromModel(table);
        for (String nameInDb : namesInDb) {
            // Column names are compared as exact strings here, unlike the case-insensitive
            // table-name comparison in verifyNoTablesRemoved.
            if (!namesInModel.contains(nameInDb)) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_ATTRIB_REMOVED_MSG, nameInDb, eClass.getName());
                updates.addErrorMessage(msg);
            }
        }
    }

    private List<String> getColumnNamesFromModel(ITable table) throws TeamRepositoryException {
        List<String> columnNames = new ArrayList<String>(table.getColumns().size());
        for (IColumn col : table.getColumns()) {
            columnNames.add(col.getName());
        }
        return columnNames;
    }

    /**
     * @param lookingForMv
     *            - is false on first pass, true on second pass. A first pass is gathering all the columns and 1 to 1 and XRef maps. A second pass gather all the
     *            multi-valued maps.
     */
    private List<MapElement> getMapsForFeature(EStructuralFeature feature, AbstractORMap tableMap, boolean lookingForMv) throws TeamRepositoryException {
        List<MapElement> mapElements = new ArrayList<MapElement>(2);
        FeatureMap featureMap = tableMap.getFeatureMap(feature);
        // A feature without a feature map yields an empty list, so nothing is checked for it.
        if (featureMap == null) return mapElements;
        if (featureMap.isItemRef()) {
            // For a multi-valued reference only its table map is collected
            if (featureMap.isMany()) mapElements.add(featureMap.getTableMap());
            else {
                mapElements.addAll(featureMap.getColumnMaps());
                List<FeatureMap> subFeatures = featureMap.getFeatureMaps();
                // A single-valued item reference must have exactly one sub feature map, which in
                // turn must have exactly one column. Any other shape throws. Its column is added
                // after the reference's own columns.
                if (subFeatures.size() != 1) {
                    throw new TeamRepositoryException("Unexpected subFeatures size(" + subFeatures.size() + ") for featureMap " + featureMap); //$NON-NLS-1$, $NON-NLS-2$, $NON-NLS-3$
                }
                // Internal featureMap
                FeatureMap subFeature = (FeatureMap) subFeatures.get(0);
                List<ColumnMap> locColumnMaps = subFeature.getColumnMaps();
                if (locColumnMaps.size() != 1) {
                    throw new TeamRepositoryException("Unexpected column maps size(" + locColumnMaps.size() + ") for featureMap " + featureMap); //$NON-NLS-1$, $NON-NLS-2$, $NON-NLS-3$
                }
                mapElements.add(locColumnMaps.get(0));
            }
        } else if (featureMap.isHelperRef()) {
            // 2-sided multi-relation
            // We want the one which is handled by this Class
            if (featureMap.isMany() == lookingForMv) {
                mapElements.add(featureMap.getTableMap());
                Iterator it1 = featureMap.getFeatureMaps().iterator();
                while (it1.hasNext()) {
                    FeatureMap innerFeatureMap = (FeatureMap) it1.next();
                    // Inner maps without columns are skipped. Multi-valued inner maps add their
                    // table. Single-valued ones must have exactly one column, or the method
                    // throws.
                    if (innerFeatureMap.getColumnMaps().size() == 0) continue;
                    if (innerFeatureMap.isMany()) {
                        mapElements.add(innerFeatureMap.getTableMap());
                        continue;
                    }
                    if (innerFeatureMap.getColumnMaps().size() != 1) {
                        throw new TeamRepositoryException("Unexpected column maps size(" + innerFeatureMap.getColumnMaps().size() + ") for featureMap " //$NON-NLS-1$ //$NON-NLS-2$
                                + innerFeatureMap);
                    }
                    mapElements.add((ColumnMap) innerFeatureMap.getColumnMaps().get(0));
                }
            } // else, if we're getting the single-sided helper and we don't need
              // to explore this map
        } else {
            FeatureMap attributeMap = featureMap;
            // A plain attribute is represented by its first attribute column only.
            mapElements.add(attributeMap.getFirstAttributeColumn());
        }
        return mapElements;
    }

    private void verifyModelHasIncremented(ModelUpdateData updates, EPackage pkg) {
        String uri = pkg.getNsURI();
        // Accepts both a real version bump and a brand-new version record, because both put the
        // URI in serverVersionRecordUpdates.
        if (!updates.hasServerVersionRecordIncremented(uri)) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_VERSION_BUMP_MSG, uri);
            updates.addErrorMessage(msg);
        }
    }

    private boolean verifyNullableSettingIsLegal(ModelUpdateData updates, EClass eClass, IColumn column, EStructuralFeature structuralFeature) {
        // A lower bound above zero makes the new column not-nullable, so it needs a default to
        // fill existing rows. Without one, an error is recorded. The result is false in both
        // cases.
        if (structuralFeature.getLowerBound() > 0) {
            if (!providesDefault(structuralFeature)) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NEEDS_DEFAULT_MSG, column.getName(), eClass.getName());
                updates.addErrorMessage(msg);
            }
            // For example, lower bound 1 with default "x" returns false with no error, while lower
            // bound 1 with no default returns false and records the needs-default error.
            return false;
        }
        return true;
    }

    private void verifyNewStringAttributeDoesNotHaveEmptyDefault(ModelUpdateData updates, EClass eClass, IColumn column, EStructuralFeature structuralFeature) {
        EClassifier featureType = structuralFeature.getEType();
        // The check applies only to features whose instance type is java.lang.String.
        if (featureType.getInstanceTypeName().equals(String.class.getName())) {
            String defaultValue = (String) structuralFeature.getDefaultValue();
            // An empty-string default is rejected for a new non-nullable string column, which is
            // the only case in which findMapElementEvolutions calls this.
            if ("".equals(defaultValue)) { //$NON-NLS-1$
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NEEDS_NON_EMPTY_STRING_DEFAULT_MSG, structuralFeature.getName(), eClass.getName());
                updates.addErrorMessage(msg);
            }
        }
    }

    private boolean providesDefault(EStructuralFeature structuralFeature) {
        if (structuralFeature.getDefaultValue() != null) return true;
        return false;
    }

    private EStructuralFeature getFeatueThatMustBeDeclared(EStructuralFeature feature, MapElement mapElement) {
        // In the case of an EReference with containment, we want to use the
        // parent containment attribute
        if (feature instanceof EReference && ((EReference) feature).isContainment()) {
            return ((FeatureMap) ((ColumnMap) mapElement).getParent()).getFeature();
        }
        return feature;
    }

    private boolean columnNeedsDeclaration(ColumnMap map, EStructuralFeature feature, List<String> namesInDb) {
        // In the case of a replacement of an 'old' primitive to OR mapping the
        // 'old'
        // doesn't require a simple declaration (it may be new because it was
        // removed
        // from another type then added based on the same ancestor)
        FeatureMap featureMap = (FeatureMap) map.getParent();
        // When the column's parent feature map belongs to a different feature than the one being
        // examined, the mapping has moved from a primitive to an OR mapping.
        if (!featureMap.getFeature().equals(feature))
        // The indicator of primitive to OR mapping!
        {
            // If that helper is itself new in the database, the column needs no declaration of its
            // own.
            if (helperIsNew(featureMap, namesInDb)) return false;
        }
        return true;
    }

    private boolean helperIsNew(FeatureMap helperMap, List<String> namesInDb) {
        // Searches the sibling feature maps for the one named "internalId" and tests whether its
        // first column is already in the database. If it is absent, the helper is new. If no such
        // sibling exists, the helper is not treated as new.
        Iterator it = helperMap.getParent().getFeatureMaps().iterator();
        while (it.hasNext()) {
            FeatureMap helperChild = (FeatureMap) it.next();
            if (helperChild.getFeature().getName().equals("internalId")) { //$NON-NLS-1$
                String colName = helperChild.getColumnMaps().get(0).getColumn().getName();
                if (namesInDb.contains(colName)) return false;
                return true;
            }
        }
        return false;
    }

    private void verifyNewColumnDeclaration(ModelUpdateData updates, EStructuralFeature feature, String modelURI) {
        String attribName = feature.getName();
        String className = feature.getEContainingClass().getInstanceTypeName();
        // The component registry for the package URI must declare the attribute as evolved.
        // Otherwise an error is recorded.
        boolean evolved = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI).getModelElementDescriptor()
                .hasAttributeEvolved(className, attribName);
        if (!evolved) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_ATTRIBUTE_DESCRIPTION_MSG, attribName, className);
            updates.addErrorMessage(msg);
        }
    }

    private void verifyNewMultiColumnIsLegal(ModelUpdateData updates, EStructuralFeature feature) {
        // A new collection table starts empty for existing rows, so a feature with a lower bound
        // above zero is rejected.
        if (feature.getLowerBound() > 0) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NON_ZERO_LOWER_BOUND_MSG, feature.getName());
            updates.addErrorMessage(msg);
        }
    }

    private void verifyNewTableDeclaration(ModelUpdateData updates, EClass eClass, String modelURI) {
        // The descriptor must declare the class as an evolved type, or the new table is refused
        // through a recorded error.
        boolean evolved = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI).getModelElementDescriptor()
                .hasTypeEvolved(eClass.getInstanceClassName());
        if (!evolved) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_TYPE_DESCRIPTION_MSG, eClass.getInstanceTypeName());
            updates.addErrorMessage(msg);
        }
    }

    private List<ChildTableMap> getItemTableMapChildren(ItemTableMap map) {
        List<ChildTableMap> children = new ArrayList<ChildTableMap>(5);
        // The item map collects its child tables into the list passed to it.
        map.collectChildTables(children);
        return children;
    }

    private void findCollectionEvolutions(ModelUpdateData updates, EClass aClass, EPackage aPackage, ChildTableMap eachMap, Table table, boolean isNewType,
            Connection connection) throws TeamRepositoryException {
        MultivaluedFeatureMap eachFeatureMap = eachMap.getFeatureMap();
        // Collection maps inherited from another class are skipped. They are examined when their
        // owning class is visited.
        if (!mapMatchesClass(eachFeatureMap, aClass)) return;

        EStructuralFeature feature = aClass.getEStructuralFeature(eachFeatureMap.getFeature().getName());
        // The attribute declaration is required only when the parent table neither exists nor is
        // already queued as new.
        if (getProvider().doesTableExist(table, connection) || updates.getNewTables().contains(table)) {
            // nothing to verify
        } else {
            verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI());
        }
        Table childTable = eachMap.getTable();
        findCollectionTableEvolutions(updates, aPackage, childTable, aClass, feature, isNewType, connection);
    }

    private boolean mapMatchesClass(MultivaluedFeatureMap map, EClass eClass) throws TeamRepositoryException {
        TableMap parentMap = map.getParentTableMap();
        // A collection's parent map must be an item table map. Any other kind throws rather than
        // being skipped.
        if (!(parentMap instanceof ItemTableMap)) {
            throw new TeamRepositoryException("Unexpected parent map type."); //$NON-NLS-1$
        }
        EClass containingClass = ((ItemTableMap) parentMap).getItemClass();
        return containingClass.equals(eClass);
    }

    protected void addColumnForNewAttribute(IColumn newColumn, Object defaultValue, String defaultLiteral, boolean isNullable, Connection connection)
            throws TeamRepositoryException {

        // adds columns and initialize each of its value (not for nullable ones)
        // to the given value
        getProvider().addColumn(newColumn, defaultValue, defaultLiteral, isNullable, connection);

    }

    /**
     * Detects the evolutions of a collection table of the given feature.
     */
    private void findCollectionTableEvolutions(ModelUpdateData updates, EPackage aPackage, Table table, EClass eClass, EStructuralFeature feature,
            boolean isNewType, Connection connection) throws TeamRepositoryException {
        // For an existing collection table, the multi-valued maps are gathered with lookingForMv
        // true and compared against the database column names.
        if (getProvider().doesTableExist(table, connection)) {
            List<String> namesInDb = getProvider().getColumnNames(table, connection);
            AbstractORMap tableMap = getMappingService().getTableMapForEClass(eClass);

            List<MapElement> mapElements = getMapsForFeature(feature, tableMap, true);
            for (MapElement mapElement : mapElements) {
                findMapElementEvolutions(updates, aPackage, eClass, feature, connection, namesInDb, mapElement);
            }

        } else {
            // If a new collection collection table, need to increment model
            // number
            // If a collection for a new type, need to declare the new type.

            verifyModelHasIncremented(updates, aPackage);
            // A collection belonging to a new type needs only the type's declaration. A collection
            // added to an existing type must declare the attribute.
            if (!isNewType) verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI());
            updates.addNewTableForNewCollection(table, feature, eClass);
        }
    }

    private void findMapElementEvolutions(ModelUpdateData updates, EPackage aPackage, EClass eClass, EStructuralFeature feature, Connection connection,
            List<String> namesInDb, MapElement mapElement) throws TeamRepositoryException {
        if (mapElement instanceof ColumnMap) {
            ColumnMap columnMap = (ColumnMap) mapElement;

            Column column = columnMap.getColumn();
            // A column counts as new only when its exact name is absent from the database column
            // list.
            if (!namesInDb.contains(column.getName())) {
                verifyModelHasIncremented(updates, aPackage);
                boolean columnIsNullable = verifyNullableSettingIsLegal(updates, eClass, column, feature);
                // The empty-string check runs only for not-nullable columns, because only those
                // are filled from the default.
                if (!columnIsNullable) verifyNewStringAttributeDoesNotHaveEmptyDefault(updates, eClass, column, feature);
                EStructuralFeature actualFeature = getFeatueThatMustBeDeclared(feature, mapElement);
                // When the column needs no declaration, addNewColumn also skips logging it as a
                // user-added attribute.
                boolean declared = columnNeedsDeclaration(columnMap, feature, namesInDb);
                // This column is
                // the result of
                // a simple->OR
                // conversion
                // and doesn't
                // require
                // description,
                // however this
                // new
                // helper/containment
                // may also be
                // the new
                // attribute, in
                // which case we
                // want the
                // declaration

                if (declared) verifyNewColumnDeclaration(updates, actualFeature, aPackage.getNsURI());
                updates.addNewColumn(column, eClass, actualFeature, declared, columnIsNullable);
            }
        } else {
            Table thisTable = ((TableMap) mapElement).getTable();
            // A missing multi-valued table needs a version bump, a zero lower bound and a
            // declaration. This branch records errors only and queues no table.
            if (!getProvider().doesTableExist(thisTable, connection)) {
                verifyModelHasIncremented(updates, aPackage);
                verifyNewMultiColumnIsLegal(updates, feature);
                verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI());
            }
        }
    }

    protected void updateDefaultValuesInNewColumn(IColumn newColumn, EClass eClass, EStructuralFeature structuralFeature, Connection txConnection)
            throws TeamRepositoryException {
        Object defaultValue = structuralFeature.getDefaultValue();
        // With no default, the column's existing values are left as they are.
        if (defaultValue != null) {
            getProvider().updateAllValuesInColumn(newColumn, defaultValue, txConnection);
        }
    }

    protected void addIndexForSingleTable(ITable modifiedTable, Connection txConnection) throws TeamRepositoryException {
        ISchema schema = modifiedTable.getSchema();
        // The builder is made for the table's own schema, so a table from a contributed schema is
        // indexed in that schema.
        JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
        try {
            aBuilder.createIndicesForTable(modifiedTable, true);
        } catch (SQLException e) {
            String msg = NLS.bind(FAILED_TO_CREATE_INDICES_MSG, modifiedTable.getName());
            throw new TeamRepositoryException(msg, e);
        }
    }

    /**
     * Add the new table to the table map.
     */
    protected void addToTableMap(ITable table, Connection connection) throws TeamRepositoryException {
        // Records the table under its schema's name through the persistent mapping service, so
        // later lookups can find the table created by internalUpdateAllSchemas.
        String schemaName = table.getSchema().getName();
        IPersistentMappingService mappingService = getPersistentMappingService();
        mappingService.saveTableName(connection, schemaName, (Table) table);
    }

    /***
     * Finds and updates all contributed RDB schemas.
     * 
     * @param txConnection
     *            JDBC connection opened in an active transaction.
     * @param availableContributedSchemas
     *            Names of the installed contributed schemas.
     * @param includeIndices
     *            Indicates whether or not indices should be created for the new schema objects.
     * 
     */
    protected void internalUpdateContributedSchemas(Connection txConnection, List<String> availableContributedSchemas, boolean includeIndices)
            throws TeamRepositoryException {

        Map<ISchema, AbstractSchemaProvider> schemas = getContributedSchemas(txConnection);

        for (Map.Entry<ISchema, AbstractSchemaProvider> schemaEntry : schemas.entrySet()) {

            ISchema schema = schemaEntry.getKey();
            String schemaName = schema.getName();
            // A contributed schema without a package-map row is created whole and then set up by
            // its provider. Any failure is logged and rethrown, naming the contributing plugin.
            if (!availableContributedSchemas.contains(schemaName)) {
                try {
                    internalCreateAndSaveSchema(schema, txConnection, includeIndices);
                    // Run any post create schema set up routines.
                    schemaEntry.getValue().runPostCreateSetup(schema, txConnection);
                } catch (TeamRepositoryException e) {
                    String msg = NLS.bind(FAILED_TO_BUILD_SCHEMA_MSG, schema.getName(), schemaEntry.getValue().getContributingPluginId());
                    logger.error(msg, e);
                    throw new TeamRepositoryException(msg, e);
                }
            } else {
                // For a contributed schema that is already installed, only tables missing from the
                // database are created. Existing tables are not compared column by column.
                for (ITable table : schema.getTables()) {
                    // check to see if the table already exists
                    if (!getProvider().doesTableExist(table, txConnection)) {
                        internalCreateAndSaveTable(schema, table, txConnection);
                    }
                }
            }
        }
    }

    /**
     * Creates the table and records it in the table map.
     */
    private void internalCreateAndSaveTable(ISchema schema, ITable table, Connection txConnection) throws TeamRepositoryException {
        try {
            internalCreateTable(table, txConnection);
            IPersistentMappingService mappingService = getPersistentMappingService();
            Schema baseSchema = buildSchema(schema);
            Table baseTable = buildTable(table);
            // update the db mapping
            String schemaName = baseSchema.getDbName().toUpperCase(Locale.ENGLISH);
            mappingService.saveTableName(txConnection, schemaName, baseTable);

        } catch (SQLException e) {
            String message = NLS.bind(FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG, table.getName(), schema.getName());
            logger.error(message, e);
            throw new TeamRepositoryException(message, e);
        } catch (TeamRepositoryException e) {
            String message = NLS.bind(FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG, table.getName(), schema.getName());
            logger.error(message, e);
            throw new TeamRepositoryException(message, e);
        }
    }

    /**
     * Finds and updates all custom tables for a package.
     * 
     * @param txConnection
     *            JDBC connection opened in an active transaction.
     * @param allPackages
     *            All installed EMF packages.
     */
    private void internalUpdateCustomTables(Connection txConnection, EPackage[] allPackages) throws TeamRepositoryException {
        // The mapper converts the logical names of obsolete tables into the database table names
        // that were used when they were created.
        DataTypeMapper mapper = new DataTypeMapper(getProvider());

        for (EPackage aPackage : allPackages) {

            // Check if custom tables exist and create
            // them if they do not exist.
            final String packageURI = aPackage.getNsURI();
            Schema schema = getSchemaForCustomTables(packageURI);

            // Custom tables missing from the database are created and mapped. Existing ones are
            // left unchanged.
            for (Table table : schema.getTables()) {
                if (!getProvider().doesTableExist(table, txConnection)) {
                    internalCreateAndSaveTable(schema, table, txConnection);
                }
            }

            // drop obsolete tables
            String[] obsoleteTableNames = getObsoleteCustomTableNames(packageURI);
            for (String obsoleteTableName : obsoleteTableNames) {
                // An empty set of names already in use is passed, so the name is derived from the
                // schema and table names alone.
                String nameInDb = mapper.asValidTableName(schema.getLogicalName(), obsoleteTableName, new HashSet<String>(0));
                try {
                    // When the provider uses a single schema for everything, the table is dropped
                    // from that schema instead of the package schema.
                    String schemaName = (getProvider().useSingleSchema()) ? getProvider().getSingleSchemaName() : schema.getDbName();
                    getProvider().dropTable(schemaName, nameInDb, txConnection);
                } catch (TeamRepositoryException e) {
                    // A drop failure caused by an SQLException is ignored, so the mapping entry
                    // below is still deleted. Any other failure propagates.
                    if (!(e.getCause() instanceof SQLException)) {
                        throw e;
                    }
                }
                IPersistentMappingService mappingService = getPersistentMappingService();
                // The mapping entry is removed under the package schema's database name, even when
                // the drop used the single-schema name.
                mappingService.deleteTableName(txConnection, schema.getDbName(), nameInDb);
            }
        }
    }

    private String[] getObsoleteCustomTableNames(String packageNsUri) {
        IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
        return cmpms.getObsoleteCustomTableNames(packageNsUri);
    }

    protected void updateAllTypesTable() throws TeamRepositoryException {

        getTransactionService().runInTransaction(false, new ConnectionRunnable() {

            @Override
            public void run(Connection conn) throws TeamRepositoryException {
                // The refresh uses this service's query rewriter, so it resolves the same logical
                // names as the other queries here.
                ItemTypesToDBIDs.INSTANCE.updateAllTypesTable(conn, getQueryRewriter());
            }

        });
    }

    private void performPostAddTables(EPackage[] allPackages, Map<String, String> updates) {
        IComponentService componentService = getService(IComponentService.class);
        // This is only an initial capacity for the map. For example, 8 packages give (int)(8 *
        // 0.75 + 1) = 7, and the HashMap grows as needed.
        int mapSize = (int) (allPackages.length * 0.75 + 1);

        Map<String, String> allVersions = new HashMap<String, String>(mapSize);
        for (EPackage aPackage : allPackages) {
            String modelVersionString = componentService.getModelVersion(aPackage);
            allVersions.put(aPackage.getNsURI(), modelVersionString);
        }
        // Entries from the updates map replace the model version for their URI. A null value in
        // that map is stored as is.
        Iterator<Map.Entry<String, String>> updateIter = updates.entrySet().iterator();
        while (updateIter.hasNext()) {
            Map.Entry<String, String> update = updateIter.next();
            allVersions.put(update.getKey(), update.getValue());
        }
        // The handlers are initialized with the full version map before any postAddTables call,
        // and the stats listener is registered before the handlers run.
        getDispatcher().initializeMigrationHandlers(allVersions);
        MigrationEventDispatcher.INSTANCE.addRepositoryImportExportListener(AddTablesStats.INSTANCE);
        // Each package's post-add step runs in the sorted order passed in.
        for (EPackage aPackage : allPackages) {
            getDispatcher().postAddTables(aPackage);
        }
    }

    public void addIndex(IIndex index) throws TeamRepositoryException {

        // The SQL text is built before the transaction starts. Only its execution runs under
        // runExclusive.
        IndexStatement indexStatement = getProvider().createIndex(index);
        final String indexStmtString = indexStatement.getStatement();
        final String[] stmtsToRun = { indexStmtString };
        final ISchema schema = index.getTable().getSchema();

        getTransactionService().runExclusive(new ConnectionRunnable() {

            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                try {
                    JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
                    aBuilder.executeStatements(stmtsToRun);
                } catch (SQLException e) {
                    // The failure message carries the statement text itself, not a table name.
                    String msg = NLS.bind(FAILED_TO_CREATE_INDICES_MSG, indexStmtString);
                    throw new TeamRepositoryException(msg, e);
                }
            }

        });

    }

    /**
     * @return the queryService
     * @throws TeamRepositoryException
     */
    private IServerQueryService getQueryService() throws TeamRepositoryException {

        return getService(IServerQueryService.class);
    }

    /**
     * @return the ServerVersionRecord mediator service
     */
    private IMediatorService getSVRMediatorService() {

        // Looks up the mediator registered for the ServerVersionRecord type on each call, so
        // fetches use that type's own storage.
        return getService(IComponentMetadataProviderManagerService.class).getMediatorService(RepositoryPackage.eINSTANCE.getServerVersionRecord());
    }

    /**
     * @return the mapping service
     */
    private IMappingService getMappingService() {
        return getService(IMappingService.class);
    }

    /**
     * @return the server description service
     */
    @Override
    protected IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

    /**
     * @param schemas
     * @throws TeamRepositoryException
     */
    public void rebuildAllIndicesExcept(final ISchema[] schemas) throws TeamRepositoryException {
        // Runs in one transaction through runInTransaction. A failure while rebuilding any schema
        // stops the schemas that follow it.
        getTransactionService().runInTransaction(false, new ConnectionRunnable() {

            @Override
            public void run(Connection conn) throws TeamRepositoryException {
                internalRebuildAllIndicesExcept(conn, schemas);
            }
        });
    }

}
