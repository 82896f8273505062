/*
 * Creates, updates and maintains the relational database behind the repository model, and migrates
 * item data into version tables. Public operations run inside a transaction-service block and pass
 * its connection to internal helpers: they drop schemas, build or rebuild indexes, refresh
 * statistics, and update every schema from the model packages and the contributed schema
 * providers. An update first compares the model with the database in analyzeModelEvolutions,
 * collecting legal changes and error messages in a ModelUpdateData, and fails before changing
 * anything if an error was found. Only then are new packages, columns, tables, contributed schemas
 * and custom tables applied. A later migration step uses the resulting UpdateResults to create and
 * populate version tables, keeping configurations, components and progress counters in instance
 * fields between calls.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.VersionStringComparator;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.ServerVersionRecord;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.model.query.BaseServerVersionRecordQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.events.MigrationEventDispatcher;
import com.ibm.team.repository.migration.internal.impl.IMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.NewConfigAwareVersionRow;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationInfoService;
import com.ibm.team.repository.migration.internal.service.MigrationHandlerDispatcher;
import com.ibm.team.repository.migration.internal.stats.AddTablesStats;
import com.ibm.team.repository.service.IBaseServerDescriptionService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IColumn;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.IIndex;
import com.ibm.team.repository.service.db.provider.IIndexStatement;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.db.provider.IndexStatement;
import com.ibm.team.repository.service.db.provider.internal.DbProviderInfo;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.dataaccess.IMediatorService;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.db.util.DbUtil;
import com.ibm.team.repository.service.internal.db.util.IQueryIterator;
import com.ibm.team.repository.service.internal.db.util.JdbcDBBuilder;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.AbstractORMap;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MapElement;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.SubclassContributionMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.DataTypeMapper;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Component;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Public operations wrap their work in one runExclusive or runInTransaction block and hand its
 * connection to private helpers. Some helpers, such as addIndex, dropIndex,
 * addIndexesForSingleTable and updateAllTypesTable, start a block of their own on every call
 * instead of taking the caller's connection.
 */
public class DatabaseMaintenanceService extends AbstractDatabaseService implements IDatabaseMaintenanceService {
    
    /**
     * Each message constant is looked up once, when the class loads, through
     * Messages.getServerString. Most hold NLS placeholders that callers fill in with NLS.bind,
     * such as a package URI, a table name or an attribute and class name.
     */
    static final String ERROR_SOURCE_DATABASE_IS_TOO_OLD = 
        Messages.getServerString("DatabaseMaintenanceService.errorSourceDatabseIsTooOld"); //$NON-NLS-1$
    
    static final String ERRORS_DURING_ADD_TABLES = Messages.getServerString("DatabaseMaintenanceService.errorDuringAddTables"); //$NON-NLS-1$
    
    static final String EXCEPTION_CREATING_INDICES_MSG = 
        Messages.getServerString("DatabaseMaintenanceService.exceptionOccurred"); //$NON-NLS-1$
    
    static final String FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG = 
        Messages.getServerString("DatabaseMaintenanceService.failedToAddTableToSchema"); //$NON-NLS-1$

    static final String FAILED_TO_CREATE_INDICES_MSG = 
        Messages.getServerString("DatabaseMaintenanceService.failedToCreateIndices"); //$NON-NLS-1$

    static final String FAILED_TO_CREATE_INDICES_CONTINUE_MSG = 
        Messages.getServerString("DatabaseMaintenanceService.failedToCreateIndicesContinue"); //$NON-NLS-1$

    static final String FAILED_TO_FIND_SERVER_VERSION_RECORDS_MSG =
        Messages.getServerString("DatabaseMaintenanceService.failedToFindServerVersionRecord"); //$NON-NLS-1$

    static final String FAILED_TO_CREATE_TABLE_MSG =
        Messages.getServerString("DatabaseMaintenanceService.failedToCreateTable"); //$NON-NLS-1$

    static final String FAILED_WAITING_FOR_SCHEMA_UPDATE_MSG =
        Messages.getServerString("DatabaseMaintenanceService.failedWaitingForSchemaUpdate"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_ATTRIB_REMOVED_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionAttribRemoved"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_DETECTED_MSG = 
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionDetected"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_MAY_NOT_BECOME_CONFIGURATION_UNAWARE =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionMayNotBecomeConfigurationUnaware"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_MAY_NOT_MAKE_ATTRIB_UNIQUE =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionMayNotMakeAttribUnique"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_MODEL_WENT_BACKWARDS_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionModelWentBackwards"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NEEDS_DEFAULT_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNeedsDefault"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NEEDS_NON_EMPTY_STRING_DEFAULT_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNeedsNonEmptyStringDefault"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_ATTRIBUTE_DESCRIPTION_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoAttributeDescription"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_ATTRIBUTE_GENERALIZATION_DESCRIPTION_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoAttributeGeneralizationDescription"); //$NON-NLS-1$
    
    static final String ILLEGAL_MODEL_EVOLUTION_NO_TYPE_DESCRIPTION_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoTypeDescription"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NO_VERSION_BUMP_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNoVersionBump"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_NON_ZERO_LOWER_BOUND_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionNonZeroLowerBound"); //$NON-NLS-1$

    static final String ILLEGAL_MODEL_EVOLUTION_TABLE_REMOVED_MSG =
        Messages.getServerString("DatabaseMaintenanceService.illegalModelEvolutionTableRemoved"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_ADDED_NEW_ATTRIBUTE_MSG =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewAttribute"); //$NON-NLS-1$
    
    static final String MODEL_EVOLUTION_ADDED_NEW_COLLECTION_MSG =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewCollection"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_ADDED_NEW_TYPE_MSG =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionAddedNewType"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_NEW_SERVER_VERSION_RECORD_MSG =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionNewServerVersionRecord"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_NEW_VERSION_TABLE =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionNewVersionTable"); //$NON-NLS-1$

    static final String MODEL_EVOLUTION_UPDATED_SERVER_VERSION_RECORD_MSG =
        Messages.getServerString("DatabaseMaintenanceService.modelEvolutionUpdatedServerVersionRecord"); //$NON-NLS-1$

    static final String UNABLE_TO_CREATE_INDICES_MSG =
        Messages.getServerString("DatabaseMaintenanceService.unableToCreateIndices"); //$NON-NLS-1$

    static final String VTABLE_PROGRESS =
        Messages.getServerString("DatabaseMaintenanceService.versionTableProgress"); //$NON-NLS-1$

    static final String VTABLE_ITEMS_SKIPPED =
        Messages.getServerString("DatabaseMaintenanceService.versionTableItemsSkipped"); //$NON-NLS-1$

    final static String COLLECTIONS_UPDATE = 
        Messages.getServerString("DatabaseMaintenanceService.CollectionsUpdate"); //$NON-NLS-1$
        
    final static String ADDING_INDEXES = 
        Messages.getServerString("DatabaseMaintenanceService.AddingIndexes"); //$NON-NLS-1$

    /**
     * Three loggers are used. The class logger takes errors and debug output,
     * VTableSkippedItemsLogger gets one line per item whose context could not be found, and
     * VTableThroughputLogger gets the FORMAT lines written by logThroughput.
     */
    private static JazzLog logger= JazzLog.getLog(DatabaseMaintenanceService.class);
    
    private static JazzLog skippedItemsLogger = JazzLog.getLog("VTableSkippedItemsLogger"); //$NON-NLS-1$
    
    private static JazzLog throughputLogger = JazzLog.getLog("VTableThroughputLogger");  //$NON-NLS-1$
    
    /**
     * Named after AbstractDatabaseService plus ".modelEvolution" rather than after this class, so
     * its level is configured under the parent class's logger name; it records every detected
     * evolution and every illegal evolution error.
     */
    private static Log modelEvolutionLogger = LogFactory.getLog(new StringBuilder(
            AbstractDatabaseService.class.getName()).append(".modelEvolution").toString()); //$NON-NLS-1$
    
    /**
     * System property giving the batch size used when populating the
     * collection id columns during a configuration-aware migration. A value
     * of 0 populates each table with a single update.
     */
    private static final String SYSTEM_PROPERTY_CONFIG_AWARE_POPULATE_COLLECTION_ID_BATCH_SIZE =
        "com.ibm.team.repository.service.internal.rdb.DatabaseMaintenanceService.configAwarePopulateCollectionIdBatchSize";
    
    /**
     * Property giving the batch size for inserts into the version table.
     * If not set, a database specific default is used.
     */
    private static final String SYSTEM_PROPERTY_INSERT_VERSION_ROW_BATCH_SIZE =
        "com.ibm.team.repository.service.internal.rdb.DatabaseMaintenanceService.insertVersionRowBatchSize";
    
    /**
     * Used by getBatchSize when the insert batch size property is unset and the provider name is
     * not sqlserver.
     */
    private static final int DEFAULT_BATCH_SIZE = 10000;
    
    /**
     * Default insert batch size for a provider named sqlserver, chosen by getBatchSize when the
     * property is unset.
     */
    private static final int SQLSERVER_DEFAULT_BATCH_SIZE = 1000;
    
    /**
     * If true, the clustered version table indexes are also created after the
     * version table is populated instead of before.
     */
    private static final String SYSTEM_PROPERTY_DELAY_ALL_VERSION_TABLE_INDEXES =
        "com.ibm.team.repository.service.internal.rdb.DatabaseMaintenanceService.delayAllVersionTableIndexes";
    
    /**
     * If true, rows moved into a version table are deleted from ITEM_CURRENTS.
     */
    private static final String DELETE_ROWS_FROM_ITEM_CURRENTS =
        "com.ibm.team.repository.service.internal.rdb.DatabaseMaintenanceService.deleteRowsFromItemCurrents";

    // configuration used for items whose context could not be determined
    private static final UUID CONFIGURATION_FOR_HOMELESS_ITEMS = UUID
            .valueOf("_h7hVUJgUEeSwFtifJn_cwg"); //$NON-NLS-1$//
    
    /**
     * Replaced with a fresh record at the start of every populate pass in
     * doCreateAndPopulateVersionTables and read by logThroughput and updateProgress. It is null
     * until the first pass, so those two methods must only run after it has been set.
     */
    private TotalProgress totalProgressData;
    
    /**
     * Suffix for throughput figures. getThroughput yields rows times 3600 divided by elapsed
     * milliseconds, which is thousands of rows per hour.
     */
    private static final String K_PER_HR = " K/h";

    /**
     * Columns are item type name, type throughput, overall throughput and total rows moved; for
     * example "Task | 300 K/h | 280 K/h | 5000", left-aligned in padded fields.
     */
    private static final String FORMAT = "%-32s | %-10s | %-10s | %-10d";

    /**
     * Braced names are logical names that the query rewriter turns into physical ones before the
     * statement is prepared; the single parameter is the item UUID.
     */
    private static final String DELETE_ITEM_CURRENTS_SQL = "delete from {REPOSITORY.ITEM_CURRENTS} where ITEM_UUID=?"; //$NON-NLS-1$

    /**
     * Sets KEY_UUID to the state UUID for every state row of one item; moveRow binds the state id
     * as parameter 1 and the item id as parameter 2.
     */
    private static final String FIX_SIMPLE_IN_ITEM_STATES_SQL = "update {REPOSITORY.ITEM_STATES} set {KEY_UUID} = ? where {ITEM_UUID} = ?"; //$NON-NLS-1$
    
    /**
     * Only delegates to the superclass; no state of this class is set up here.
     */
    @Override
    protected void activate () {
        super.activate();
    }
    
    /**
     * Only delegates; the caches held in contextToConfigCache and components are not cleared on
     * deactivation.
     */
    @Override
    protected void deactivate () {
        super.deactivate();
    }
    
    /**
     * Looked up through the migration info service on every call, so no dispatcher reference is
     * held between calls.
     */
    private MigrationHandlerDispatcher getDispatcher() {
        return getInternalMigrationInfoService().getMigrationHandlerDispatcher();
    }
    
    /**
     * Runs the drop inside one exclusive block so no other repository work shares the connection
     * while tables are removed.
     */
    public void dropSchema(final String packageURI) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalDropSchema(packageURI, txConnection);
            }});
    }
    
    /**
     * When no deletion strategy is detected for this database, nothing is dropped and no error is
     * raised.
     */
    private void internalDropSchema(String packageURI, Connection txConnection) throws TeamRepositoryException {
        SchemaDeletionStrategy deletor = detectPackageDeletionStrategy(txConnection);
        if (deletor != null) {
            deletor.dropPackage(packageURI, txConnection);
        }
    }
    
    /**
     * Drops everything in one exclusive block, and only after that block has finished calls
     * refreshDatabaseState, whose latch is returned to the caller.
     */
    public CountDownLatch dropAllSchemas() throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalDropAllSchemas(txConnection);
            }});
        return refreshDatabaseState();
    }
    
    /**
     * Passes true as the includeIndices flag, so the schema's indices are created together with
     * its tables and the schema is recorded.
     */
    public void createSchema(final ISchema schema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateAndSaveSchema(schema, txConnection, true);
            }});
    }

    /**
     * Creates indices for all model package schemas and then for every contributed schema in one
     * exclusive block.
     */
    public void createAllIndices() throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateAllIndices(txConnection);
            }});
    }
    
    /**
     * Package schemas are handled in the order of getAllPackagesSorted(false), before any
     * contributed schema; a package without a schema aborts the whole run with an exception.
     */
    private void internalCreateAllIndices(Connection txConnection) throws TeamRepositoryException {
        EPackage [] sorted = getAllPackagesSorted(false);
        for (int i = 0; i < sorted.length; i++) {
            internalCreateIndicesForPackage(sorted[i].getNsURI(), txConnection);
        }
        Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas(txConnection);
        for (ISchema contributedSchema : contributedSchemas.keySet()) {
            internalCreateIndicesForSchema(txConnection, contributedSchema);
        }
    }
    
    /**
     * A null or empty exclusion list behaves like createAllIndices.
     */
    public void createAllIndicesExcept(final ISchema [] schemas)
            throws TeamRepositoryException {
        if (schemas == null || schemas.length == 0) {
            createAllIndices();
            return;
        }
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateAllIndicesExcept(txConnection, schemas);
            }});
    }
    
    /**
     * The exclusion list is matched by schema name and applies only to contributed schemas; every
     * model package schema still gets its indices.
     */
    private void internalCreateAllIndicesExcept(Connection txConnection, ISchema [] schemas) throws TeamRepositoryException {
        EPackage [] sorted = getAllPackagesSorted(false);
        for (int i = 0; i < sorted.length; i++) {
            internalCreateIndicesForPackage(sorted[i].getNsURI(), txConnection);
        }
        List<String> schemaNames = new ArrayList<String>(schemas.length);
        for (ISchema schema : schemas) {
            schemaNames.add(schema.getName());
        }
        Map<ISchema, AbstractSchemaProvider> contributedSchemas = getContributedSchemas(txConnection);
        for (ISchema contributedSchema : contributedSchemas.keySet()) {
            if (!schemaNames.contains(contributedSchema.getName())) {
                internalCreateIndicesForSchema(txConnection, contributedSchema);
            }
        }
    }
    
    /**
     * Unlike the create variant, exclusion by name applies to package schemas and contributed
     * schemas alike. The set holds each schema object once even when several packages return the
     * same schema.
     */
    private void internalRebuildAllIndicesExcept(Connection txConnection, ISchema [] schemas) throws TeamRepositoryException {
        Set<String> schemaNames = new HashSet<String>(schemas.length);
        for (ISchema schema : schemas) {
            schemaNames.add(schema.getName());
        }
        EPackage [] sorted = getAllPackagesSorted(false);
        Set<ISchema> allSchemas = getSchemasForPackages(sorted);
        allSchemas.addAll(getContributedSchemas(txConnection).keySet());
        for (ISchema schema : allSchemas) {
            if (schemaNames.contains(schema.getName())) {
                // Skip this one
                continue;
            }
            internalRebuildAllIndicesForSchema(txConnection, schema);
        }
    }
    
    /**
     * A package whose schema cannot be found aborts index creation with
     * UNABLE_TO_CREATE_INDICES_MSG instead of being skipped.
     */
    private void internalCreateIndicesForPackage(String packageNsUri, Connection txConnection) throws TeamRepositoryException {
        ISchema schema = getSchema(packageNsUri);
        if (schema == null) {
            throw new TeamRepositoryException(NLS.bind(UNABLE_TO_CREATE_INDICES_MSG, packageNsUri));
        }
        internalCreateIndicesForSchema(txConnection, schema);
    }

    public void createIndicesForSchema(final ISchema schema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                internalCreateIndicesForSchema(txConnection, schema);
            }});
    }
    
    /**
     * Delegates to JdbcDBBuilder.createIndices(true); an SQLException is logged and rethrown
     * wrapped with the schema name, so a single schema failure stops the caller's loop.
     */
    private void internalCreateIndicesForSchema(Connection txConnection, ISchema schema) throws TeamRepositoryException {
        JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
            try {
                aBuilder.createIndices(true);
            }
            catch (SQLException e) {
                logger.error(e);
                throw TeamRepositoryExceptionHelper.wrapException(NLS.bind(EXCEPTION_CREATING_INDICES_MSG, schema.getName()), e);
            }
    }

    /**
     * Equivalent to rebuilding with an empty exclusion list.
     */
    public void rebuildAllIndices() throws TeamRepositoryException {
        rebuildAllIndicesExcept(new ISchema [0]);
    }
    
    /**
     * Initial capacity is twice the package count to keep the set from growing while it is filled.
     */
    private Set<ISchema> getSchemasForPackages(EPackage [] sorted) throws TeamRepositoryException {
        Set<ISchema> allSchemas = new HashSet<ISchema>(sorted.length * 2);
        for (int i = 0; i < sorted.length; i++) {
            allSchemas.add(getSchemaForPackage(sorted[i].getNsURI()));
        }
        return allSchemas;
    }

    /**
     * Same lookup as internalCreateIndicesForPackage but reports a missing schema with the rebuild
     * message.
     */
    private ISchema getSchemaForPackage(String packageNsUri) throws TeamRepositoryException {
        ISchema schema = getSchema(packageNsUri);
        if (schema == null) {
            throw new TeamRepositoryException(NLS.bind(UNABLE_TO_REBUILD_INDICES_MSG, packageNsUri));
        }
        return schema;
    }

    /**
     * Like dropSchema, does nothing if no deletion strategy is detected for the database.
     */
    public void dropContributedSchema(final String schemaName) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                SchemaDeletionStrategy deletor = detectPackageDeletionStrategy(txConnection);
                if (deletor != null) {
                    deletor.dropContributedSchema(txConnection, schemaName);
                }
            }});
    }

    /**
     * Applies all detected evolutions in one exclusive block. With newItemsOnly the returned
     * tables-requiring-indexes set holds only the newly created tables; otherwise it also holds
     * tables that gained columns or have missing indices.
     */
    public UpdateResults updateAllSchemas(final boolean buildIndices, final boolean newItemsOnly) throws TeamRepositoryException {
        ModelUpdateData updates = getTransactionService().runExclusive(new IRepositoryRunnable<ModelUpdateData>() {
            @Override
            public ModelUpdateData run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                return internalUpdateAllSchemas(c, buildIndices, newItemsOnly, false);
            }});
        return new UpdateResults(updates.getOldServerVersions(), 
                                 updates.getServerVersionUpdates(), 
                                 updates.getTablesRequiringIndexes(newItemsOnly),
                                 updates.getNewTables(),
                                 updates.getNewVersionTables()
                );
    }

    
    /**
     * Passes findUpdatesOnly, so the analysis result is returned before anything is applied. That
     * flag is checked only after the base schema check, so if ensureJazzSchemaExists reports that
     * it created the base schema, all schemas are still created here.
     */
    public UpdateResults findAllUpdates() throws TeamRepositoryException {
        ModelUpdateData updates = getTransactionService().runExclusive(new IRepositoryRunnable<ModelUpdateData>() {
            
            @Override
            public ModelUpdateData run(IRepositoryDataMediator txMediator)
                    throws TeamRepositoryException {
                Connection c = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                return internalUpdateAllSchemas(c, false, false, true);
            }});
        return new UpdateResults(updates.getOldServerVersions(), 
                                 updates.getServerVersionUpdates(), 
                                 updates.getTablesRequiringIndexes(false),
                                 updates.getNewTables(),
                                 updates.getNewVersionTables()
                );
    }

    /**
     * The success flag comes from the AddTablesStats singleton, which performPostAddTables
     * registers as a migration event listener.
     */
    public boolean performPostAddTables(Map<String, String> versionUpdates, 
                                        Map<String, String> upgradeParameters) {
        performPostAddTables(getAllPackagesSorted(true), versionUpdates, upgradeParameters);
        return AddTablesStats.INSTANCE.isAddTablesSuccessful();
    }

    /**
     * Recreates all indices of each table, each table in its own exclusive block. Progress is
     * reported in 10 percent steps; for 3 tables the steps are 30, 70 and 100.
     */
    public void createIndexes (Set<ITable> tablesRequiringIndexes) throws TeamRepositoryException {
        MigrationEventDispatcher.INSTANCE.fireBeginCreateIndexes();
        int count = 0;
        int lastProgress = 0;
        for (final ITable table : tablesRequiringIndexes) {
            addIndexesForSingleTable(table, true);
            lastProgress = updateProgress (tablesRequiringIndexes.size(), ++count, lastProgress);
        }
        MigrationEventDispatcher.INSTANCE.fireEndCreateIndexes();
    }

    /**
     * Same loop as createIndexes but passes recreateAll false, so only index statements the
     * builder considers missing are produced.
     */
    public void createNewIndexes (Set<ITable> tablesRequiringIndexes) throws TeamRepositoryException {
        MigrationEventDispatcher.INSTANCE.fireBeginCreateIndexes();
        int count = 0;
        int lastProgress = 0;
        for (final ITable table : tablesRequiringIndexes) {
            addIndexesForSingleTable(table, false);
            lastProgress = updateProgress (tablesRequiringIndexes.size(), ++count, lastProgress);
        }
        MigrationEventDispatcher.INSTANCE.fireEndCreateIndexes();
    }
    
    /**
     * Runs the statistics refresh in one exclusive block.
     */
    public void updateStats(final boolean updateStatsForContributedSchema) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection)
                    throws TeamRepositoryException {
                doUpdateStats(txConnection, updateStatsForContributedSchema);
            }});
    }
    

    /**
     * Delegates entirely to the persistent mapping service.
     */
    public void fixDatabaseMetadataForContributedSchemas() throws TeamRepositoryException {
       getPersistentMappingService().fixDatabaseMetadataForContributedSchemas(); 
    }
    
    
    
    
    /**
     * Statistics are always collected for every model package schema; contributed schemas are
     * included only when the flag is set.
     */
    public void doUpdateStats(Connection txConnection, boolean updateStatsForContributedSchema) throws TeamRepositoryException {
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
    
    /**
     * Collection itself is done by the database provider on the given connection.
     */
    private void doUpdateStats(ISchema schema, Connection txConnection) {
        IDbProvider dbProvider = getProvider();
        dbProvider.collectStatistics(schema, txConnection);
    }
    
    /**
     * Collects the model evolutions detected against the database.
     */
    protected static class ModelUpdateData {
        
        /**
         * Package URIs of model packages that are not yet installed in the database
         */
        private List<String> uninstalledPackageURIs = new ArrayList<String>(10);

        /**
         * Names of the contributed schemas already recorded in the package map
         */
        private List<String> contributedSchemas = new ArrayList<String>(3);

        /**
         * List of new attributes to apply to the database
         */
        private List<ColumnClassSF> newColumns = new ArrayList<ColumnClassSF>(50);

        /**
         * Tables for new types and new collections, in the order they were detected;
         * internalUpdateAllSchemas creates them in this order and records each in the table map.
         */
        private List<ITable> newTables = new ArrayList<ITable>(20);

        /**
         * Keyed by the version table's logical name so that several EClasses sharing one version
         * table end up in one entry; the linked map keeps detection order for creation and
         * population.
         */
        private Map<String, TablesAndEClasses> newVersionTables = new LinkedHashMap<String, TablesAndEClasses>(20);

        /**
         * Package URI to new model version; packages with no server version record are stored with
         * a null version. hasServerVersionRecordIncremented tests only the key, so a null-valued
         * entry still counts as incremented.
         */
        private Map<String, String> serverVersionRecordUpdates = new HashMap<String, String>(20);
        
        /**
         * Package URI to the version stored in the database before the update, null for packages
         * that had no record.
         */
        private Map<String, String> serverVersionRecordOldValues = new HashMap<String, String>(20);

        /**
         * Any entry here makes analyzeModelEvolutions log all messages and throw; messages are
         * collected instead of thrown so that one run reports every problem.
         */
        private List<String> errorMessages = new ArrayList<String>(3);

        /**
         * Keys of the form "attributeName,ContainerClassName" already logged, so an attribute that
         * adds several columns is logged once.
         */
        private List<String> loggedAttributes = new ArrayList<String>(20);

        /**
         * Indices that exist in the model but not in the database, added during analysis.
         */
        private List<IIndex> updatedIndices = new ArrayList<IIndex>(10);

        public void addUninstalledPackageURI(String uninstalledPackageURI) {
            uninstalledPackageURIs.add(uninstalledPackageURI);
        }

        public Iterator<String> getUninstalledPackageURIIterator() {
            return uninstalledPackageURIs.iterator();
        }
        
        public void addContributedSchema(String contributedSchema) {
            contributedSchemas.add(contributedSchema);
        }
        
        public List<String> getContributedSchemas() {
            return contributedSchemas;
        }

        /**
         * Every new column is recorded, but only user-declared ones are logged. The key combines
         * the attribute name with the Java container class name of the feature.
         */
        public void addNewColumn(IColumn column, EClass eClass, EStructuralFeature structuralFeature, 
                boolean userDeclared, boolean columnIsNullable, Object defaultValueOverride) {
            if (userDeclared) {
                String attributeName = structuralFeature.getName();
                String className = structuralFeature.getContainerClass().getName();
                String attributeKey = String.format(Locale.ENGLISH, "%s,%s", attributeName, className); 
                if (!loggedAttributes.contains(attributeKey)) {
                    loggedAttributes.add(attributeKey);
                    String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_ATTRIBUTE_MSG, attributeName, className);
                    modelEvolutionLogger.info(msg);
                }
            }
            newColumns.add(new ColumnClassSF(column, eClass, structuralFeature, columnIsNullable, defaultValueOverride));
        }

        /**
         * Logs the new type and queues its item table for creation.
         */
        public void addNewTableForNewType(ITable table, EClass eClass) {
            String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_TYPE_MSG, eClass.getName());
            addNewTable(table, msg);
        }
        
        /**
         * Logs the new collection feature and queues its child table for creation.
         */
        public void addNewTableForNewCollection(ITable table, EStructuralFeature feature, EClass eClass) {
            String msg = NLS.bind(MODEL_EVOLUTION_ADDED_NEW_COLLECTION_MSG, feature.getName(), eClass.getName());
            addNewTable(table, msg);
        }
        
        /**
         * Tables are kept in a list, so a table added twice would be created twice.
         */
        private void addNewTable(ITable table, String message) {
            modelEvolutionLogger.info(message);
            newTables.add(table);
        }

        /**
         * The index's table is later included in getTablesRequiringIndexes when not limited to new
         * tables.
         */
        public void addUpdatedIndex(IIndex index) {
            updatedIndices.add(index);
        }        

        public Iterator<ColumnClassSF> getNewColumnIterator() {
            return newColumns.iterator();
        }

        /**
         * With newTablesOnly, only the new tables are returned. Otherwise the set also holds every
         * table that received a new column or has a missing index, and duplicates collapse because
         * it is a set.
         */
        public Set<ITable> getTablesRequiringIndexes(boolean newTablesOnly) {
            Set<ITable> tablesRequiringIndexes = new HashSet<ITable>();
            if (!newTablesOnly) {
                for (ColumnClassSF cp : newColumns) {
                    tablesRequiringIndexes.add(cp.column.getTable());
                }
                for (IIndex thisIndex : updatedIndices) {
                    tablesRequiringIndexes.add(thisIndex.getTable());
                }
            }
            tablesRequiringIndexes.addAll(newTables);
            return tablesRequiringIndexes;
        }

        /**
         * Returns the live list, which findCollectionEvolutions consults while analysis is still
         * adding to it.
         */
        public List<ITable> getNewTables() {
            return newTables;
        }

        public Iterator<ITable> getNewTableIterator() {
            return newTables.iterator();
        }

        /**
         * A null version marks a package with no existing record; the key alone lets later checks
         * treat the package as incremented.
         */
        public void addNewServerVersionRecord(String nsURI) {
            String msg = NLS.bind(MODEL_EVOLUTION_NEW_SERVER_VERSION_RECORD_MSG, nsURI);
            modelEvolutionLogger.info(msg);
            serverVersionRecordUpdates.put(nsURI, null);
        }
        
        /**
         * Pairs with addNewServerVersionRecord so the old-versions map also has an entry for the
         * package.
         */
        public void addNullOldVersionRecord(String nsURI) {
            serverVersionRecordOldValues.put(nsURI, null);
        }

        /**
         * Records both directions of the change; the log message shows old then new version.
         */
        public void addServerVersionRecordUpdate(String nsURI, String newVersion, String oldVersion) {
            String msg = NLS.bind(MODEL_EVOLUTION_UPDATED_SERVER_VERSION_RECORD_MSG, nsURI, oldVersion, newVersion);
            modelEvolutionLogger.info(msg);
            serverVersionRecordUpdates.put(nsURI, newVersion);
            serverVersionRecordOldValues.put(nsURI, oldVersion);
        }
        
        /**
         * True for any package present in the updates map, including those with a null new
         * version.
         */
        public boolean hasServerVersionRecordIncremented(String uri) {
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

        /**
         * True as soon as one error message has been recorded.
         */
        public boolean didErrorOccur() {
            if (errorMessages.isEmpty()){
                return false;
            }
            return true;
        }

        /**
         * Entries are merged per version table; whether the rows are simple items is decided from
         * the first EClass added and is not checked again for later classes.
         */
        public void addNewVersionTable(ItemTableMap classMap, EClass eClass) {
            String msg = NLS.bind(MODEL_EVOLUTION_NEW_VERSION_TABLE, eClass.getName());
            modelEvolutionLogger.info(msg);
            Table versionTable = classMap.getVersionTable();
            TablesAndEClasses tableAndDbids = newVersionTables.get(versionTable.getLogicalName());
            if (tableAndDbids == null) {
                boolean isSimple = isEClassSimple(eClass);
                tableAndDbids = new TablesAndEClasses(classMap, isSimple);
                newVersionTables.put(versionTable.getLogicalName(), tableAndDbids);
            }
            tableAndDbids.eClasses.add(eClass);
        }

        /**
         * Returned in detection order because the backing map is a LinkedHashMap.
         */
        public Collection<TablesAndEClasses> getNewVersionTables() {
            return newVersionTables.values();
        }

    }
    
    /**
     * Holds one new column with the data needed to add it. defaultValueOverride is non-null only
     * for discriminator columns, where it carries the type DBID computed in getDiscriminatorValue.
     */
    static class ColumnClassSF {
        public ColumnClassSF(IColumn column, EClass eClass,
                EStructuralFeature structuralFeature, boolean isNullable,
                Object defaultValueOverride) {
            this.column = column;
            this.eClass = eClass;
            this.structuralFeature = structuralFeature;
            this.isNullable = isNullable;
            this.defaultValueOverride = defaultValueOverride;
        }
        public IColumn column;
        public EClass eClass;
        public EStructuralFeature structuralFeature;
        public boolean isNullable;
        public Object defaultValueOverride;
    }
    
    /**
     * When the Jazz schema has just been created, every schema is created and an empty update
     * record is returned without analysing evolutions.
     */
    protected ModelUpdateData internalUpdateAllSchemas(Connection txConnection, boolean includeIndices,
            boolean newItemTablesOnly, boolean findUpdatesOnly) throws TeamRepositoryException {
        // True when the base schema had to be created on this call, which means the database is
        // empty and no evolution analysis is needed.
        boolean jazzSchemaCreated = ensureJazzSchemaExists(txConnection);
        EPackage[] allPackages = getAllPackagesSorted(true);
        // Moves the package named "links" to the last position by swapping it with the last
        // element. Arrays.asList writes through to the array, so [a, links, b, c] becomes [a, c,
        // b, links].
        for (int i = 0; i < allPackages.length; i++) {
            if (allPackages[i].getName().equals("links")) //$NON-NLS-1$
            {
                Collections.swap(Arrays.asList(allPackages), i, allPackages.length -1);
                break;
            }
        }
        // On a fresh database every package schema and every contributed schema is created, and an
        // empty ModelUpdateData is returned, so the caller sees no updates.
        if (jazzSchemaCreated) {
            // Just create all schemas including the contributed ones
            for (int i = 0; i < allPackages.length; i++) {
                internalCreateSchemaForPackage(allPackages[i].getNsURI(), txConnection, includeIndices);
            }
            internalCreateContributedSchemas(txConnection, includeIndices);
            return new ModelUpdateData();
        }             
        // We should look for model evolutions to ensure it can be deployed to the db server
        ModelUpdateData updates = analyzeModelEvolutions(txConnection, allPackages);
        
        if (findUpdatesOnly){
            return updates;
        }
        
        // Packages not yet in the package map are created whole, including their indices when
        // requested.
        Iterator<String> uninstalledIterator = updates.getUninstalledPackageURIIterator();
        while (uninstalledIterator.hasNext()) {
            String uninstalledPackageURI = uninstalledIterator.next();
            internalCreateSchemaForPackage(uninstalledPackageURI, txConnection, includeIndices);
        }
        // New columns are skipped entirely when only new item tables are wanted.
        if (!newItemTablesOnly) {
            Iterator<ColumnClassSF> newColumnIterator = updates.getNewColumnIterator();
            while (newColumnIterator.hasNext()) {
                ColumnClassSF cp = newColumnIterator.next();
                Object defaultValue;
                String defaultLiteral;

                // A discriminator column uses its type DBID as the default and that value's
                // toString as the literal, so a DBID of 42 gives the literal "42"; other columns
                // take both from the model feature.
                if (cp.defaultValueOverride == null) {
                    defaultValue = cp.structuralFeature.getDefaultValue();
                    defaultLiteral = getDefaultValueString(cp.structuralFeature);
                } else {
                    defaultValue = cp.defaultValueOverride;
                    defaultLiteral = defaultValue.toString();
                }
                addColumnForNewAttribute(cp.column, defaultValue, defaultLiteral, 
                    cp.isNullable, txConnection);
            }
        }
        
        // Every queued table is created and recorded in the table map; the first SQL failure
        // aborts the whole update with the table's name in the message.
        Iterator<ITable> newTableIterator = updates.getNewTableIterator();
        while (newTableIterator.hasNext()) {
            ITable newTable = newTableIterator.next();
            try {
                internalCreateTable(newTable, txConnection);
            } catch (SQLException e) {
                String msg = NLS.bind(FAILED_TO_CREATE_TABLE_MSG, newTable.getName());
                throw TeamRepositoryExceptionHelper.wrapException(msg, e);
            }
            addToTableMap(newTable, txConnection);
        }
        
        // Contributed schemas are checked only for a full update, using the names read from the
        // package map during analysis.
        if (!newItemTablesOnly) {
            internalUpdateContributedSchemas(txConnection, updates.getContributedSchemas(), includeIndices);
            
        }
        // Custom tables, the item type table and the configuration-aware marker are refreshed
        // after all model tables exist.
        internalUpdateCustomTables(txConnection, allPackages, newItemTablesOnly);
        updateAllTypesTable();
        updateConfigAwareMarker();
        return updates;
    }
    
    /**
     * Per-EClass data for filling a version table: the package's migration handler, which may be
     * null, and the path of feature names to the single attribute marked as configuration
     * membership parameter.
     */
    private class VersionTableMigrationData {
        public final EClass eClass;
        public final IMigrationHandler migrationHandler;
        public final String[] pivotalFeature;

        public VersionTableMigrationData(EClass eClass)
                throws TeamRepositoryException {
            this.eClass = eClass;
            EPackage ePackage = eClass.getEPackage();
            final String packageURI = ePackage.getNsURI();
            // Looked up by the package namespace URI; null when the package has no migration
            // handler, which later sends its rows to the homeless configuration.
            migrationHandler = getDispatcher()
                    .getMigrationHandler(packageURI);
            // The visitor returns a path only for attributes annotated queryableProperty whose
            // configMembershipParameter detail is present and not "false" in any letter case; all
            // others return null and are not collected.
            List<String[]> pivotalFeatures = ItemUtil.collectAcrossAllAttributes(
                    eClass, new ItemUtil.EStructuralFeatureVisitor<String[]>() {
                        public String[] visit(EStructuralFeature feature,
                                List<EStructuralFeature> steps) {
                            EAnnotation queryablePropertyAnnotation = feature
                                    .getEAnnotation("queryableProperty"); //$NON-NLS-1$
                            if (queryablePropertyAnnotation == null) {
                                return null;
                            }
                            String configMemberParamNum = queryablePropertyAnnotation
                                    .getDetails()
                                    .get("configMembershipParameter"); //$NON-NLS-1$
                            if (configMemberParamNum == null
                                    || configMemberParamNum
                                            .equalsIgnoreCase(Boolean.FALSE
                                                    .toString())) {
                                return null;
                            }
                            // Path of step names followed by the attribute name; an attribute
                            // project reached through owner gives {"owner", "project"}.
                            String[] featurePath = new String[1 + steps.size()];
                            for (int i = 0; i < steps.size(); i++) {
                                featurePath[i] = steps.get(i).getName();
                            }
                            featurePath[steps.size()] = feature.getName();
                            return featurePath;
                        }
                    });
            // Only one membership attribute per class is allowed; with none, pivotalFeature stays
            // null and no pivot column is read.
            if (pivotalFeatures.size() > 1) {
                throw new TeamRepositoryException("Error processing " //$NON-NLS-1$
                        + eClass.getName() + ": " //$NON-NLS-1$
                        + " More than one " //$NON-NLS-1$
                        + "configMembershipParameter" //$NON-NLS-1$
                        + " not yet supported."); //$NON-NLS-1$
            }
            if (pivotalFeatures.size() == 0) {
                pivotalFeature = null;
            } else {
                pivotalFeature = pivotalFeatures.get(0);
            }
        }
    }

    /**
     * Migration handlers are initialised with the database's old versions for updated packages
     * before any table work starts. The returned collection holds every configuration and
     * component created so far by this instance; neither cache is cleared here, so repeated calls
     * also return earlier items.
     */
    public Collection<IManagedItem> createAndPopulateVersionTables(
            final UpdateResults updateResults) throws TeamRepositoryException {
        initializeMigrationHandlers(getAllPackagesSorted(true),
                updateResults.oldVersions);

        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(final Connection txConnection)
                    throws TeamRepositoryException {
                doCreateAndPopulateVersionTables(txConnection, updateResults);
            }
        });
        
        // Return the configurations and components created during the migration so they can be saved
        Collection<IManagedItem> configurationItemsToSave = new ArrayList<IManagedItem>(contextToConfigCache.values());
        configurationItemsToSave.addAll(components);
        return configurationItemsToSave;
    }

    private void doCreateAndPopulateVersionTables(Connection txConnection, UpdateResults updates)
            throws TeamRepositoryException {
        // AddTablesStats is registered so it sees the migration events fired while rows are moved.
        MigrationEventDispatcher.INSTANCE
                .addRepositoryImportExportListener(AddTablesStats.INSTANCE);
        Iterator<TablesAndEClasses> newVersionTableIterator = updates.newVersionTables.iterator();
        // Shared across all version tables so each migration handler loads its premapped contexts
        // at most once per call.
        Map<IMigrationHandler, Map<Object, UUID>> premappedConfigurationCache = 
            new HashMap<IMigrationHandler, Map<Object,UUID>>();
        // List of all config aware item types, passed to the migration handlers
        List<IItemType> newConfigAwareTypes = new LinkedList<IItemType>();
        // Every class of every new version table is listed up front because a handler's version
        // row iterator receives the full list of newly configuration-aware types.
        for (TablesAndEClasses c : updates.newVersionTables) {
            for (EClass ec : c.eClasses) {
                newConfigAwareTypes.add(ItemUtil.itemTypeFor(ec));
            }
        }
        // First pass:  create all the new version tables before any of them is populated
        while (newVersionTableIterator.hasNext()) {
            TablesAndEClasses newVersionTableInfo = newVersionTableIterator.next();
            Table newVersionTable = newVersionTableInfo.classMap.getVersionTable();
            try {
                internalCreateTable(newVersionTable, txConnection);
                // Before population, only clustered indices are created, and then only when the
                // delay property is off and the index does not already exist.
                for (Object index : newVersionTable.getIndices()) {
                    // Only create clustered indexes on version tables before population
                    // The others will be created when we have all our rows for this table
                    if (indexIsClustered((IIndex)index) &&
                            !shouldDelayAllVersionTableIndexes() &&
                            !getProvider().doesIndexExist((IIndex)index, txConnection)) {
                        addIndex((IIndex) index);
                    }
                }
            } catch (SQLException e) {
                String msg = NLS.bind(FAILED_TO_CREATE_TABLE_MSG, newVersionTable.getName());
                throw TeamRepositoryExceptionHelper.wrapException(msg, e);
            }
            // The version table is recorded in the table map right after creation, before its
            // queryable table is changed.
            addToTableMap(newVersionTable, txConnection);

            /*
             * Update queryable table with primary key
             */
            updateQueryableTable (newVersionTableInfo.classMap, updates, txConnection);
        }
        // A fresh iterator is needed because the first pass consumed the previous one.
        newVersionTableIterator = updates.newVersionTables.iterator();
        Map<EClass, VersionTableMigrationData> migrationDataCache = new HashMap<EClass, VersionTableMigrationData>();
        // Throughput totals cover only the population pass and start counting here.
        totalProgressData = new TotalProgress();
        // Populate all the new version tables
        while (newVersionTableIterator.hasNext()) {
            TablesAndEClasses newVersionTableInfo = newVersionTableIterator.next();
            ITable newVersionTable = newVersionTableInfo.classMap.getVersionTable();
            moveVersionRows(txConnection, migrationDataCache, premappedConfigurationCache, 
                newVersionTableInfo.eClasses, newVersionTable, newVersionTableInfo.isSimple, newConfigAwareTypes);
            // Skips indices created in the first pass (clustered, when not delayed) and any that
            // already exist. With the delay property set, clustered indices are also added here,
            // after the rows are in.
            for (IIndex index : newVersionTable.getIndices()) {
                if ((indexIsClustered(index) && !shouldDelayAllVersionTableIndexes()) ||
                        getProvider().doesIndexExist(index, txConnection)) {
                    // Already created
                    continue;
                }
                // Remaining indexes are added after the table is populated
                addIndex(index);
            }
        }
    }

    /**
     * Indices that are not rdbmodel Index instances are treated as non-clustered.
     */
    private boolean indexIsClustered(IIndex index) {
        if (!(index instanceof Index)) {
            return false;
        }
        return ((Index) index).isClustered();
    }
    
    /**
     * Boolean.getBoolean is true only when the JVM system property equals "true", ignoring case;
     * unset means indices are not delayed.
     */
    private boolean shouldDelayAllVersionTableIndexes() {
        return Boolean.getBoolean(
            SYSTEM_PROPERTY_DELAY_ALL_VERSION_TABLE_INDEXES);
    }

    /**
     * Logs one FORMAT line per call and resets the total record's last-logged time, which restarts
     * the 15 minute timer in updateProgress.
     */
    private void logThroughput(ItemTypeProgress itemProgressData) {
        String itemType = itemProgressData.itemType.getName();
        long itemTypeThroughput = getThroughput(itemProgressData.startTime,itemProgressData.totalCompleted);
        long overallThroughput = getThroughput(totalProgressData.startTime,totalProgressData.totalCompleted);
        
        throughputLogger.info(String.format(FORMAT,itemType, itemTypeThroughput
                + K_PER_HR, overallThroughput + K_PER_HR, totalProgressData.totalCompleted));
        totalProgressData.throughputLastLogged = System.currentTimeMillis();
    }

    /**
     * Returns thousands of rows per hour; 5000 rows in 60000 ms gives 5000 * 3600 / 60000 = 300.
     * Elapsed time below 1 ms is raised to 1.
     */
    private long getThroughput(long startTime, int moved) {
        long vTableElapsed = System.currentTimeMillis() - startTime;
        if (vTableElapsed <= 0) {
            // Avoid div-by-zero
            vTableElapsed = 1;
        }
        return ((moved * 3600L)/vTableElapsed);
    }

    /**
     * Run-wide counters for one populate pass; throughputLastLogged starts at the creation time,
     * so the first timed log comes 15 minutes after the pass starts.
     */
    private static class TotalProgress {
        private long startTime;
        private int totalCompleted = 0;
        private long throughputLastLogged = 0;
        
        public TotalProgress()
        {
            startTime = throughputLastLogged = System.currentTimeMillis();
        }
    }
    
    /**
     * Counters for one item type. totalRowsToMove comes from the ITEM_CURRENTS count taken before
     * moving, and lastReportedProgress holds the last reported percentage, a multiple of 10.
     */
    private static class ItemTypeProgress {
        private ItemType itemType;
        private long startTime;
        private final int totalRowsToMove;
        private int lastReportedProgress = 0;
        private int totalCompleted = 0;
        private int totalSkipped = 0;
        
        public ItemTypeProgress(ItemType itemType, int totalRowsToMove)
        {
            this.itemType = itemType;
            this.startTime = System.currentTimeMillis();
            this.totalRowsToMove = totalRowsToMove;
        }
    }
    
    /**
     * Simple items need their state rows fixed by FIX_SIMPLE_IN_ITEM_STATES_SQL while moving.
     */
    private static boolean isEClassSimple(EClass eClass) {
        return SimpleItem.class.isAssignableFrom(eClass.getInstanceClass());
    }
    
    /**
     * Counts the current items of one type by joining ITEM_TYPES to ITEM_CURRENTS; anything other
     * than exactly one result row is reported as an error.
     */
    private int getRowDataCountForEClass(Connection txConnection,
            EClass eClass) throws TeamRepositoryException, SQLException {
        String stmt = "select count(*) from {REPOSITORY.ITEM_TYPES A} join {REPOSITORY.ITEM_CURRENTS B} on {A.ITEM_UUID} = {B.ITEM_UUID} where {A.ITEM_TYPE_DBID} = ?"; //$NON-NLS-1$
        stmt = getQueryRewriter().rewriteQuery(stmt);
        
        PreparedStatement ps = txConnection.prepareStatement(stmt);
        try {
            ps.setInt(1, ItemTypesToDBIDs.INSTANCE.getDBID(eClass));
            ResultSet result = ps.executeQuery();
            try {
                if (!result.next()) {
                    throw new TeamRepositoryException("Unexpected empty result"); //$NON-NLS-1$
                }
                int tableSize = result.getInt(1);
                if (result.next()) {
                    throw new TeamRepositoryException(
                            "Unexpected number of results"); //$NON-NLS-1$
                }
                return tableSize;
            } finally {
                result.close();
            }
        } finally {
            ps.close();
        }
    }
    
    /**
     * Builds the row query: item UUID, state UUID, the modified column of the queryable table and,
     * if requested, the pivot column, filtered by type DBID. The pivot column is looked up by the
     * dotted feature path, and if that name has no column the ".itemId" column of that reference
     * is used instead.
     */
    private String getRowQuerySql(VersionTableMigrationData data,
            boolean includePivotColumnInResult, boolean sortByItemId)
            throws TeamRepositoryException {
        String pivotSelection = ""; //$NON-NLS-1$
        
        ItemTableMap tableMap = getMappingService().getTableMapForEClass(data.eClass);
        String queryableTableColumnName = getProvider().getQualifiedName(tableMap.getTable());
        String itemIdColumnName = tableMap.getTable().getColumnName("itemId");
        String modifiedColumnName = tableMap.getTable().getColumnName("modified");
        
        if (includePivotColumnInResult) {
            // The pivot path must be non-null here; callers request the pivot column only when
            // pivotalFeature is set.
            StringBuilder pivotalFeatureNameBuilder = new StringBuilder(data.pivotalFeature[0]);
            for (int i = 1; i < data.pivotalFeature.length; i++) {
                pivotalFeatureNameBuilder.append('.').append(data.pivotalFeature[i]);
            }
            String pivotalFeatureName = 
                    pivotalFeatureNameBuilder.toString();
            String pivotColumnName;
            try {
                // For a path {"owner", "project"} this tries "owner.project" and, on
                // IllegalArgumentException, "owner.project.itemId".
                pivotColumnName = tableMap.getTable().getColumnName(pivotalFeatureName);
            } catch (IllegalArgumentException e) {
                pivotColumnName = tableMap.getTable().getColumnName(
                        pivotalFeatureName + ".itemId"); //$NON-NLS-1$
            }
            pivotSelection = ", C." + pivotColumnName; //$NON-NLS-1$
        }
        
        StringBuilder sql = new StringBuilder();
        sql.append("select {A.ITEM_UUID}, {B.STATE_UUID}, C." + modifiedColumnName + pivotSelection + //$NON-NLS-1$
                " from {REPOSITORY.ITEM_TYPES A} join {REPOSITORY.ITEM_CURRENTS B} on {A.ITEM_UUID} = {B.ITEM_UUID} join " + //$NON-NLS-1$
                queryableTableColumnName + " C on {B.ITEM_UUID} = C." + itemIdColumnName + //$NON-NLS-1$
                " where {A.ITEM_TYPE_DBID} = ?"); //$NON-NLS-1$
                
        // The descending order is used only when the migration handler asks for sorted items for
        // this type.
        if (sortByItemId) {
            sql.append(" order by {A.ITEM_UUID} desc"); //$NON-NLS-1$
        }
        
        // The braced logical names are turned into physical names by the query rewriter.
        return getQueryRewriter().rewriteQuery(sql.toString());
    }

    /**
     * Like the other Boolean.getBoolean switches, unset means rows are left in ITEM_CURRENTS.
     */
    private boolean shouldPerformDeletesFromItemCurrents() {
        return Boolean.getBoolean(
            DELETE_ROWS_FROM_ITEM_CURRENTS);
    }

    /**
     * IS_CURRENT is fixed to 1 in the SQL. The four parameters are bound by moveRow in the order
     * item id, state id, configuration id and created timestamp.
     */
    private String getInsertSql(ITable newVersionTable) {
        Table table = (Table)newVersionTable;
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ") //$NON-NLS-1$
          .append(table.getQualifiedName())
          .append(" (") //$NON-NLS-1$
          .append(table.findColumn("ITEM_ID").getName()) //$NON-NLS-1$
          .append(", ") //$NON-NLS-1$
          .append(table.findColumn("STATE_ID").getName()) //$NON-NLS-1$
          .append(", ") //$NON-NLS-1$
          .append(table.findColumn("CONFIG_ID").getName()) //$NON-NLS-1$
          .append(", ") //$NON-NLS-1$
          .append(table.findColumn("IS_CURRENT").getName()) //$NON-NLS-1$
          .append(", ") //$NON-NLS-1$
          .append(table.findColumn("CREATED").getName()) //$NON-NLS-1$
          .append(") values (?, ?, ?, 1, ?)"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * -1 means the property is unset; any other value, including 0, is used as it is.
     */
    private int getBatchSize() {
        int batchSize = RepositoryServiceProperties.INSTANCE
                    .getIntegerProperty(SYSTEM_PROPERTY_INSERT_VERSION_ROW_BATCH_SIZE, -1);

        if (batchSize == -1) {
            if ("sqlserver".equalsIgnoreCase(getProvider().getName())) { //$NON-NLS-1$
                batchSize = SQLSERVER_DEFAULT_BATCH_SIZE;
            } else {
                batchSize = DEFAULT_BATCH_SIZE;
            }
        }
        
        return batchSize;
    }

    /*
     * Insert the current rows of the given item type into the new version
     * table, committing after every batch. Rows are either supplied by the
     * migration handler's version row iterator or read from ITEM_TYPES,
     * ITEM_CURRENTS and the queryable table.
     */
    private void doMoveVersionRows(Connection txConnection, EClass eClass,
            ITable newVersionTable, VersionTableMigrationData data,
            Map<IMigrationHandler, Map<Object, UUID>> premappedConfigurationCache,
            ItemTypeProgress progressData, List<IItemType> newConfigAwareTypes, boolean isSimple)
            throws TeamRepositoryException, SQLException {
        /*
         * The pivot column is only read when the migration handler does not
         * supply a version row iterator.
         */
        boolean includePivotColumnInResult = (data.pivotalFeature != null && (data.migrationHandler == null || data.migrationHandler.getVersionRowIterator(txConnection, Collections.EMPTY_LIST) == null));
        ItemType itemType = ItemUtil.itemTypeFor(eClass);
        // Sorting is requested from the handler per item type, and only when a handler exists.
        final boolean sortByItemId = data.migrationHandler != null && data.migrationHandler.shouldSortItemsToVersionTable(itemType);
        String rowQuerySql = getRowQuerySql(data, includePivotColumnInResult, sortByItemId);
        String insertSql = getInsertSql(newVersionTable);
        // The delete statement is prepared only when the property is set; otherwise deletePS stays
        // null and moveRow and finishBatch skip deletes.
        String deleteSql = shouldPerformDeletesFromItemCurrents() ? getQueryRewriter().rewriteQuery(DELETE_ITEM_CURRENTS_SQL) : null;
        // Always prepared, but rows are added to it only for simple items.
        String fixItemStatesSql = getQueryRewriter().rewriteQuery(FIX_SIMPLE_IN_ITEM_STATES_SQL);

        int batchSize = getBatchSize();
        logger.debug("Batch size: " + batchSize); //$NON-NLS-1$

        // Restored in the finally block once the move is done or fails.
        int originalHoldability = txConnection.getHoldability();
        // Batches are committed while the query cursor is open,
        // so the cursor must be held over commits
        txConnection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
        PreparedStatement queryPS = null;
        PreparedStatement insertPS = null;
        PreparedStatement deletePS = null;
        PreparedStatement fixPS = null;
        
        try {
            insertPS = txConnection.prepareStatement(insertSql);
            deletePS = deleteSql == null ? null : txConnection.prepareStatement(deleteSql);
            fixPS = txConnection.prepareStatement(fixItemStatesSql);

            // When the handler supplies an iterator, it provides item, state, configuration and
            // timestamp for every row, and the query on ITEM_CURRENTS is not run.
            IQueryIterator<NewConfigAwareVersionRow> vri = data.migrationHandler == null
                    ? null : data.migrationHandler.getVersionRowIterator(txConnection, newConfigAwareTypes);
                    
            IDbProvider provider = getProvider();
            if (vri != null) {
                try {
                    // The iterator signals its end by returning null.
                    NewConfigAwareVersionRow vr = vri.next();
                    Integer index = 0;
                    while (vr != null) {
                        logger.trace("Insert row into {0}: itemId={1}, stateId={2}, configId={3}, created={4}",
                                new Object[]{((Table)newVersionTable).getQualifiedName(), vr.getItemId(), vr.getStateId(),
                                vr.getConfigId(), vr.getCreated()});
                        ++index;
                        moveRow(insertPS, deletePS, fixPS, vr.getConfigId(), vr.getItemId()
                                .getUuidValue(), vr.getStateId().getUuidValue(), vr
                                .getCreated(), isSimple, provider);
                        ++progressData.totalCompleted;
                        ++this.totalProgressData.totalCompleted;
                        // Executes and commits after every batchSize rows; with a batch of 1000
                        // and 2500 rows this happens after rows 1000 and 2000, and the last 500
                        // are flushed after the loop.
                        if (index % batchSize == 0) {
                            finishBatch(insertPS, deletePS, fixPS, isSimple);
                            txConnection.commit();
                        }
                        updateProgress (progressData);
                        vr = vri.next();
                    }
                    // Flushes the rows left after the last full batch; the commit for them comes
                    // from the finally block.
                    finishBatch(insertPS, deletePS, fixPS, isSimple);
                } finally {
                    vri.close();
                }
            } else {
                // Without an iterator, rows come from the type's current items joined with its
                // queryable table, filtered by the type DBID.
                int dbid = ItemTypesToDBIDs.INSTANCE.getDBID(eClass);
                queryPS = txConnection.prepareStatement(rowQuerySql);
                queryPS.setInt(1, dbid);

                ResultSet rs = queryPS.executeQuery();
                int txnCount = 0;
                try {
                    while (rs.next()) {
                        String itemId = rs.getString(1);
                        String stateId = rs.getString(2);
                        Timestamp modified = provider.getTimestamp(rs, 3);
                        Object pivotObject = null;
                        if (includePivotColumnInResult) {
                            // A pivot value that parses as a UUID is used as one; any other string
                            // is converted by the provider, and the result is used as the
                            // premapped-context key.
                            String pivotString = rs.getString(4);
                            /*
                             * First try UUID value. If that fails, convert it
                             * as any other data type.
                             */
                            try {
                                pivotObject = UUID.valueOf(pivotString);
                            } catch (IllegalArgumentException e) {
                                pivotObject = provider.convertOutputStringData(pivotString);
                            }
                        }
                        // A null context counts as skipped but the row is still moved, assigned to
                        // the homeless-items configuration by getConfigForContext.
                        UUID contextId = getContextId(itemId, data, premappedConfigurationCache, pivotObject);
                        if (contextId == null) {
                            ++progressData.totalSkipped;
                        }
                        UUID configId = getConfigForContext(contextId);
                        if (logger.isTraceEnabled()) {
                            logger.trace("Moving itemId = {0}, stateId = {1} to stream {2}, config {3}", //$NON-NLS-1$
                                    new Object[]{itemId, stateId, contextId == null ? "null" :  contextId.getUuidValue(), configId.getUuidValue()}); //$NON-NLS-1$
                        }
                        moveRow(insertPS, deletePS, fixPS, configId, itemId, stateId, modified, isSimple, provider);
                        ++txnCount;
                        ++progressData.totalCompleted;
                        ++this.totalProgressData.totalCompleted;
                        // Same batching as the iterator path, but with a counter that is reset
                        // after each commit.
                        if (txnCount >= batchSize) {
                            finishBatch(insertPS, deletePS, fixPS, isSimple);
                            txConnection.commit();
                            txnCount = 0;
                        }
                        updateProgress (progressData);
                    }
                    finishBatch(insertPS, deletePS, fixPS, isSimple);
                 } finally {
                     rs.close();
                 }
            }
        } finally {
            if (insertPS != null) {
                insertPS.close();
            }
            if (deletePS != null) {
                deletePS.close();
            }
            if (fixPS != null) {
                fixPS.close();
            }
            if (queryPS != null) {
                queryPS.close();
            }
            // Runs after success or failure, so batches already executed are committed even when a
            // later one fails; holdability is then set back.
            txConnection.commit();
            txConnection.setHoldability(originalHoldability);
        }
    }
    
    /**
     * Recreates the primary key of the queryable table and of each of its child tables, including
     * those of subclass contributions, from the model table definitions. It then adds and fills
     * collection id columns. Child tables are addressed with the schema name of the queryable
     * table.
     */
    private void updateQueryableTable  (ItemTableMap queryableTableMap, UpdateResults updates, Connection txConnection) throws TeamRepositoryException {
       
        Table queryableTable = queryableTableMap.getTable();
        String schemaName = queryableTable.getSchema().getName();
        String tableName = queryableTable.getName();
        
        // Drop and recreate the primary key of the queryable table
        String indexName = queryableTable.getPrimaryKey().getName();
        getProvider().dropPrimaryKeyIndex(schemaName, tableName, indexName, txConnection);
        // Some providers need a commit before a dropped key can be replaced; others skip this
        // commit.
        commitToClearDropIfNecessary(txConnection);
        getProvider().setPrimaryKey(queryableTable, txConnection);
        commitToClearDropIfNecessary(txConnection);
        
        // Collect all child tables, including those of subclass contributions,
        // and recreate their primary keys as well.
        List<ChildTableMap> childTableMaps = new LinkedList<ChildTableMap>();
        queryableTableMap.collectAllChildTables(childTableMaps);
        EList<SubclassContributionMap> subclassContributions = queryableTableMap.getSubclassContributions();
        for (SubclassContributionMap subclassContribution : subclassContributions) {
            EClass itemClass = subclassContribution.getSubClass();        
            queryableTableMap.collectSubclassChildTables(childTableMaps, itemClass);
        }
        
        for (ChildTableMap childTableMap : childTableMaps) {
            Table childTable = childTableMap.getTable();
            tableName = childTable.getName();
            indexName = childTable.getPrimaryKey().getName();
            getProvider().dropPrimaryKeyIndex(schemaName, tableName, indexName, txConnection);
            commitToClearDropIfNecessary(txConnection);
            getProvider().setPrimaryKey(childTable, txConnection);
            commitToClearDropIfNecessary(txConnection);
        }
        // Progress message naming the table whose collections are about to be updated.
        MigrationEventDispatcher.INSTANCE.logExtraInfo(NLS.bind(COLLECTIONS_UPDATE, queryableTableMap.getTable().getLogicalName()));
        addCollectionIdColumnToChildren(queryableTableMap, updates, txConnection);
    }
    
    /**
     * One collection id column to fill: collectionColumn receives the value of idColumn, and
     * selectorColumn picks rows for the batched update.
     */
    private static class CollectionIdPopulationStruct {
        public final Column collectionColumn;
        public final Column idColumn;
        public final Column selectorColumn;
        public CollectionIdPopulationStruct(Column collectionColumn,
                Column idColumn, Column selectorColumn) {
            this.collectionColumn = collectionColumn;
            this.idColumn = idColumn;
            this.selectorColumn = selectorColumn;
        }
    }
    
    /**
     * Adds collection id columns first for multi-valued features of subclass contributions, then
     * for every child table. For child tables, any single-column index on the new column is added
     * at once. All gathered columns are filled at the end, grouped by table.
     */
    private void addCollectionIdColumnToChildren (TableMap tableMap, UpdateResults updates, Connection txConnection) throws TeamRepositoryException {
        Map<Table, List<CollectionIdPopulationStruct>> collectionIdPopulationData
        = new HashMap<Table, List<CollectionIdPopulationStruct>>();

        List<ChildTableMap> allChildren = new LinkedList<ChildTableMap>();
        for (SubclassContributionMap subclassContributionMap : tableMap.getSubclassContributions()) {
            for (FeatureMap featureMap : subclassContributionMap.getFeatureMaps()) {
                if (featureMap instanceof MultivaluedFeatureMap) {
                    addCollectionIdColumn((MultivaluedFeatureMap) featureMap,
                            updates, collectionIdPopulationData, txConnection);
                }
            }
        }
        tableMap.collectAllChildTables(allChildren);
        for (ChildTableMap child : allChildren) {            
            MultivaluedFeatureMap mvFeatureMap = child.getFeatureMap();
            ColumnMap columnMap = mvFeatureMap.getCollectionIdColumn();
            addCollectionIdColumn(mvFeatureMap, updates,
                    collectionIdPopulationData, txConnection);
            for (Index index : child.getTable().getIndices()) {
                // Add the single column index on the new collection id column
                List<Column> columns = index.getColumns();
                if (columns.size() == 1) {
                	Column column = columns.get(0);
                	if (column.getName().equals(columnMap.getColumn().getName())) {
                		addIndex(index);
                	}
                }
            }
        }
        populateCollectionIdColumns(collectionIdPopulationData, txConnection);
    }
    
    /**
     * The new column is nullable and has no default. A failure whose cause is an SQLException is
     * taken to mean the column already exists, so it is neither filled nor queued for indexing.
     */
    private void addCollectionIdColumn(MultivaluedFeatureMap mvFeatureMap,
            UpdateResults updates,
            Map<Table, List<CollectionIdPopulationStruct>> collectionIdPopulationData,
            Connection txConnection) throws TeamRepositoryException {
        ColumnMap columnMap = mvFeatureMap.getCollectionIdColumn();
        try {
            getProvider().addColumn(columnMap.getColumn(), null, null, true,
                    txConnection);
            commitToClearDropIfNecessary(txConnection);
        } catch (TeamRepositoryException e) {
            if (mightBeColumnAlreadyExistsException(e)) {
                logger.debug(
                        "Exception happened while adding collection id column", //$NON-NLS-1$
                        e);
                // Most likely the column already exists, so it is not populated again.
                return;
            }
            throw e;
        }

        gatherCollectionIdPopulationData (mvFeatureMap, columnMap.getColumn(), collectionIdPopulationData);
        // The column's table is added to the update results so its indices are created later.
        updates.tablesRequiringIndexes.add(columnMap.getColumn().getTable());
    }
    
    /**
     * True for any exception caused by an SQLException, whatever its SQL state.
     */
    private boolean mightBeColumnAlreadyExistsException(TeamRepositoryException e) {
        Throwable cause = e.getCause();
        if (cause instanceof SQLException) {
            return true;
        }
        return false;
    }
    
    /**
     * Picks the table holding the value to copy and the column it comes from, by parent kind. An
     * item table map or subclass contribution uses the root item table's itemId column; a
     * multi-valued parent uses its own table's internalId; a single-valued parent uses the root
     * table's internalId with stateId as selector. Other parents raise an exception.
     */
    private void gatherCollectionIdPopulationData (MultivaluedFeatureMap mvFeatureMap,
            Column collectionColumn,
            Map<Table, List<CollectionIdPopulationStruct>> collectionIdPopulationData) throws TeamRepositoryException {
        AbstractORMap parent = mvFeatureMap.getParent();
        Table table;
        Column idColumn;
        Column selectorColumn;
        if (parent instanceof ItemTableMap) {
            ItemTableMap parentTableMap = (ItemTableMap) parent;
            table = parentTableMap.getTable();
            final EStructuralFeature childLinkFeature = RepositoryPackage.eINSTANCE.getItemHandle_ItemId();
            FeatureMap childLinkFeatureMap = parentTableMap
                    .getFeatureMap(childLinkFeature);
            ColumnMap childLinkColumnMap = childLinkFeatureMap
                    .getFirstAttributeColumn();
            idColumn = childLinkColumnMap.getColumn();
            selectorColumn = idColumn;
        } else if (parent instanceof MultivaluedFeatureMap) {
            MultivaluedFeatureMap mvParentMap = (MultivaluedFeatureMap) parent;
            table = mvParentMap.getTableMap().getTable();
            final EStructuralFeature childLinkFeature = RepositoryPackage.eINSTANCE
                    .getHelper_InternalId();
            FeatureMap childLinkFeatureMap = mvParentMap
                    .getFeatureMap(childLinkFeature);
            ColumnMap childLinkColumnMap = childLinkFeatureMap
                    .getFirstAttributeColumn();
            idColumn = childLinkColumnMap.getColumn();
            selectorColumn = idColumn;
        } else if (parent instanceof SingleValuedFeatureMap) {
            SingleValuedFeatureMap svParentMap = (SingleValuedFeatureMap) parent;
            ItemTableMap rootItemTableMap = (ItemTableMap) svParentMap
                    .getParent();
            table = rootItemTableMap.getTable();
            final EStructuralFeature childLinkFeature = RepositoryPackage.eINSTANCE
                    .getHelper_InternalId();
            FeatureMap childLinkFeatureMap = svParentMap
                    .getFeatureMap(childLinkFeature);
            ColumnMap childLinkColumnMap = childLinkFeatureMap
                    .getFirstAttributeColumn();
            idColumn = childLinkColumnMap.getColumn();

            final EStructuralFeature selectorFeature = RepositoryPackage.eINSTANCE
                    .getItemHandle_StateId();
            FeatureMap selectorFeatureMap = rootItemTableMap
                    .getFeatureMap(selectorFeature);
            ColumnMap selectorColumnMap = selectorFeatureMap
                    .getFirstAttributeColumn();
            selectorColumn = selectorColumnMap.getColumn();
        } else if (parent instanceof SubclassContributionMap) {
            SubclassContributionMap scParentMap = (SubclassContributionMap) parent;
            ItemTableMap rootItemTableMap = (ItemTableMap) scParentMap
                    .getParent();
            table = rootItemTableMap.getTable();
            final EStructuralFeature childLinkFeature = RepositoryPackage.eINSTANCE
                    .getItemHandle_ItemId();
            FeatureMap childLinkFeatureMap = rootItemTableMap
                    .getFeatureMap(childLinkFeature);
            ColumnMap childLinkColumnMap = childLinkFeatureMap
                    .getFirstAttributeColumn();
            idColumn = childLinkColumnMap.getColumn();
            selectorColumn = idColumn;
        } else {
            throw new TeamRepositoryException("Unexpected parent: " + parent.toString()); //$NON-NLS-1$
        }
        
        // Grouping by table lets one update statement set all collection id columns of that table.
        List<CollectionIdPopulationStruct> structs = collectionIdPopulationData.get(table);
        if (structs == null) {
            structs = new LinkedList<CollectionIdPopulationStruct>();
            collectionIdPopulationData.put(table, structs);
        }
        structs.add(new CollectionIdPopulationStruct(collectionColumn, idColumn, selectorColumn));
    }
    
    /*
     * Populate the collection id columns of each table, either with a single
     * update or in batches, depending on the table size.
     */
    private void populateCollectionIdColumns(
            Map<Table, List<CollectionIdPopulationStruct>> collectionIdPopulationData, 
            Connection txConnection) throws TeamRepositoryException {
        
        
        // Each table is filled with a single update or in batches, depending on its size.
        for (Map.Entry<Table, List<CollectionIdPopulationStruct>> singleTableData : collectionIdPopulationData.entrySet()) {
            Table table = singleTableData.getKey();
            if (isTableSmallEnoughToPopulateCollectionIdInOneShot(table, txConnection)) {
                populateCollectionIdColumnsForTableSimple(table,
                        singleTableData.getValue(), txConnection);
            } else {
                populateCollectionIdColumnsForTableBatched(table,
                        singleTableData.getValue(), txConnection);
            }
        }
    }
    
    /**
     * A batch size of 0 always selects the single update. Otherwise the table's rows are counted;
     * 800 rows with a batch of 1000 is done in one update, 5000 rows in batches.
     */
    private boolean isTableSmallEnoughToPopulateCollectionIdInOneShot(
            Table table, Connection txConnection)
            throws TeamRepositoryException {
        int batchSize = getPopulateCollectionIdBatchSize();
        if (batchSize == 0) {
            return true;
        }
        
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select count(*) from ")//$NON-NLS-1$
            .append(table.getQualifiedName());
        String sql = sqlBuilder.toString();

        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            try {
                statement = txConnection.prepareStatement(sql);
                result = statement.executeQuery();
                if (!result.next()) {
                    throw new TeamRepositoryException(
                            "Unexpected empty result"); //$NON-NLS-1$
                }
                int tableSize = result.getInt(1);
                if (result.next()) {
                    throw new TeamRepositoryException(
                            "Unexpected number of results"); //$NON-NLS-1$
                }
                return (tableSize <= batchSize);
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        } finally {
            DbUtil.close(result);
            DbUtil.close(statement); 
        }
    }

    /**
     * The system property is read on every call. When it is unset, the batch size is 0 if logging
     * can be disabled for the transaction and the switch allows it, otherwise 1000.
     */
    private int getPopulateCollectionIdBatchSize() {
        int batchSize = Integer.getInteger(
                SYSTEM_PROPERTY_CONFIG_AWARE_POPULATE_COLLECTION_ID_BATCH_SIZE, -1);
        if (batchSize == -1) {
            if (isDisablingTxnLoggingForCollectionIdPopulationEnabled() &&
                    getProvider().supportsDisablingLoggingOnCurrentTransaction()) {
                batchSize = 0;
            } else {
                batchSize = 1000;
            }
        }
        return batchSize;
    }

    /*
     * If true (the default), transaction logging is disabled while the
     * collection id columns are populated, when the provider supports it.
     */
    private boolean isDisablingTxnLoggingForCollectionIdPopulationEnabled() {
        // Any value other than "true", ignoring case, turns the switch off.
        return Boolean.valueOf(System.getProperty("com.ibm.team.repository.service.internal.rdb.DatabaseMaintenanceService.isDisablingTxnLoggingForCollectionIdPopulationEnabled", "true")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Populate the collection id columns of the table with a single update.
     * 
     * @throws TeamRepositoryException
     */
    private void populateCollectionIdColumnsForTableSimple(Table table,
            List<CollectionIdPopulationStruct> columnsList, Connection txConnection)
            throws TeamRepositoryException {
        // Builds "update T set C1=ID1, C2=ID2" for all collection id columns of the table, with no
        // where clause, so every row is set.
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update ") //$NON-NLS-1$
        .append(table.getQualifiedName())
        .append(" set "); //$NON-NLS-1$
        boolean first = true;
        for (CollectionIdPopulationStruct columns : columnsList) {
            if (first) {
                first = false;
            } else {
                sqlBuilder.append(", "); //$NON-NLS-1$
            }
            sqlBuilder.append(table.getColumnName(columns.collectionColumn.getLogicalName()))
            .append("=") //$NON-NLS-1$
            .append(table.getColumnName(columns.idColumn.getLogicalName()));
            
        }
         
        PreparedStatement statement = null;
        try {
            // Logging is switched off for the table before the update and back on in a finally
            // block, after the commit.
            getProvider().disableLoggingOnCurrentTransaction(table.getQualifiedName(), txConnection);
            try {
                statement = txConnection.prepareStatement(sqlBuilder.toString());
                statement.executeUpdate();
                statement.close();
                txConnection.commit();
            } finally{
                getProvider().reenableLogging(table.getQualifiedName(), txConnection);
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        } finally {
            DbUtil.close(statement); 
        }
    }

    /**
     * Populate the collection id columns of the table in batches, committing
     * after each batch until no unpopulated rows are left.
     */
    private void populateCollectionIdColumnsForTableBatched(Table table,
            List<CollectionIdPopulationStruct> columnsList, Connection txConnection)
            throws TeamRepositoryException {

        // Each clause is requested from the provider for the same batch size and placed at a fixed
        // position in the subselect: top-N after select, the row-number and fetch-first clauses
        // after the null test.
        final String topNRows = getProvider().topNClause(getPopulateCollectionIdBatchSize());
        final String maxRowNum = getProvider().maxRowNumClause(getPopulateCollectionIdBatchSize());
        final String fetchFirstNRows = getProvider().fetchFirstNRowsClause(getPopulateCollectionIdBatchSize());
        
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update ") //$NON-NLS-1$
        .append(table.getQualifiedName())
        .append(" set "); //$NON-NLS-1$
        boolean first = true;
        for (CollectionIdPopulationStruct columns : columnsList) {
            if (first) {
                first = false;
            } else {
                sqlBuilder.append(", "); //$NON-NLS-1$
            }
            sqlBuilder.append(table.getColumnName(columns.collectionColumn.getLogicalName()))
            .append("=") //$NON-NLS-1$
            .append(table.getColumnName(columns.idColumn.getLogicalName()));
        }
        
        // Any column should work for selection in the where clause
        CollectionIdPopulationStruct selectionColumns = columnsList.get(0);
        sqlBuilder.append(" where ") //$NON-NLS-1$
        .append(table.getColumnName(selectionColumns.selectorColumn.getLogicalName()))
        .append(" in (select ") //$NON-NLS-1$
        .append(topNRows)
        .append(table.getColumnName(selectionColumns.selectorColumn.getLogicalName()))
        .append(" from ") //$NON-NLS-1$
        .append(table.getQualifiedName())
        .append(" where ") //$NON-NLS-1$
        .append(table.getColumnName(selectionColumns.collectionColumn.getLogicalName()))
        .append(" is null ")
        .append(maxRowNum)
        .append(fetchFirstNRows)
        .append(")"); //$NON-NLS-1$
        
        PreparedStatement statement = null;
        try {
            int rowsUpdated;
            // Each pass updates one batch and commits; with 2500 unfilled rows and a batch of
            // 1000, the updates change 1000, 1000, 500 and 0 rows, and the loop ends on the empty
            // pass.
            do {
                statement = txConnection.prepareStatement(sqlBuilder.toString());
                rowsUpdated = statement.executeUpdate();
                txConnection.commit();
                statement.close();
            } while (rowsUpdated > 0);
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        } finally {
            DbUtil.close(statement); 
        }
    }

    /**
     * Adds one row to each batch: the insert always, the delete from ITEM_CURRENTS when its
     * statement exists, and the key fix only for simple items. Nothing is executed until
     * finishBatch.
     */
    private void moveRow(PreparedStatement insertPS,
            PreparedStatement deletePS, PreparedStatement fixPS,
            UUID rootStreamId, String itemId, String stateId, Timestamp modified,
            boolean isSimple, IDbProvider provider) throws SQLException {
        insertPS.setString(1, itemId);
        insertPS.setString(2, stateId);
        insertPS.setString(3, rootStreamId.getUuidValue());
        provider.setTimestampArg(insertPS, 4, modified);
        insertPS.addBatch();
        if (deletePS != null) {
            deletePS.setString(1, itemId);
            deletePS.addBatch();
        }
        
        if (isSimple) {
            // Set keyUUID := stateUUID for pre-migration states of SimpleItems
            fixPS.setString(1, stateId);
            fixPS.setString(2, itemId);
            fixPS.addBatch();
        }
    }

    /**
     * Executes inserts before deletes and key fixes; the caller commits afterwards.
     */
    private void finishBatch(PreparedStatement insertPS,
            PreparedStatement deletePS, PreparedStatement fixPS, boolean isSimple)
            throws SQLException {
        insertPS.executeBatch();
        if (deletePS != null) {
            deletePS.executeBatch();
        }
        if (isSimple) {
            fixPS.executeBatch();
        }
    }
    /**
     * Report progress rounded to the nearest 10 percent, only when it has increased.
     */
    private int updateProgress (int totalSize, Integer index, int lastProgress) {
        int progress = 100 * index / totalSize;
        progress = (progress + 5)/10 * 10;
        if (progress > lastProgress) {
            MigrationEventDispatcher.INSTANCE.logExtraInfo(NLS.bind(VTABLE_PROGRESS,
                    progress, index, totalSize));
            lastProgress = progress;
        }
        return lastProgress;
    }

    /**
     * Throughput is logged when the percentage steps up, or when more than 15 minutes have passed
     * since the last throughput line.
     */
    private void updateProgress (ItemTypeProgress progressData){
        int lastReportedProgress = updateProgress (progressData.totalRowsToMove, progressData.totalCompleted, progressData.lastReportedProgress);
        boolean progressUpdated = lastReportedProgress > progressData.lastReportedProgress;
        if (progressUpdated) {
            progressData.lastReportedProgress = lastReportedProgress;
        }
        long timeElapsedSinceLastThroughputReported = System.currentTimeMillis() - totalProgressData.throughputLastLogged;
        if (progressUpdated || timeElapsedSinceLastThroughputReported > 900000L) {  // 15 mins.
            logThroughput(progressData);
        }
    }
    
    /**
     * One configuration per context, kept for the lifetime of this instance; its values are
     * returned by createAndPopulateVersionTables for saving.
     */
    private Map<UUID, IManagedItem> contextToConfigCache = new HashMap<UUID, IManagedItem>(25);

    /**
     * A null context maps to the fixed homeless-items configuration, which is not created or
     * cached here.
     */
    private UUID getConfigForContext (UUID contextId) {
        if (contextId == null) {
            return CONFIGURATION_FOR_HOMELESS_ITEMS;
        }
        IConfiguration cachedConfig = (IConfiguration) contextToConfigCache.get(contextId);
        if (cachedConfig != null){
            return cachedConfig.getItemId();
        }
        IConfiguration config = createConfig(contextId);
        contextToConfigCache.put(contextId, config);
        return config.getItemId();
    }
    
    /**
     * Every component created alongside a new configuration; never cleared, so it grows with each
     * new context.
     */
    private List<IManagedItem> components = new ArrayList<IManagedItem>(25);

    private static final String REPOSITORY_URI = "com.ibm.team.repository";

    /**
     * Lowest repository model version from which an update is accepted; checked only for the
     * repository package.
     */
    private static final int OLDEST_ALLOWABLE_REPOSITORY_MODEL_VERSION = 28;
    
    /**
     * Builds an unsaved configuration for the context with a new item id and unique creation time,
     * plus a public component whose project area is the context. The component is queued for
     * saving, and the configuration's id is its location, computed after its item id is set.
     */
    private IConfiguration createConfig(UUID contextId) {
        IConfiguration config = (IConfiguration)IConfiguration.ITEM_TYPE.createItem();
        config.setName("Unnamed configuration created during migration"); //$NON-NLS-1$
        config.setContextId(IContext.PUBLIC);
        UUID itemId = UUID.generate();
        ((ItemHandle)config).setItemId(itemId);
        ((Configuration)config).setContext(contextId);
        ((Configuration)config).setCreationTime(UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(config.getItemId()));

        IComponent component = (IComponent)IComponent.ITEM_TYPE.createItem();
        component.setContextId(IContext.PUBLIC);
        component.setId(getLocation(component));
        
        ((Component)component).setProjectAreaId(contextId);
        components.add(component);
        
        ((Configuration)config).setId(getLocation(config));
        ((Configuration)config).setComponent(component);
        return config;
    }
    

    /**
     * Compute the location of an item, falling back to a generated id if it
     * cannot be computed.
     */
    private String getLocation(IItem item) {
        // Falls back to a newly generated UUID string when the location is empty or cannot be
        // computed, so every item still gets a non-empty id.
        try {
            String repositoryURI = getBaseServerDescriptionService().getPublicUriRoot();
            String location = Location.itemLocation(item, repositoryURI).toString();
            if (location == null || location.length() == 0) {
                logger.debug("Empty location for component = " + item + ", repository URI = " + repositoryURI); //$NON-NLS-1$ //$NON-NLS-2$
                return UUID.generate().getUuidValue();
            }
            return location;
        } catch (Exception e) {
            logger.debug("Error computing location of " + item, e); //$NON-NLS-1$
            return UUID.generate().getUuidValue();
        }
    }

    /**
     * Resolves the context in order: the handler's premapped context for the pivot value, then the
     * handler's computed context, else null. A missing handler or a null result is logged as
     * skipped.
     */
    private UUID getContextId(String itemId, VersionTableMigrationData data,
            Map<IMigrationHandler, Map<Object, UUID>> premappedConfigurationCache,
            Object pivotData) throws TeamRepositoryException {
        UUID itemUUID = UUID.valueOf(itemId);
        UUID premappedId;
        if (pivotData != null && data.migrationHandler != null) {
            // Premapped contexts are loaded once per handler, with begin and end events around the
            // load.
            Map<Object, UUID> premappedConfigs = premappedConfigurationCache.get(data.migrationHandler);
            if (premappedConfigs == null) {
                MigrationEventDispatcher.INSTANCE.fireBeginLoadPremappedConfigurationsEvent(data.migrationHandler.getNamespaceURI());
                premappedConfigs = data.migrationHandler.getPremappedContextsForConfigurationAwareItems();
                MigrationEventDispatcher.INSTANCE.fireEndLoadPremappedConfigurationsEvent(data.migrationHandler.getNamespaceURI());
                premappedConfigurationCache.put(data.migrationHandler, premappedConfigs);
            }
            premappedId = premappedConfigs.get(pivotData);
        } else {
            premappedId = null;
        }
        if (premappedId != null) {
            return premappedId;
        }
        
        ItemType type = ItemUtil.itemTypeFor(data.eClass);
        if (data.migrationHandler == null) {
            return noConfigurationFound(
                "No migration handler found for item " + itemId + " of type " + type.getNamespaceURI() + "/" + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        ItemHandle itemHandle = ItemUtil.createItemHandle(type, itemUUID, null);
        UUID computedContextId = data.migrationHandler
                .getContextIdForConfigurationAwareItem(itemHandle, pivotData);
        if (computedContextId == null) {
            return noConfigurationFound(
                "Migration handler did not return any context id for item " + itemId + " of type " + type.getNamespaceURI() + "/" + type.getName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return computedContextId;
    }

    /**
     * Logs the reason to the skipped-items logger; the null return makes the caller use the
     * homeless-items configuration.
     */
    private UUID noConfigurationFound(final String message)
            throws TeamRepositoryException {
        skippedItemsLogger.info(message);
        return null;
    }

    /**
     * Moves the rows of each class into the version table one package at a time, then cleans the
     * package's migration data. Packages are taken from a hash map, so their order is not fixed.
     */
    private void moveVersionRows(Connection txConnection,
            Map<EClass, VersionTableMigrationData> migrationDataCache,
            Map<IMigrationHandler, Map<Object, UUID>> premappedConfigurationCache,
            List<EClass> eClasses, ITable newVersionTable, boolean isSimple, List<IItemType> newConfigAwareTypes)
            throws TeamRepositoryException {
        /*
         * Group the eclasses by package so that the migration data cache of a
         * package can be cleaned up once all of its classes are done
         */
        Map<String, List<EClass>> sortedEClassesByPackageUri = new HashMap<String, List<EClass>>();
        for (Iterator<EClass> iterator = eClasses.iterator(); iterator.hasNext();) {
            EClass eClass = iterator.next();
            EPackage ePackage = eClass.getEPackage();
            String packageURI = ePackage.getNsURI();
            List<EClass> eClasses4pkg = sortedEClassesByPackageUri.get(packageURI);
            if (eClasses4pkg == null) {
                eClasses4pkg = new ArrayList<EClass>();
                sortedEClassesByPackageUri.put(packageURI, eClasses4pkg);
            }
            eClasses4pkg.add(eClass);
        }
        for (Map.Entry<String, List<EClass>> packageEntry : sortedEClassesByPackageUri.entrySet()) {
            String ePkg = packageEntry.getKey();
            try {
                for (EClass eClass : packageEntry.getValue()) {
                    VersionTableMigrationData data = getVersionTableMigrationData(eClass, migrationDataCache);
                    ItemType itemType = ItemUtil.itemTypeFor(eClass);
                    // Types with no current rows get only begin and end events; no rows are moved
                    // and no throughput is logged.
                    int totalRowsToMove = getRowDataCountForEClass(txConnection, eClass);
                    MigrationEventDispatcher.INSTANCE.fireBeginMoveVersionRowEvent(itemType.getName(), totalRowsToMove);
                    if (totalRowsToMove > 0) {
                        ItemTypeProgress progressData = new ItemTypeProgress(itemType, totalRowsToMove);
                        doMoveVersionRows(txConnection, eClass, newVersionTable,
                            data, premappedConfigurationCache,progressData, newConfigAwareTypes, isSimple);
                        logThroughput(progressData);
                        if (progressData.totalSkipped > 0) {
                            MigrationEventDispatcher.INSTANCE.logExtraInfo(NLS.bind(VTABLE_ITEMS_SKIPPED,
                                progressData.totalSkipped));
                        }
                        // The handler's per-type cache is cleared as soon as that type's rows are
                        // moved.
                        if (data.migrationHandler != null) {
                            data.migrationHandler.cleanupMigrationDataCacheForType(itemType);
                        }
                    }
                    MigrationEventDispatcher.INSTANCE.fireEndMoveVersionRowEvent();
                }
                IMigrationHandler migrationHandler = getDispatcher().getMigrationHandler(ePkg);
                if (migrationHandler != null) {
                    migrationHandler.cleanupMigrationDataCacheForPackage(ePkg);
                }
            } catch (SQLException e) {
                // Any SQLException from counting or moving rows aborts the remaining packages.
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        }
    }

    /**
     * Builds the data for a class once per populate pass, which also looks up its handler and
     * pivot path once.
     */
    private VersionTableMigrationData getVersionTableMigrationData(EClass eClass,
            Map<EClass, VersionTableMigrationData> migrationDataCache) throws TeamRepositoryException {
        if (!migrationDataCache.containsKey(eClass)) {
            migrationDataCache.put(eClass, new VersionTableMigrationData(eClass));
            
        }
        return migrationDataCache.get(eClass);
    }
    
    /**
     * Return the default value of the structural feature as a string, taken
     * from its default value literal or else from its default value.
     */
    private String getDefaultValueString(EStructuralFeature structuralFeature) {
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
     * Compare all model packages with the database and collect the model
     * evolutions. Installed packages are checked for removed tables or
     * attributes, version increments, new indexes, tables, columns and
     * collections, and classes made configuration aware. Packages not yet
     * installed are recorded for creation. If any illegal evolution is
     * detected, the error messages are logged and an exception is thrown.
     */
    protected ModelUpdateData analyzeModelEvolutions(Connection connection,
            EPackage[] allPackages) throws TeamRepositoryException {
        // Checked before any package, so a server that has lost configuration awareness fails
        // before the package map is read.
        checkForIllegalEvolutionAwayFromConfigAware();
        ModelUpdateData updates = new ModelUpdateData();
        // Also records the contributed schema names found in the package map into updates.
        Map<String, String> packageURIToSchemaName = getInstalledPackages(connection, updates);
        for (EPackage aPackage : allPackages) {
            String packageURI = aPackage.getNsURI();
            if (packageURIToSchemaName.containsKey(packageURI)) {
                findModelEvolutions(updates, aPackage, connection);
            } else {
                // A package absent from the package map is queued for creation and given a new
                // server version record with no old version.
                updates.addUninstalledPackageURI(packageURI);
                updates.addNewServerVersionRecord(packageURI);
                updates.addNullOldVersionRecord(packageURI);
            }
        }
        if (updates.didErrorOccur()) {
            for (String errorMessage : updates.getErrorMessages()) {
                modelEvolutionLogger.error(errorMessage);
            }
            throw new TeamRepositoryException(ILLEGAL_MODEL_EVOLUTION_DETECTED_MSG);
        }
        return updates;
    }

    /**
     * Fails when the database carries the configuration-aware marker but this server is not
     * configuration aware.
     */
    private void checkForIllegalEvolutionAwayFromConfigAware()
            throws TeamRepositoryException {
        if (isConfigAwareMarkerPresent() &&
                !SimpleServerDescription.INSTANCE.isConfigurationAware()) {
            modelEvolutionLogger.error(
                ILLEGAL_MODEL_EVOLUTION_MAY_NOT_BECOME_CONFIGURATION_UNAWARE);
            throw new TeamRepositoryException(ILLEGAL_MODEL_EVOLUTION_DETECTED_MSG);
        }
    }

    /**
     * Reads every package map row except the one for the master schema, in descending ORDER. Rows
     * with no package URI are contributed schemas; for a URI listed twice, the later row, which
     * has the lower ORDER, wins.
     */
    private Map<String, String> getInstalledPackages(Connection txConnection, ModelUpdateData updates) throws TeamRepositoryException {
        /*
         * Rows without a package URI are contributed schemas.
         */
        IPersistentMappingService mappingService = getPersistentMappingService();
        Schema masterSchema = mappingService.getSchema();
        Map<String, String> packageURIToSchema = new HashMap<String, String>(20);
        try {
            String query = String
                    .format(
                            Locale.ENGLISH,
                            "SELECT {SCHEMA_NAME}, {PACKAGE_URI} FROM {%s} WHERE NOT {SCHEMA_NAME} = ? ORDER BY {ORDER} DESC", //$NON-NLS-1$
                            getQualifiedLogicalPackageMap(masterSchema));
            RepositoryQueryRewriter queryRewriter = new RepositoryQueryRewriter(
                    masterSchema);
            PreparedStatement statement = txConnection.prepareStatement(queryRewriter.rewriteQuery(query));
            try {
                statement.setString(1, masterSchema.getDbName());
                ResultSet set = statement.executeQuery();
                try {
                    while (set.next()) {
                        String schema = set.getString(1);
                        String packageURI = set.getString(2);
                        if (packageURI == null) {
                            updates.addContributedSchema(schema);
                        } else {
                            packageURIToSchema.put(packageURI, schema);
                        }
                    }
                } finally {
                    set.close();
                }
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }
        return packageURIToSchema;
    }
    
    /**
     * Gives "schemaLogicalName.packageMapLogicalName", which the rewriter resolves inside braces.
     */
    protected String getQualifiedLogicalPackageMap(Schema schema) {
        Table packageMapTable = schema.getTable("PACKAGE_MAP"); //$NON-NLS-1$
        String packageMapTableLogicalName = packageMapTable.getLogicalName();
        return schema.getLogicalName() + "." + packageMapTableLogicalName; //$NON-NLS-1$
    }

    /**
     * detectModelIncrement must run before the class checks, because verifyModelHasIncremented
     * relies on the server version updates it records.
     */
    private void findModelEvolutions(ModelUpdateData updates, EPackage aPackage, Connection connection) throws TeamRepositoryException {
        ISchema schema = getSchema(aPackage.getNsURI());
        verifyNoTablesRemoved(updates, schema, connection, aPackage);
        detectModelIncrement(updates, aPackage, connection);
        findIndexEvolutionsForSchema(updates, aPackage, connection);
        for (EClassifier eClassifier : aPackage.getEClassifiers()) {
            if (eClassifier instanceof EClass) {
                EClass aClass = (EClass) eClassifier;
                findModelEvolutionsForEClass(updates, aClass, aPackage, connection);
            }
        }
    }

    /**
     * Each database table must match a model table by name, ignoring case. Failures are recorded
     * as errors, and a failure to list the tables becomes one error message.
     */
    private void verifyNoTablesRemoved(ModelUpdateData updates, ISchema schema,
            Connection connection, EPackage aPackage) {
        /*
         * Every table in the database schema must still be in the model.
         */
        Collection<String> tableNames = null;
        try {
            tableNames = getTablesInSchema(schema, connection);
        } catch (TeamRepositoryException e) {
            updates.addErrorMessage(e.getMessage());
            return;
        }
        for (String tableName : tableNames) {
            boolean found = false;
            for (ITable table : schema.getTables()) {
                if (tableName.equalsIgnoreCase(table.getName())) {
                    found = true;
                    break;
                }
            }
            // Only the repository package may keep the contributor class table, and that name is
            // compared with exact case.
            if (!found) {
                /* 
                 * The contributor table of the repository package is tolerated.
                 */
                if (!aPackage.getNsURI().equals(REPOSITORY_URI) ||
                        !tableName.equals(
                           getMappingService().getTableMapForEClass(RepositoryPackage.eINSTANCE.getContributor()).getDbName())) {
                    String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_TABLE_REMOVED_MSG, tableName, schema.getName());
                    updates.addErrorMessage(msg);
                }
            }
        }
    }

    /**
     * Compares the model version with the stored record. Newer means an update, after the too-old
     * check; older is recorded as an error; equal changes nothing. A package with no record gets a
     * new one.
     */
    private void detectModelIncrement(ModelUpdateData updates, EPackage pkg, Connection conn)
            throws TeamRepositoryException {

        String modelVersionString = getComponentService().getModelVersion(pkg);
        String uri = pkg.getNsURI();
        ServerVersionRecord svr = getServerVersionRecord(uri, conn);
        if (svr != null) {
            String dbVersionString = svr.getVerticalVersion();
            int comparison = new VersionStringComparator().compare(modelVersionString, dbVersionString);
            if (comparison > 0) {
                // Throws directly instead of recording an error, so a too-old repository stops the
                // analysis at once.
                verifyDbVersionIsNotTooOld(uri, dbVersionString);
                updates.addServerVersionRecordUpdate(uri, modelVersionString, dbVersionString);
                return;
            }
            else if (comparison < 0) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_MODEL_WENT_BACKWARDS_MSG, uri, dbVersionString, modelVersionString);
                updates.addErrorMessage(msg);
            }
        } else {
            updates.addNewServerVersionRecord(uri);
            updates.addNullOldVersionRecord(uri);
        }
    }

    /**
     * Fetches every server version record and scans for the one whose vertical id equals the
     * package URI; it runs once per package.
     */
    private ServerVersionRecord getServerVersionRecord(String packageId, Connection conn)
            throws TeamRepositoryException {
        List<UUID> serverVersionRecordIDs = getServerVersionRecordIDs();
        if (serverVersionRecordIDs.size() > 0) {
            UUID[] itemHandles = serverVersionRecordIDs.toArray(new UUID[serverVersionRecordIDs.size()]);
            Item[] items = getSVRMediatorService().fetchMultipleCurrents(conn, itemHandles, null);
            for (Item item : items) {
                ServerVersionRecord svr = (ServerVersionRecord) item;
                if (packageId.equals(svr.getVerticalId())) {
                    return svr;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Collects the item ids of all server version records; the query result is closed even if
     * reading fails.
     */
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
            aResult.close();
        }
    }
    
    private IItemQuery createAllServerVersionRecordsQuery() {
        BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel serverVersionRecordQueryModel = BaseServerVersionRecordQueryModel.ServerVersionRecordQueryModel.ROOT;
        return IItemQuery.FACTORY
                .newInstance(serverVersionRecordQueryModel);
    }

    /**
     * Only the repository package is checked, and its stored version must be an integer string;
     * "27" fails and "28" passes.
     */
    private void verifyDbVersionIsNotTooOld(String uri, String dbVersionString)
            throws TeamRepositoryException {
        if (!REPOSITORY_URI.equals(uri)) {
            return;
        }
        Integer dbVersion = Integer.valueOf(dbVersionString);
        if (dbVersion < OLDEST_ALLOWABLE_REPOSITORY_MODEL_VERSION) {
            String message = ERROR_SOURCE_DATABASE_IS_TOO_OLD;
            throw new TeamRepositoryException(message);
        }
    }
    
    private void findIndexEvolutionsForSchema(ModelUpdateData updates,
            EPackage aPackage, Connection connection) throws TeamRepositoryException {
        for (EClassifier eClassifier : aPackage.getEClassifiers()) {
            if (eClassifier instanceof EClass) {
                EClass aClass = (EClass) eClassifier;
                findIndexEvolutionsForEClass(updates, aClass, connection);
            }
        }
    }
    
    /**
     * A missing index is queued. A model index that is unique while the database index is not is
     * an error. The reverse case is fixed at once by dropping and re-adding the index, even when
     * only finding updates.
     */
    private void findIndexEvolutionsForEClass (ModelUpdateData updates, EClass aClass,
            Connection connection) throws TeamRepositoryException {
        if (isContributorClass(aClass)) {
            // The contributor class is skipped
            return;
        }
        ItemTableMap classMap = getMappingService().getTableMapForEClass(aClass);
        if (classMap == null) {
            // No table for this class
            return;
        }
        Table table = classMap.getTable();
        for (Object index : table.getIndices()) {
            if (!getProvider().doesIndexExist((IIndex) index, connection)) {
                updates.addUpdatedIndex((IIndex) index);
            }else {
                // Make sure index is unique if expected to be unique
                boolean modelIndexIsUnique = ((IIndex)index).isUnique();
                boolean dbIndexIsUnique = getProvider().isIndexUnique((IIndex) index, connection);
                if (!dbIndexIsUnique && modelIndexIsUnique) {
                    String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_MAY_NOT_MAKE_ATTRIB_UNIQUE, ((IIndex)index).getName());
                    updates.addErrorMessage(msg);
                } else if (dbIndexIsUnique && !modelIndexIsUnique) {
                    dropIndex((IIndex) index);
                    addIndex((IIndex) index);
                }
            }
        }
    }
    
    private boolean isContributorClass(EClass aClass) {
        if (aClass == RepositoryPackage.eINSTANCE.getContributor()) {
            return true;
        }
        return false;
    }

    /**
     * Checks the class's table, then its reference and helper collection tables, then whether the
     * class now needs a version table.
     */
    private void findModelEvolutionsForEClass(ModelUpdateData updates, EClass aClass,
            EPackage aPackage, Connection connection) throws TeamRepositoryException {
        ItemTableMap classMap = getMappingService().getTableMapForEClass(aClass);
        if (classMap == null) {
            // No table for this class
            return;
        }
        Table table = classMap.getTable();
        boolean isNewType = findTableEvolutions(updates, aPackage, table, aClass, connection);
        // Child tables that are neither reference nor helper collections are ignored here.
        for (ChildTableMap eachMap : getItemTableMapChildren(classMap, aClass)) {
            if (!(eachMap.isReferenceCollection() || eachMap.isHelperCollection())) {
                continue;
            }
            findCollectionEvolutions(updates, aClass, aPackage, eachMap, table, 
                                     isNewType, connection);
        }
        findEClassesMadeConfigAware(updates, aClass, classMap, connection);
    }

    /**
     * return true if this is a new type, otherwise false.
     */
    private boolean findTableEvolutions(ModelUpdateData updates, EPackage aPackage,
            Table table, EClass eClass, Connection connection)
            throws TeamRepositoryException {
        // For an existing table, only features declared by this class are checked; inherited
        // features are checked with the class that declares them.
        if (getProvider().doesTableExist(table, connection)) {
            List<String> namesInDb = getProvider().getColumnNames(table, connection);
            verifyNoAttributesRemoved(updates, namesInDb, table, eClass);
            AbstractORMap tableMap = getMappingService().getTableMapForEClass(eClass);
            for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
                if (!feature.getEContainingClass().equals(eClass)) {
                    // only look at local features
                    continue;
                }
                List<MapElement> mapElements = getMapsForFeature(feature, tableMap, false);
                for (MapElement mapElement : mapElements) {
                    findMapElementEvolutions(updates, aPackage, eClass, feature,
                                             connection, namesInDb, mapElement);
                }
            }
            return false;
        }
        // A missing table is a new type and needs both a version increase and a type declaration.
        verifyModelHasIncremented(updates, aPackage);
        verifyNewTableDeclaration(updates, eClass, aPackage.getNsURI());
        updates.addNewTableForNewType(table, eClass);
        return true;
    }

    /*
     * Every column in the database table must still be a column of the model
     * table.
     */
    private void verifyNoAttributesRemoved(ModelUpdateData updates, List<String> namesInDb, Table table, EClass eClass) {
        // The contributor class is exempt from the removed-attribute check.
        if (isContributorClass(eClass)) {
            return;
        }
        List<String> namesInModel = getColumnNamesFromModel(table);
        for (String nameInDb : namesInDb) {
            if (!namesInModel.contains(nameInDb)) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_ATTRIB_REMOVED_MSG, nameInDb, 
                                      eClass.getName());
                updates.addErrorMessage(msg);
            }
        }
    }

    /**
     * Column names as held by the model table, compared with exact case against the database
     * names.
     */
    private List<String> getColumnNamesFromModel(ITable table) {
        List<String> columnNames = new ArrayList<String>(table.getColumns().size());
        for (Object col : table.getColumns()) {
            columnNames.add(((IColumn) col).getName());
        }
        return columnNames;
    }

    /**
     * Return the map elements (table maps or column maps) backing the given
     * feature in the table map, or an empty list if the feature is not mapped.
     */
    private List<MapElement> getMapsForFeature(EStructuralFeature feature,
            AbstractORMap tableMap, boolean lookingForMv) throws TeamRepositoryException {
        FeatureMap featureMap = tableMap.getFeatureMap(feature);
        if (featureMap == null) {
            return Collections.emptyList();
        }
        return getMapsForFeatureMap(featureMap, lookingForMv);
    }
    /**
     * for information on this method, read getMapsForFeature
     */
    private List<MapElement> getMapsForFeatureMap(FeatureMap featureMap, boolean lookingForMv) throws TeamRepositoryException {
        List<MapElement> mapElements = new ArrayList<MapElement>(2);
        // An item reference gives its child table when many-valued. Otherwise it gives its own
        // columns plus the one column of its single sub-feature, and any other count is an error.
        if (featureMap.isItemRef()) {
            if (featureMap.isMany()) {
                mapElements.add(featureMap.getTableMap());
            } else {
                mapElements.addAll(featureMap.getColumnMaps());
                List<FeatureMap> subFeatures = featureMap.getFeatureMaps();
                if (subFeatures.size() != 1) {
                    throw new TeamRepositoryException("Unexpected subFeatures size(" + //$NON-NLS-1$
                                                      subFeatures.size() + ") for featureMap " + featureMap); //$NON-NLS-1$
                }
                FeatureMap subFeature = subFeatures.get(0);
                List<ColumnMap> locColumnMaps = subFeature.getColumnMaps();
                if (locColumnMaps.size() != 1) {
                    throw new TeamRepositoryException("Unexpected column maps size(" + locColumnMaps.size() + ") for featureMap " + featureMap); //$NON-NLS-1$ //$NON-NLS-2$
                }
                mapElements.add(locColumnMaps.get(0));
            }
        } else if (featureMap.isHelperRef()) {
            // A helper reference contributes nothing unless its many-valued flag matches
            // lookingForMv.
            if (featureMap.isMany() == lookingForMv) {
                mapElements.add(featureMap.getTableMap());
                for (FeatureMap innerFeatureMap : featureMap.getFeatureMaps()) {
                    if (innerFeatureMap.getColumnMaps().size() == 0) {
                        // Inner features without columns contribute no map element
                    } else if (innerFeatureMap.isMany()) {
                        mapElements.add(innerFeatureMap.getTableMap());
                    } else {
                        if (innerFeatureMap.getColumnMaps().size() != 1) {
                            throw new TeamRepositoryException("Unexpected column maps size(" + //$NON-NLS-1$
                                innerFeatureMap.getColumnMaps().size() + ") for featureMap " + innerFeatureMap); //$NON-NLS-1$
                        }
                        mapElements.add(innerFeatureMap.getColumnMaps().get(0));
                    }
                    // Single valued inner features are searched recursively
                    if (!innerFeatureMap.isMany()) {
                    for (FeatureMap childFeatureMap : innerFeatureMap.getFeatureMaps()) {
                        mapElements.addAll(getMapsForFeatureMap(childFeatureMap, false));
                    }
                    }
                }
            }
        } else { // only left
            // A plain attribute contributes its first column.
            mapElements.add(featureMap.getFirstAttributeColumn());
        }
        return mapElements;
    }

    /**
     * A new column or table in a package whose version did not increase is an error.
     */
    private void verifyModelHasIncremented(ModelUpdateData updates, EPackage pkg) {
        String uri = pkg.getNsURI();
        if (!updates.hasServerVersionRecordIncremented(uri)) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_VERSION_BUMP_MSG, uri);
            updates.addErrorMessage(msg);
        }
    }

    /**
     * Returns whether the new column may be null. A lower bound above 0 gives a non-null column
     * and needs a default unless it is a discriminator; without one an error is recorded, but
     * false is still returned.
     */
    private boolean verifyNullableSettingIsLegal(ModelUpdateData updates,
            EClass eClass, IColumn column,
            EStructuralFeature structuralFeature, boolean isDiscriminatorColumn) {
        if (structuralFeature.getLowerBound() > 0) {
            /*
             * A new non-nullable column needs a default value, unless it is
             * a discriminator column.
             */
            if (!providesDefault(structuralFeature) && !isDiscriminatorColumn) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NEEDS_DEFAULT_MSG, column.getName(), 
                        eClass.getName());
                updates.addErrorMessage(msg);
            }
            return false;
        }
        return true;
    }
    
    /**
     * A new non-null string column may not default to the empty string.
     */
    private void verifyNewStringAttributeDoesNotHaveEmptyDefault(ModelUpdateData updates, EClass eClass, EStructuralFeature structuralFeature) {
        EClassifier featureType = structuralFeature.getEType();
        if (featureType.getInstanceTypeName().equals("java.lang.String")) { //$NON-NLS-1$
            String defaultValue = (String)structuralFeature.getDefaultValue();
            if ("".equals(defaultValue)) { //$NON-NLS-1$
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NEEDS_NON_EMPTY_STRING_DEFAULT_MSG, 
                        structuralFeature.getName(), eClass.getName());
                updates.addErrorMessage(msg);
            }
        }
    }

    private boolean providesDefault(EStructuralFeature structuralFeature) {
        if (structuralFeature.getDefaultValue() != null) {
            return true;
        }
        return false;
    }

    /**
     * Given a feature and a map element, return the feature that must be
     * declared. For a containment reference this is the feature of the
     * feature map directly below the one of the given feature.
     */
    private EStructuralFeature getFeatueThatMustBeDeclared(EStructuralFeature feature, MapElement mapElement) {
        // For a containment reference, climbs from the column's feature map until the container
        // belongs to the given feature, and returns the feature just below it.
        if (isContainmentReference(feature)) {
            EObject place = ((ColumnMap)mapElement).getParent();
            while (((FeatureMap) place.eContainer()).getFeature() != feature) {
                place = place.eContainer();
            }
            return ((FeatureMap) place).getFeature();
        } else {
            return feature;
        }
    }

    /**
     * Whether a new column must be declared as an evolved attribute. Columns
     * of a new helper and discriminator columns need no declaration.
     */
    private boolean columnNeedsDeclaration(ColumnMap map, EStructuralFeature feature, List<String> namesInDb) {
        // A column inside a helper is exempt when the helper itself is new; a column of kind value
        // 2, a discriminator, is always exempt.
        FeatureMap featureMap = (FeatureMap) (map.getParent());
        if (!featureMap.getFeature().equals(feature)) {
            if (helperIsNew(featureMap, namesInDb)) {
                return false;
            }
        }
        // discriminator column
        if (map.getKind().getValue() == 2) {
            return false;
        }
        return true;
    }

    /**
     * The helper counts as new when its sibling internalId column is missing from the database; a
     * helper with no internalId sibling counts as existing.
     */
    private boolean helperIsNew(FeatureMap helperMap, List<String> namesInDb) {
        // Get the database column name storing the internal id value for this helper
        Iterator helperChildren = helperMap.getParent().getFeatureMaps().iterator();
        FeatureMap helperChild;
        do {
            if (!helperChildren.hasNext()) {
                return false;
            }
            helperChild = (FeatureMap) helperChildren.next();
        } while (!helperChild.getFeature().getName().equals("internalId")); //$NON-NLS-1$

        String colName = helperChild.getColumnMaps().get(0).getColumn().getName();
        if (namesInDb.contains(colName)) {
            return false;
        }
        return true;
    }


    /**
     * Asks the component's model element descriptor whether the attribute of that class is
     * declared as evolved.
     */
    private boolean isNewAttributeDeclared(String modelURI, final String className, String attribName) {

        return ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI)
                    .getModelElementDescriptor().hasAttributeEvolved(className, attribName);
    }

    /**
     * Verify that the new attribute is declared as evolved, either on its
     * containing class or on the given class.
     */
    private void verifyNewColumnDeclaration(ModelUpdateData updates, EStructuralFeature feature, String modelURI, EClass eClass) {
        String attribName = feature.getName();
        String className = feature.getEContainingClass().getInstanceTypeName();
        boolean evolved = isNewAttributeDeclared(modelURI, className, attribName);
        if (!evolved) {
            className = eClass.getInstanceTypeName();
            evolved = isNewAttributeDeclared(modelURI, className, attribName);
            if (!evolved) {
                String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_ATTRIBUTE_DESCRIPTION_MSG, attribName, className);
                updates.addErrorMessage(msg);
            }
        }
    }

    /**
     * A new collection must allow zero elements.
     */
    private void verifyNewMultiColumnIsLegal(ModelUpdateData updates, EStructuralFeature feature) {
        if (feature.getLowerBound() > 0) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NON_ZERO_LOWER_BOUND_MSG, feature.getName());
            updates.addErrorMessage(msg);
        }
    }

    /**
     * A new table means a new EClass, which must be declared as an evolved
     * type by its instance class name.
     */
    private void verifyNewTableDeclaration(ModelUpdateData updates, EClass eClass, final String modelURI) {
        // Types are looked up by instance class name, while the error shows the instance type
        // name.
        boolean evolved = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI)
                    .getModelElementDescriptor().hasTypeEvolved(eClass
                                                                .getInstanceClassName());
        if (!evolved) {
            String msg = NLS.bind(ILLEGAL_MODEL_EVOLUTION_NO_TYPE_DESCRIPTION_MSG, 
                    eClass.getInstanceTypeName());
            updates.addErrorMessage(msg);
        }
    }

    /**
     *  Return all ItemTableMap children collections of the specified EClass, which
     *  must be either the element type associated with the map or a subclass contribution
     *  map under the first item map parent
     */
    private List<ChildTableMap> getItemTableMapChildren(ItemTableMap map, EClass aClass) {
        // The class's own children are filtered by mapMatchesClass; for any other class the
        // subclass contribution children are used.
        if (map.getItemClass().equals(aClass))
            return getItemTableMapChildrenForClass(map, aClass);
        return getItemTableMapChildrenForSublcass(map, aClass);
    }

    /**
     * Collect the child tables of the map that belong to the class itself
     * and not to a superclass.
     */
    private List<ChildTableMap> getItemTableMapChildrenForClass(ItemTableMap map, EClass aClass) {
        // Excludes child tables whose feature maps belong to a superclass.
        List<ChildTableMap> children = new ArrayList<ChildTableMap>(5);
        map.collectAllChildTables(children);
        List<ChildTableMap> excludingSuperclassFeatures = new ArrayList<ChildTableMap>(children.size());
        for (ChildTableMap child : children) {
            MultivaluedFeatureMap childFeatureMap = child.getFeatureMap();
            if (mapMatchesClass(childFeatureMap, aClass)) {
                excludingSuperclassFeatures.add(child);
            }
        }
        return excludingSuperclassFeatures;
    }

    /**
     * Collect the child tables of the subclass contribution of the given class.
     */
    private List<ChildTableMap> getItemTableMapChildrenForSublcass(ItemTableMap map, 
                                                                   EClass aClass) {
        // Collects only the child tables contributed by the given subclass.
        List<ChildTableMap> children = new ArrayList<ChildTableMap>(5);
        map.collectSubclassChildTables(children, aClass);
        return children;
    }

    /**
     * Find the evolutions of a collection table of the class.
     */
    private void findCollectionEvolutions(ModelUpdateData updates, EClass aClass, 
            EPackage aPackage, ChildTableMap eachMap, 
            Table table, boolean isNewType, Connection connection) throws TeamRepositoryException {

        MultivaluedFeatureMap eachFeatureMap = eachMap.getFeatureMap();
        String featureName = eachFeatureMap.getFeature().getName();
        EStructuralFeature feature = aClass.getEStructuralFeature(featureName);
        List<MapElement> mapElements = null;
        // When the class has no feature of that name, or it differs from the map's feature, the
        // collection is nested in a parent feature map, and the child table map alone is checked.
        if (feature == null || !feature.equals(eachFeatureMap.getFeature())) {
            /*
             * The collection belongs to a feature of a containing feature map.
             */
            AbstractORMap parent = eachFeatureMap.getParent();
            if (parent instanceof FeatureMap) {
                FeatureMap featureMapParent = (FeatureMap) parent;
                featureName = featureMapParent.getFeature().getName();
                feature = aClass.getEStructuralFeature(featureName);
                mapElements = new ArrayList<MapElement>(1);
                mapElements.add(eachMap);
            }
        } else {
            /* In the typical case.. */
            AbstractORMap tableMap = getMappingService().getTableMapForEClass(aClass);
            mapElements = getMapsForFeature(feature, tableMap, true);
        }
        // The declaration check is done here only when the class table is neither in the database
        // nor already queued as new.
        if (!getProvider().doesTableExist(table, connection) && 
            !updates.getNewTables().contains(table)) {
            verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI(), aClass);
        }
        Table childTable = eachMap.getTable();
        findCollectionTableEvolutions(updates, aPackage, childTable, aClass, feature, 
                                      isNewType, mapElements, connection);
    }

    /**
     * If this EClass is non-abstract and there is not a version table,
     * add the feature map to the list.
     */
    private void findEClassesMadeConfigAware(ModelUpdateData updates, EClass aClass, ItemTableMap classMap, Connection connection) throws TeamRepositoryException {
        // Only classes mapped with a version table qualify, and abstract classes never get one.
        Table versionTable = classMap.getVersionTable();
        if (versionTable == null) {
            return;
        }
        if (!aClass.isAbstract() && !getProvider().doesTableExist(versionTable, connection)) {
            updates.addNewVersionTable(classMap, aClass);
        }
    }

    /**
     * Whether the feature map belongs to the eclass and not to a superclass.
     * Walks up through containment references until an ItemTableMap is
     * reached and compares its item class.
     */
    private boolean mapMatchesClass(MultivaluedFeatureMap map, EClass eClass) {
        // Climbs from the map through containment references; any non-containment step or missing
        // container returns false.
        FeatureMap place = map;
        while (true) {
            EObject container = place.eContainer();
            if (container == null) {
                return false;
            }
            if (container instanceof ItemTableMap) {
                EClass containingClass = ((ItemTableMap) container).getItemClass();
                return containingClass.equals(eClass);
            }
            if (!isContainmentReference(place.getFeature())) {
                return false;
            }
            if (!(container instanceof FeatureMap)) {
                return false;
            }
            place = (FeatureMap) container;
        }
    }
    
    /**
     * Adds one column through the provider with the resolved default and literal; subclasses may
     * override how columns are added.
     */
    protected void addColumnForNewAttribute(IColumn newColumn, Object defaultValue, String defaultLiteral, boolean isNullable, Connection connection) throws TeamRepositoryException {
        getProvider().addColumn(newColumn, defaultValue, defaultLiteral, isNullable, connection);
    }

    private void findCollectionTableEvolutions(
            ModelUpdateData updates,
            EPackage aPackage, Table table, EClass eClass,
            EStructuralFeature feature, boolean isNewType, List<MapElement> mapElements,
            Connection connection) throws TeamRepositoryException {
        // An existing collection table is checked element by element, like a class table.
        if (getProvider().doesTableExist(table, connection)) {
            List<String> namesInDb = getProvider().getColumnNames(table, connection);
            for (MapElement mapElement : mapElements) {
                findMapElementEvolutions(updates, aPackage, eClass, feature,
                                         connection, namesInDb, mapElement);
            }
            return;
        }
        // A new collection table needs a version increase, and a declaration unless its class is
        // itself new.
        verifyModelHasIncremented(updates, aPackage);
        if (!isNewType) {
            verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI(), eClass);
        }
        updates.addNewTableForNewCollection(table, feature, eClass);
    }
    
    
    /**
     * Whether the feature of the helper containing this column is declared as
     * an evolved attribute.
     */
    boolean isDeclaredInParentHelper(ColumnMap columnMap, String nsUri) {
        // Returns true only when the column sits in a feature map nested in another feature map
        // whose feature is declared as evolved.
        AbstractORMap parentMap = columnMap.getParent();
        if (parentMap instanceof FeatureMap) {
            EObject parentContainer = parentMap.eContainer();
            if (parentContainer instanceof FeatureMap) {
                EStructuralFeature parentFeature = ((FeatureMap)parentContainer).getFeature();
                String attribName = parentFeature.getName();
                String className = parentFeature.getEContainingClass().getInstanceTypeName();
                if (isNewAttributeDeclared(nsUri, className, attribName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Find the evolutions of a single map element. For an existing column a
     * changed nullability is only logged. A new column is checked for a
     * version increment, a legal nullable setting and a declaration, and is
     * recorded to be added. A new collection table is checked for a version
     * increment, a zero lower bound and a declaration.
     */
    private void findMapElementEvolutions(ModelUpdateData updates, EPackage aPackage,
            EClass eClass, EStructuralFeature feature, Connection connection,
            List<String> namesInDb, MapElement mapElement) throws TeamRepositoryException {
        // For an existing column, a nullability mismatch between model and database is only logged
        // at debug level and changes nothing.
        if (mapElement instanceof ColumnMap) {
            ColumnMap columnMap = (ColumnMap) mapElement;
            Column column = columnMap.getColumn();
            EStructuralFeature actualFeature = getFeatueThatMustBeDeclared(feature, mapElement);
            if (namesInDb.contains(column.getName())) {
                boolean columnIsNullable;
                // Many-valued containment references take nullability from the declared inner
                // feature, others from the feature itself.
                if (isContainmentReference(feature) && feature.isMany()) {
                    columnIsNullable = actualFeature.getLowerBound() == 0;
                } else {
                    columnIsNullable = feature.getLowerBound() == 0;
                }
                boolean dbColumnIsNullable = getProvider().isColumnNullable(column, connection);
                if (dbColumnIsNullable != columnIsNullable) {
                    String msg = NLS.bind("The attribute \"{0}\" in class \"{1}\" was illegally changed to be non nullable.",  //$NON-NLS-1$
                                          feature.getName(), 
                                          eClass.getName());
                    modelEvolutionLogger.debug(msg);
                }
            } else {
                // A discriminator column does not require a version increase and gets a type DBID
                // as its default.
                boolean isDiscriminatorColumn = columnMap.getKind().getValue() == 2;
                if (!isDiscriminatorColumn) {
                    verifyModelHasIncremented(updates, aPackage);
                }
                boolean columnIsNullable;
                if (isContainmentReference(feature) && feature.isMany()) {
                    columnIsNullable =
                        verifyNullableSettingIsLegal(updates, eClass, column, actualFeature, isDiscriminatorColumn);
                    if (!columnIsNullable)
                        verifyNewStringAttributeDoesNotHaveEmptyDefault(updates, eClass, actualFeature);
                } else {
                    columnIsNullable =
                        verifyNullableSettingIsLegal(updates, eClass, column, feature, isDiscriminatorColumn);
                    if (!columnIsNullable)
                        verifyNewStringAttributeDoesNotHaveEmptyDefault(updates, eClass, feature);
                }
                // Declaration is checked only when the column needs it and its parent helper
                // feature is not already declared.
                boolean needsDeclaration = columnNeedsDeclaration(columnMap, feature, namesInDb);
                boolean parentDeclared = isDeclaredInParentHelper(columnMap, aPackage.getNsURI());
                if (needsDeclaration && !parentDeclared) {
                    verifyNewColumnDeclaration(updates, actualFeature, aPackage.getNsURI(), eClass);
                }
                Object defaultValue;
                if (isDiscriminatorColumn) {
                    defaultValue = getDiscriminatorValue(eClass, actualFeature, aPackage.getNsURI());
                } else {
                    defaultValue = null;
                }
                updates.addNewColumn(column, eClass, actualFeature, needsDeclaration, columnIsNullable, defaultValue);
            }
        } else {
            Table thisTable = ((TableMap) mapElement).getTable();
            if (!getProvider().doesTableExist(thisTable, connection)) {
                verifyModelHasIncremented(updates, aPackage);
                verifyNewMultiColumnIsLegal(updates, feature);
                verifyNewColumnDeclaration(updates, feature, aPackage.getNsURI(), eClass);
            }
        }
    }
    
    /**
     * Returns the DBID of the type that held the attribute before it was generalized, or null when
     * the descriptor knows no such type.
     */
    private Integer getDiscriminatorValue(EClass eClass, EStructuralFeature feature,
            String modelURI) throws InternalRepositoryException {
        String attribName = feature.getName();
        String typeName = eClass.getName();
        IType type = ComponentRegistry.INSTANCE.getComponentDescriptorForModelUri(modelURI).getModelElementDescriptor()
                .getNamespaceAndTypeBeforeAttributeWasGeneralized(typeName, attribName);
        if (type == null) {
            return null;
        }
        return ItemTypesToDBIDs.INSTANCE.getDBID(type);
    }

    /**
     * Sets every row of the new column to the feature's default; does nothing when the feature has
     * no default.
     */
    protected void updateDefaultValuesInNewColumn(IColumn newColumn, EClass eClass,
            EStructuralFeature structuralFeature, Connection txConnection)
            throws TeamRepositoryException {
        Object defaultValue = structuralFeature.getDefaultValue();
        if (defaultValue != null) {
            getProvider().updateAllValuesInColumn(newColumn, defaultValue, txConnection);
        }
    }

    /**
     * Start a transaction and create the indices of a given table.
     */
    private void addIndexesForSingleTable(final ITable modifiedTable, final boolean recreateAll)
            throws TeamRepositoryException {
        // Each index statement runs on its own and is committed. A failure that may be a
        // transaction log overflow is reported and the remaining indices continue; any other SQL
        // failure aborts the table.
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                ISchema schema = modifiedTable.getSchema();
                JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
                try {
                    List<IIndexStatement> statements = aBuilder.getIndexCreateStatementsForTable(modifiedTable, recreateAll);
                    for (IIndexStatement statement : statements) {
                        String sql = statement.getStatement();
                        try {
                            aBuilder.executeStatements(new String[]{sql});
                        } catch (SQLException e) {
                            // A possible transaction log overflow is reported
                            // and the remaining indexes are still created.
                            if (DbProviderInfo.CURRENT.isPossibleTransactionLogOverflowException(e)) {
                                String msg = NLS.bind(FAILED_TO_CREATE_INDICES_CONTINUE_MSG, modifiedTable.getName(), e.getMessage(), sql);
                                MigrationEventDispatcher.INSTANCE.logExtraInfo(msg);
                                logger.debug(msg, e);
                            }
                            else {
                                throw e;
                            }
                        }
                        txConnection.commit(); // to be safe
                    }
                } catch (SQLException e) {
                    String msg = NLS.bind(FAILED_TO_CREATE_INDICES_MSG, modifiedTable.getName());
                    throw TeamRepositoryExceptionHelper.wrapException(msg, e);
                }
            }
        });
    }
    
    /**
     * Records the table under its schema name through the persistent mapping service.
     */
    protected void addToTableMap (ITable table, Connection connection) throws TeamRepositoryException {
        String schemaName = table.getSchema().getName();
        IPersistentMappingService mappingService = getPersistentMappingService();
        mappingService.saveTableName(connection, schemaName, (Table)table);
    }
    
    /**
     * A contributed schema not yet in the package map is created and set up by its provider, and a
     * failure names the contributing plug-in. An existing one only gets its missing tables, not
     * missing columns.
     */
    protected void internalUpdateContributedSchemas (Connection txConnection,
            List<String> availableContributedSchemas, boolean includeIndices) throws TeamRepositoryException {
        Map<ISchema, AbstractSchemaProvider> schemas = getContributedSchemas(txConnection);
        for (Map.Entry<ISchema, AbstractSchemaProvider> schemaEntry : schemas.entrySet()) {
            ISchema schema = schemaEntry.getKey();
            String schemaName = schema.getName();
            if (!availableContributedSchemas.contains(schemaName)) {
                try {
                    internalCreateAndSaveSchema(schema, txConnection, includeIndices);
                    schemaEntry.getValue().runPostCreateSetup(schema, txConnection);
                } catch (TeamRepositoryException e) {
                    String msg = NLS.bind(FAILED_TO_BUILD_SCHEMA_MSG, schema.getName(), schemaEntry.getValue().getContributingPluginId());
                    logger.error(msg, e);
                    throw new TeamRepositoryException(msg, e);
                }
                continue;
            }
            for (ITable table : schema.getTables()) {
                if (!getProvider().doesTableExist(table, txConnection)){
                    internalCreateAndSaveTable(schema, table, txConnection);
                }
            }
        }
    }

    /**
     * The schema name is uppercased with the English locale before saving, so "myschema" is stored
     * as "MYSCHEMA".
     */
    private void internalCreateAndSaveTable(ISchema schema, ITable table,
            Connection txConnection) throws TeamRepositoryException {
        try {
            internalCreateTable(table, txConnection);
            IPersistentMappingService mappingService = getPersistentMappingService();
            Schema baseSchema = buildSchema(schema);
            Table baseTable = buildTable(table);
            String schemaName = baseSchema.getDbName().toUpperCase(Locale.ENGLISH);
            mappingService.saveTableName(txConnection, schemaName, baseTable);
        } catch (SQLException e) {
            String message = NLS.bind(FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG, table.getName(), schema.getName());
            logger.error(message, e);
            throw TeamRepositoryExceptionHelper.wrapException(message, e);
        } catch (TeamRepositoryException e) {
            String message = NLS.bind(FAILED_TO_ADD_TABLE_TO_SCHEMA_MSG, table.getName(), schema.getName());
            logger.error(message, e);
            throw new TeamRepositoryException(message, e);
        }
    }
    
    /**
     * Converts a column default literal by JDBC type; "5" for BIGINT gives Long 5. Dates and
     * timestamps are parsed as milliseconds since the epoch, and any other type throws
     * IllegalArgumentException.
     */
    private Object getDefaultValueObject(int jdbcType, String defaultLiteralValue) {
        switch (jdbcType) {
        case Types.TINYINT:
            return Boolean.valueOf(defaultLiteralValue);
        case Types.BIGINT:
            return Long.valueOf(defaultLiteralValue);
        case Types.LONGVARBINARY:
            return Byte.parseByte(defaultLiteralValue);
        case Types.LONGVARCHAR:
            return defaultLiteralValue;
        case Types.DECIMAL:
            return new BigDecimal(defaultLiteralValue);
        case Types.INTEGER:
            return Integer.valueOf(defaultLiteralValue);
        case Types.SMALLINT:
            return Boolean.valueOf(defaultLiteralValue);
        case Types.REAL:
            return Float.valueOf(defaultLiteralValue);
        case Types.DOUBLE:
            return Double.valueOf(defaultLiteralValue);
        case Types.VARCHAR:
            return defaultLiteralValue;
        case Types.DATE:
            return new Date(Long.parseLong(defaultLiteralValue));
        case Types.TIMESTAMP:
            return new Timestamp(Long.parseLong(defaultLiteralValue));
        default:
            throw new IllegalArgumentException(NLS.bind("Unsupported JDBC type {0} used", jdbcType)); //$NON-NLS-1$
        }
    }

    /**
     * Creates missing custom tables. A full update also adds missing columns with defaults
     * converted by JDBC type, missing indices, and drops obsolete tables; with newTablesOnly, only
     * new tables get their indices.
     */
    private void internalUpdateCustomTables(Connection txConnection, EPackage[] allPackages, boolean newTablesOnly)
            throws TeamRepositoryException {
        DataTypeMapper mapper = new DataTypeMapper(getProvider());
        for (EPackage aPackage : allPackages) {
            String packageURI = aPackage.getNsURI();
            Schema schema = getSchemaForCustomTables(packageURI);
            for (Object table : schema.getTables()) {
                if (!getProvider().doesTableExist((ITable)table, txConnection)) {
                    internalCreateAndSaveTable(schema, (ITable)table, txConnection);
                    if (newTablesOnly) {
                        for (Object index : ((ITable)table).getIndices()) {
                            if (!getProvider().doesIndexExist((IIndex)index, txConnection)) {
                                addIndex ((IIndex)index); 
                            }
                        }
                    }
                }
                // Add missing columns, even non-nullable ones, and missing indexes
                if (!newTablesOnly) {
                    List<String> existingColumnNames = getProvider().getColumnNames((ITable)table, txConnection);
                    for (Object column : ((ITable)table).getColumns()) {
                        String name = ((IColumn)column).getName();
                        if (!existingColumnNames.contains(name)) {
                            Object defaultValueObject = null;
                            String defaultLiteralValue = ((Column)column).getDefaultValueLiteral();
                            if (defaultLiteralValue != null) {
                                defaultValueObject = getDefaultValueObject(((Column)column).getJdbcType(), defaultLiteralValue);
                            }
                            getProvider().addColumn(((IColumn)column), defaultValueObject, defaultLiteralValue, ((Column)column).isNullable(), txConnection);
                        }
                    }
                    for (Object index : ((ITable)table).getIndices()) {
                        if (!getProvider().doesIndexExist((IIndex)index, txConnection)) {
                            addIndex ((IIndex)index); 
                        }
                    }
                }
            }
            if (!newTablesOnly) {
                String[] obsoleteTableNames = getObsoleteCustomTableNames(packageURI);
                for (String obsoleteTableName : obsoleteTableNames) {
                    // The obsolete name is mapped to its database name with an empty set of names
                    // already in use.
                    String nameInDb = mapper.asValidTableName(schema.getLogicalName(), obsoleteTableName, new HashSet<String>(0));
                    try {
                        // Drops from the single shared schema when the provider uses one.
                        String schemaName = getProvider().useSingleSchema() ? getProvider().getSingleSchemaName() : schema.getDbName();
                        getProvider().dropTable(schemaName, nameInDb, txConnection);
                    }
                    catch (TeamRepositoryException e) {
                        // A SQLException is tolerated, e.g. when the table no longer exists.
                        if (!(e.getCause() instanceof SQLException)) {
                            throw e;
                        }
                    }
                    IPersistentMappingService mappingService = getPersistentMappingService();
                    mappingService.deleteTableName(txConnection, schema.getDbName(), nameInDb);
                }
            }
        }
    }
    
    private String[] getObsoleteCustomTableNames(String packageNsUri) {
        return getComponentMetadataProviderManagerService().getObsoleteCustomTableNames(packageNsUri);
    }

    protected void updateAllTypesTable() throws TeamRepositoryException {
        getTransactionService().runInTransaction(false, new ConnectionRunnable() {
            @Override
            public void run(Connection conn) throws TeamRepositoryException {
                ItemTypesToDBIDs.INSTANCE.updateAllTypesTable(conn, getQueryRewriter());
            }
        });
    }
    
    /**
     * Starts from every package's model version and overrides it with the given map, so updated
     * packages report their old database versions; the capacity is sized from the package count.
     */
    private void initializeMigrationHandlers(EPackage[] allPackages, Map<String, String> updates) {
        IComponentService componentService = getComponentService();
        int mapSize = (int)(allPackages.length * 0.75 + 1.0);
        Map<String, String> allVersions = new HashMap<String, String>(mapSize);
        for (EPackage aPackage : allPackages) {
            String modelVersionString = componentService.getModelVersion(aPackage);
            allVersions.put(aPackage.getNsURI(), modelVersionString);
        }
        // Override with the updates, if found
        for (Iterator<Map.Entry<String, String>> updateIter = updates.entrySet().iterator(); updateIter.hasNext();) {
            Map.Entry<String, String>update =  updateIter.next();
            allVersions.put(update.getKey(), update.getValue());
        }
        getDispatcher().initializeMigrationHandlers(allVersions);
    }
    
    
    /**
     * Passes upgrade parameters only when some are given, then runs post-add-tables for each
     * package in sorted order and finally for the bridge handlers.
     */
    private void performPostAddTables(EPackage[] allPackages, Map<String, 
                                      String> updates, Map<String, String> upgradeParameters) {
        
        initializeMigrationHandlers(allPackages, updates);

        MigrationEventDispatcher.INSTANCE
            .addRepositoryImportExportListener(AddTablesStats.INSTANCE);

        if (upgradeParameters.size() != 0)
            getDispatcher().setMigrationParameters(upgradeParameters);
        for (EPackage aPackage : allPackages) {
            getDispatcher().postAddTables(aPackage);
        }
        getDispatcher().postAddTablesForBridgeHandlers();
    }
    
    /**
     * Create an index in the database.
     */
    public void addIndex(IIndex index) throws TeamRepositoryException {
        IndexStatement statement = getProvider().createIndex(index);
        final String indexStmtString = statement.getStatement();
        final String[] stmtsToRun = {indexStmtString};
        final ISchema schema = index.getTable().getSchema();
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                try {
                    JdbcDBBuilder aBuilder = newBuilder(txConnection, schema);
                    aBuilder.executeStatements(stmtsToRun);
                } catch (SQLException e) {
                    String msg = NLS.bind(FAILED_TO_CREATE_INDICES_MSG, indexStmtString);
                    throw TeamRepositoryExceptionHelper.wrapException(msg, e);
                }
            }
        });
    }
    
    /**
     * Runs in its own exclusive block and commits when the provider requires it to clear the
     * pending drop.
     */
    private void dropIndex(final IIndex index) throws TeamRepositoryException {
        getTransactionService().runExclusive(new ConnectionRunnable() {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException {
                getProvider().dropIndex(index.getTable().getSchema().getName(), index.getTable().getName(), index, txConnection);
                commitToClearDropIfNecessary(txConnection);
            }
        });
    }
    
    /**
     * Commits only for providers that need it to complete a pending drop.
     */
    private void commitToClearDropIfNecessary(Connection connection) throws TeamRepositoryException {
        if (getProvider().requiresCommitToClearPendingDrop()) {
            try {
                connection.commit();
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapException(e);
            }
        }
    }

    /**
     * Runs in a transaction rather than an exclusive block, unlike the create operations.
     */
    public void rebuildAllIndicesExcept(final ISchema[] schemas) throws TeamRepositoryException {
        getTransactionService().runInTransaction(false, new ConnectionRunnable() {
            @Override
            public void run(Connection conn) throws TeamRepositoryException {
                internalRebuildAllIndicesExcept(conn, schemas);
                
            }});
    }
    
    /**
     * True only for EReference features marked as containment.
     */
    private boolean isContainmentReference (EStructuralFeature structuralFeature) {
        if (structuralFeature instanceof EReference) {
            if (((EReference) structuralFeature).isContainment()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Qualified names of the new tables in the update results, in their order.
     */
    public List<String> findNewTablesInUpdateResults(UpdateResults updateResults) throws TeamRepositoryException {
        List<String> newTables = new LinkedList<String>();
        IDbProvider dbProvider = getProvider();
        for (Iterator<ITable> i = updateResults.newTables.iterator(); i.hasNext();) {
            ITable table = i.next();
            String qName = dbProvider.getQualifiedName(table);
            newTables.add(qName);
        }
        return newTables;
    }
    
    /**
     * Collects a confirmation message from each package that has a pre-add-tables migration
     * handler, passing its stored version, or null, and its model version.
     */
    public List<String> getConfirmationMessages()
            throws TeamRepositoryException {
        IRepositoryRunnable<List<String>> block = new IRepositoryRunnable<List<String>>() {

            public List<String> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                Connection txConnection = ((IRdbRepositoryDataMediator)txMediator).getTxConnection();
                List<String> allMessages = new LinkedList<String>();
                EPackage[] allPackages = getAllPackagesSorted(true);
                for (EPackage pkg : allPackages) {
                    if (getDispatcher().doesPreAddTablesMigrationHandlerExist(pkg))
                        
                    {
                        ServerVersionRecord dbVersion = getServerVersionRecord(pkg.getNsURI(), txConnection);
                        String dbVersionString = dbVersion == null ? null : dbVersion.getVerticalVersion();
                        String newVersion = getComponentService().getModelVersion(pkg);
                        String message =
                                getDispatcher().getAddTablesConfirmationMessage(pkg, dbVersionString, newVersion);
                        if (message != null)
                            allMessages.add(message);
                    }
                }
                return allMessages;
            }
        };
        return getTransactionService().runExclusive(block);
    }
    
    /**
     * Server version records are fetched through the mediator service registered for that EClass.
     */
    private IMediatorService getSVRMediatorService() {
        return getComponentMetadataProviderManagerService().getMediatorService(RepositoryPackage.eINSTANCE.getServerVersionRecord());
    }

    private IBaseServerDescriptionService getBaseServerDescriptionService () {
        return getService(IBaseServerDescriptionService.class);
    }

    private IComponentMetadataProviderManagerService getComponentMetadataProviderManagerService () {
        return getService(IComponentMetadataProviderManagerService.class);
    }
    
    private IComponentService getComponentService() {
        return getService(IComponentService.class);
    }
    
    private IInternalMigrationInfoService getInternalMigrationInfoService() {
        return getService(IInternalMigrationInfoService.class);
    }
    
    private IMappingService getMappingService () {
        return getService(IMappingService.class);
    }
    
    private IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }

    @Override
    protected IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }
}
