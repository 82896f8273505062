/*
 * Gives a migration its database and repository access: it counts and streams candidate states
 * from vendor-specific SQL, finds deleted states, fetches items and configurations, imports and
 * maps item states, and adjusts change set creation times. Query templates come from a properties
 * resource, keyed by a subclass-supplied base key plus a suffix. Each query is rewritten against
 * component schemas and run inside a transaction, and every result row goes to a row processor;
 * subclasses turn rows of the read query into state info through processSelectedColumns. A checked
 * exception raised while a row is processed leaves the row loop inside WrappedException, and
 * queryAndQueueConcepts and queryDeletions throw the original again. State shared across instances
 * includes the timing counters, the cached query string length, the import mode read from a system
 * property and the set of items already imported with no predecessor.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.concurrent.JazzContext;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.monitoring.counter.ICounter;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.LongCounter;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.repotools.BaseDAO;
import com.ibm.rdm.repotools.internal.migration.m06.exceptions.Migration06Exception;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.model.IStateInfoHandler;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.rdm.service.core.provider.IComponentProviderFactory;
import com.ibm.rdm.service.migration.IMigrationConfiguration;
import com.ibm.rdm.service.provider.IComponentProvider;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.rdm.service.provider.IModelItemAdapter;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IConfigurationData;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dataaccess.FetchRows;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.IChangeSetService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.ecore.EPackage;

@SuppressWarnings({"restriction","deprecation"})
public abstract class Migration06DAO extends BaseDAO implements IMigrationDAO {

    // Number of tries setCreationTimeOfChangeSet makes, each in its own new transaction, before it
    // gives up with a RuntimeException.
    private static final int CHANGESET_UPDATE_MAX_ATTEMPTS = 5;
    protected static Log logger = LogFactory.getLog(Migration06DAO.class);
    // Cached result of getTotalStateCount, with -1 meaning not yet known; a count query that
    // returns no row leaves it at -1, so the next call runs the query again.
    private long totalStateCount = -1;

    private final IInternalPrimitiveTransactionService transactionService;
    private final IRepositoryItemService repositoryItemService;
    private final Migration06PerfMetrics migrationPerfMetrics;

    private final IConfigurationManagementImportService configurationService;
    private final IModelItemAdapter modelItemAdapter;
    // Picks the component provider whose validate check runs before every import in validate.
    final IComponentProviderFactory componentProviderFactory;
    // Filled by the same service lookup as configurationService; in this class only
    // collectStatistics goes through this field, while imports and mappings use
    // configurationService.
    private final IConfigurationManagementImportService configurationManagementImportService;
    private final IComponentMetadataProviderManagerService componentMetadataProviderManagerService;
    private final IComponentService componentService;

    // These timers are static, so every instance shares them; they are registered once at class
    // load under the Migration group, and each one wraps one kind of repository call in a
    // try-with-resources run.
    private static final TimeCounter importItemTimer =
            ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter("Migration"
                    , "importItem", null, "CMIS.importItem");
    private static final TimeCounter mapItemStateTimer =
            ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter("Migration"
                    , "mapItemState", null, "CMIS.mapItemState");
    private static final TimeCounter fetchItemTimer = 
            ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter("Migration"
                    , "fetchItem", null, "RIS.fetchItem");
    private static final TimeCounter fetchStatesTimer = 
            ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter("Migration"
                    , "fetchStates", null, "RIS.fetchStates");
    private static final TimeCounter fetchStateTimer = 
            ((ICounterService) Activator.getInstance().getService(ICounterService.class)).createTimeCounter("Migration"
                    , "fetchState", null, "RIS.fetchState");
    private static final TimeCounter updateStatsTimer =
            ((ICounterService) Activator.getInstance().getService(ICounterService.class))
                    .createTimeCounter("Migration", "runstats", null, "DMS.updateStats");
    // Counts how many faults randomlyThrowInjectedFailure has thrown, so injected failures can be
    // told apart from real ones in the metrics.
    private static final LongCounter injectedFailures =
            ((LongCounter) ((ICounterService) Activator.getInstance().getService(ICounterService.class))
                    .createCounter("Migration", LongCounter.class, "injectedFailures", "count", null,
                            ICounter.Unit.Number));

    // Loaded once when the class initializes; if the read fails, getQueryProperties throws a
    // RuntimeException and the class cannot be initialized.
    protected static final Properties queryProperties = getQueryProperties("queries.properties");
    // Prefix for the query keys: the count query is stored under this key plus .count and the read
    // query under this key plus .read.
    protected final String baseQueryKey;
    private final IMigrationConfiguration migrationConfiguration;
    // True only when the configuration supplies an injection rate; in that case failureProbability
    // holds that rate, and otherwise it stays 0.
    boolean injectFailures;
    private double failureProbability;
    private static final Random random = new Random();
    private boolean checkingPredecessor = false;

    // Static, so the length computed by the first getStringLengthForQuery call in any instance is
    // reused by all later calls in every instance.
    private static Integer stringLengthForReadQueries;

    // Holds the mapping service only when it had mappings at construction, otherwise null;
    // hasJpiMappings reports which case applies.
    private final IJPIMappingService jpiMapping;

    private static final String MIGRATION_IMPORT_MODE_PROPERTY = "migration.06.import.mode";
    
    private static final RepositoryImportMethod importMethod;
    
    static { 
        // Enum valueOf throws a RuntimeException both for an unset property (null) and for an
        // unknown name, and either case leaves the consolidated top-level transaction default in
        // place.
        final String propertyVal = System.getProperty(MIGRATION_IMPORT_MODE_PROPERTY);
        RepositoryImportMethod mode = RepositoryImportMethod.USE_CONSOLIDATED_TRANSACTION_AT_TOP_LEVEL;
        try {
            mode = RepositoryImportMethod.valueOf(propertyVal);
        } catch (RuntimeException ex) {
            // just use the default
        }
        importMethod = mode;
        logger.info("Repository import is set to use " + importMethod.name() + " method");
    }

    // Item ids already imported once with no predecessor; the set is concurrent and static, so
    // every instance and thread shares it, and checkPredecessor adds to it and warns on a repeat.
    static Set<UUID> itemsWithNullPredecessorAlready = Sets.newConcurrentHashSet();
    
    // Looks up each collaborating service once and reads the predecessor-check and
    // failure-injection settings; a null baseQueryKey or migrationMetrics fails at once with
    // NullPointerException.
    public Migration06DAO(String baseQueryKey, Migration06PerfMetrics migrationMetrics) throws TeamRepositoryException {
        
        Preconditions.checkNotNull(baseQueryKey);
        Preconditions.checkNotNull(migrationMetrics);
        
        this.transactionService =
                (IInternalPrimitiveTransactionService) ServiceManager.getService(Migration06DAO.class,
                        IInternalPrimitiveTransactionService.class);
        this.repositoryItemService =
                (IRepositoryItemService) ServiceManager.getService(Migration06DAO.class,
                        IRepositoryItemService.class);

        this.modelItemAdapter =
                (IModelItemAdapter) ServiceManager.getService(Migration06DAO.class, IModelItemAdapter.class);

        this.componentProviderFactory = (IComponentProviderFactory) ServiceManager.getService(Migration06DAO.class,
                IComponentProviderFactory.class);
        this.configurationService =
                (IConfigurationManagementImportService) ServiceManager.getService(Migration06DAO.class,
                        IConfigurationManagementImportService.class);
        this.configurationManagementImportService = (IConfigurationManagementImportService) ServiceManager.getService(
                Migration06DAO.class, IConfigurationManagementImportService.class);
        this.componentMetadataProviderManagerService = (IComponentMetadataProviderManagerService) ServiceManager
                .getService(Migration06DAO.class, IComponentMetadataProviderManagerService.class);
        this.componentService =
                (IComponentService) ServiceManager.getService(Migration06DAO.class, IComponentService.class);

        this.baseQueryKey = baseQueryKey;
        this.migrationPerfMetrics = migrationMetrics;

        migrationConfiguration =
                (IMigrationConfiguration) ServiceManager.getService(Migration06DAO.class,
                        IMigrationConfiguration.class);
        // Captured once here; checkPredecessor tests this copy, while importItem asks the
        // configuration again on each call.
        checkingPredecessor = migrationConfiguration.getCheckRepeatedNullPredecessor();

        // A null rate turns injection off; with a rate of 0.05, for example, about one import call
        // in twenty throws a retryable exception.
        Double rate = migrationConfiguration.getRandomlyInjectRetryableExceptions();
        injectFailures = rate != null;
        if (injectFailures) {
            failureProbability = rate;
        }

        IJPIMappingService jpiMappingService = Config.getInstance().getJPIMappingService();
        // Kept only when the service has mappings; urlToJpi and jpiToUrl fetch the service again
        // from Config rather than use this field.
        this.jpiMapping = jpiMappingService.hasMappings() ? jpiMappingService : null;
    }

    private String getCountQueryPropertyKey() {
        return baseQueryKey + ".count";
    }

    // Fills the count query template from the properties, passing the string length as its only
    // format argument.
    private String getCountQuery(String dbVendor, int stringLengthForQuery) {
        return getQueryFromProperties(queryProperties, getCountQueryPropertyKey(), dbVendor,
                new Object[] { stringLengthForQuery });
    }

    // Same as the count query but under the .read key; subclasses may override it to change the
    // read query.
    protected String getReadQuery(String dbVendor, int stringLengthForQuery) {
        String key = baseQueryKey + ".read";
        String readQueryFromProperties = getQueryFromProperties(queryProperties, key, dbVendor,
                new Object[] { stringLengthForQuery });
        return readQueryFromProperties;
    }

    // Runs the count query once and caches the value from column 1; later calls return the cached
    // value without touching the database.
    public long getTotalStateCount() throws TeamRepositoryException, Migration06Exception {
        if (this.totalStateCount != -1) {
            return totalStateCount;
        }

        // The count query template needs this length as its format argument.
        final int stringLengthForQuery = getStringLengthForQuery();
        final long queryStateTotalStart = System.currentTimeMillis();
        
        // One-element arrays let the anonymous runnable and row fetcher write values that the
        // method reads after the transaction ends.
        long[] totalStates = {-1};
        transactionService.runInTransaction(true, new IRepositoryRunnable<Long>() {

            @Override
            public Long run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                final Connection connection = mediator.getTxConnection();
                try {
                    final String dbVendor = getDbVendor(connection).toString();
                    final String propertyKey = getCountQueryPropertyKey();
                    String query = getCountQuery(dbVendor, stringLengthForQuery);
                    String rewrittenSqlQuery = rewriteSqlQuery(mediator, query);
                    final boolean[] isFirst = { true };
                    try (FetchRows fetcher = new FetchRows(connection, rewrittenSqlQuery, null) {
                            @Override
                            protected void processRow() throws InternalRepositoryException, SQLException {
                                // The time from method start to the first row is recorded once,
                                // under the count key, as the query's execution time.
                                if (isFirst[0]) {
                                    migrationPerfMetrics.addQueryExecutionTime(propertyKey, System.currentTimeMillis()
                                            - queryStateTotalStart);
                                    isFirst[0] =false;
                                }
                                // If the query returns several rows, each overwrites the last, so
                                // the value from the final row is kept.
                                totalStates[0] = getLong(1);
                            }
                        }) {
                        fetcher.execute();
                        // With no rows, processRow never ran, so the elapsed time is recorded here
                        // instead; each call that completes adds exactly one timing.
                        if(isFirst[0]){
                            migrationPerfMetrics.addQueryExecutionTime(propertyKey, System.currentTimeMillis() - queryStateTotalStart);
                        }
                    }
                } catch (SQLException e) {
                    throw TeamRepositoryExceptionHelper.wrapException("Cannot load total count of resource states to migrate", e);
                }
                return totalStates[0];
            }

        });
        // Stored even when it is still -1, which leaves the cache unset.
        totalStateCount = totalStates[0];
        return totalStateCount;
    }

    // Streams every row of the read query to processSelectedColumns with the given handler, asking
    // for dbFetchSize rows per round trip; a checked exception from a row reaches the caller as
    // itself, not wrapped.
    public void queryAndQueueConcepts(final IStateInfoHandler stateInfoHandler, int dbFetchSize) throws Exception {
        final int stringLengthForQuery = getStringLengthForQuery();
        try {
        executeSqlQueryAndProcessResults(dbFetchSize, new ISqlQueryProvider() {

            @Override
            public SqlQuery getSqlQuery(String dbVendor) {
                String query = getReadQuery(dbVendor, stringLengthForQuery);

                return new Migration06DAO.SqlQuery(dbVendor, baseQueryKey, query);
            }

        }, null, new IRowProcessor() {

            @Override
            public void process(SqlQuery query, ResultSet resultSet, IDbProvider dbProvider) throws InternalRepositoryException, SQLException {
                processSelectedColumns(query, resultSet, dbProvider, stateInfoHandler);
            }
            
        });
        } catch (WrappedException e) {
            e.rethrowWrapped();
        }
    }

    // Derives the length from the front side URL after JPI mapping, plus two; a 40-character
    // mapped URL, for example, yields 42. Because the result is cached in a static field, a later
    // change to the URL does not alter it.
    public int getStringLengthForQuery() throws Migration06Exception, TeamRepositoryException {
        if (stringLengthForReadQueries == null) {
            String frontsideURL = getRDMFrontSideURL();

            logger.debug("RDM front side URL: " + frontsideURL);
            // merge in JPI mappings
            String jpiSafeURL = urlToJpi(frontsideURL);

            logger.debug("JPI of RDM frontside URL: " + jpiSafeURL);

            // Two extra characters of headroom on top of the JPI URL length
            stringLengthForReadQueries = jpiSafeURL.length() + 2;

            logger.debug("String length for query: " + stringLengthForReadQueries);

            if (stringLengthForReadQueries.intValue() < 2) {
                throw new Migration06Exception(
                        RRSNLS.getNLS(Messages.class).migration06_producer_hostnamelookupfailed);
            }
        }

        return stringLengthForReadQueries;
    }

    // Chooses the deletion template with or without predecessor and formats it with the string
    // length; the property key also serves as the metrics key for the query.
    private ISqlQueryProvider getDeletionsQueryProvider(final Integer stringLengthForQuery,
            final Boolean withPredecessor) {
        return new Migration06DAO.ISqlQueryProvider() {

           @Override
           public SqlQuery getSqlQuery(String dbVendor) {
               String propertyKey;
               // The Boolean is unboxed here, so a null value would throw NullPointerException.
               if (withPredecessor) {
                   propertyKey = "migration.deletions.withPredecessor";
               } else {
                   propertyKey = "migration.deletions.withoutPredecessor";
               }
               //queries properties contain format placeholders
               String queryFormatStr = getQueryTemplateFromProperties(queryProperties, propertyKey, dbVendor);
               String query = String.format(queryFormatStr, stringLengthForQuery);
               return new Migration06DAO.SqlQuery(dbVendor, propertyKey, query);
           }
       };
    }

    // Runs the with-predecessor deletion query and then the without-predecessor one, each in its
    // own transaction, and turns every row of both into a DeletedState for processDeletions.
    public void queryDeletions(int dbFetchSize, final IProcessDeletions processDeletions) throws Exception {
        IRowProcessor deleteRowProcessor = new IRowProcessor() {

            @Override
            public void process(SqlQuery query, ResultSet rs, IDbProvider dbProvider) throws Exception {
                // Columns are read by position, so each deletion query must select, in order:
                // version URI, item id, state id, item type id, configuration id, change set id,
                // creator id and creation time.
                String versionUri = dbProvider.convertOutputStringData(rs.getString(1));
                String upgradedItemId = dbProvider.convertOutputStringData(rs.getString(2));
                String upgradedStateId = dbProvider.convertOutputStringData(rs.getString(3));
                // Column 4 holds a numeric item type id, which ItemTypesToDBIDs maps back to an
                // ItemType.
                ItemType type = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(4));
                String configurationId = dbProvider.convertOutputStringData(rs.getString(5));
                String changesetId = dbProvider.convertOutputStringData(rs.getString(6));
                String creator = dbProvider.convertOutputStringData(rs.getString(7));
                Timestamp creation = dbProvider.getTimestamp(rs, 8);
                // Only the change set id is checked for null; every other id is passed straight to
                // UUID.valueOf.
                UUID changesetUuid = changesetId == null ? null : UUID.valueOf(changesetId);
                processDeletions.process(new DeletedState.Builder().versionUri(versionUri)
                        .upgradedItemId(UUID.valueOf(upgradedItemId)).upgradedStateId(UUID.valueOf(upgradedStateId))
                        .itemType(type).configurationId(UUID.valueOf(configurationId)).changesetId(changesetUuid)
                        .creatorId(UUID.valueOf(creator)).creation(creation).build());
            }
        };
        // Computed once and used by both deletion queries.
        final int stringLengthForQuery = getStringLengthForQuery();

        try {
            logger.debug("Running deletion processing with predecessors");
            ISqlQueryProvider withPreds = getDeletionsQueryProvider(stringLengthForQuery, true);
            executeSqlQueryAndProcessResults(dbFetchSize, withPreds, null, deleteRowProcessor);
            logger.debug("Running deletion processing with predecessors...done");
            logger.debug("Running deletion processing without predecessors");
            ISqlQueryProvider withoutPreds = getDeletionsQueryProvider(stringLengthForQuery, false);
            executeSqlQueryAndProcessResults(dbFetchSize, withoutPreds, null, deleteRowProcessor);
            logger.debug("Running deletion processing without predecessors...done");
        } catch (WrappedException e) {
            e.rethrowWrapped();
        }
    }

    public void executeSqlQueryAndProcessResults(int dbFetchSize, ISqlQueryProvider sqlQueryProvider,
            IStatementParameters statementParams, IRowProcessor rowProcessor, boolean transactionType) throws TeamRepositoryException, Migration06Exception {
        executeSqlQueryAndProcessResultsInTransaction(dbFetchSize, sqlQueryProvider, statementParams, rowProcessor, transactionType);
    }
    
    // Used by the read paths in this class, and always passes true as the transaction flag, as
    // getTotalStateCount does.
    private void executeSqlQueryAndProcessResults(int dbFetchSize, ISqlQueryProvider sqlQueryProvider,
            IStatementParameters statementParams, IRowProcessor rowProcessor) throws TeamRepositoryException, Migration06Exception {
        executeSqlQueryAndProcessResultsInTransaction(dbFetchSize, sqlQueryProvider, statementParams, rowProcessor, true);
    }

    // Resolves the vendor from the transaction's connection and asks the provider for that
    // vendor's query, which it rewrites and prepares. It binds any parameters, then feeds each
    // result row to the row processor.
    private void executeSqlQueryAndProcessResultsInTransaction(final int dbFetchSize, final ISqlQueryProvider sqlQueryProvider,
            final IStatementParameters statementParams, final IRowProcessor rowProcessor, boolean transactionType) throws TeamRepositoryException, Migration06Exception {
        // Timing starts before the transaction, so the recorded execution time also includes
        // transaction setup, query rewriting and statement preparation.
        final long queueStart = System.currentTimeMillis();
        transactionService.runInTransaction(transactionType, new IRepositoryRunnable<Void>() {
            @Override
            public Void run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                final Connection connection = mediator.getTxConnection();
                IDbProvider dbProvider = mediator.getProvider();
                try {
                    final String dbVendor = getDbVendor(connection).toString();
                    final SqlQuery sqlQuery = sqlQueryProvider.getSqlQuery(dbVendor);
                    logger.debug("Rewriting SQL query for " + dbVendor + ":\n" + sqlQuery.query);
                    String query = rewriteSqlQuery(mediator, sqlQuery.query);
                    logger.debug("Executing SQL query:\n" + query);
                    try (PreparedStatement statement = makeStatement(connection, dbFetchSize, query)) {
                        // Parameters are optional here; executeStatement requires them.
                        if (statementParams != null) {
                            statementParams.substitute(dbProvider, statement);
                        }

                        // Closing the statement at the end of the enclosing try also closes this
                        // result set, as JDBC specifies.
                        ResultSet results = statement.executeQuery();
                        final boolean[] isFirst = { true };
                        try (FetchRows fetcher = new FetchRows(results) {
                            @Override
                            protected void processRow() throws InternalRepositoryException, SQLException {
                                if (isFirst[0]) {
                                    migrationPerfMetrics.addQueryExecutionTime(sqlQuery.propertyKey,
                                            System.currentTimeMillis() - queueStart);
                                    isFirst[0] = false;
                                }

                                // Any exception from the row processor, checked or not, is wrapped
                                // in WrappedException, because processRow may only throw
                                // InternalRepositoryException and SQLException.
                                try {
                                    rowProcessor.process(sqlQuery, resultSet(), dbProvider);
                                } catch (Exception e) {
                                    throw new WrappedException(e);
                                }
                            }
                        }) {
                            fetcher.execute();
                            if (isFirst[0]) {
                                migrationPerfMetrics.addQueryExecutionTime(sqlQuery.propertyKey,
                                        System.currentTimeMillis() - queueStart);
                            }
                        }
                    }
                } catch (SQLException e) {
                    // SQL failures from vendor detection, preparation, binding or fetching all
                    // become TeamRepositoryExceptions carrying this message.
                    throw TeamRepositoryExceptionHelper.wrapException("Failed querying migration states: ", e);
                }
                return null; // Void
            }
        });
    }

    // Builds the statement used for streaming: the SQLSERVER vendor gets a specific cursor type
    // and read-only concurrency, and every vendor gets no row limit and the requested fetch size.
    private PreparedStatement makeStatement(Connection connection, 
            int dbFetchSize, String query) throws SQLException, TeamRepositoryException {
        PreparedStatement statement;
        BaseDAO.DBVendors dbVendor = getDbVendor(connection);
        switch(dbVendor) {
        case SQLSERVER:
            // 2004 is the SQL Server driver's server-side forward-only cursor type
            statement = connection.prepareStatement(query, 2004, ResultSet.CONCUR_READ_ONLY);
            break;
        default:
            statement = connection.prepareStatement(query);
            break;
        }
        // Under JDBC, a max rows value of 0 means no limit, so the full result is read.
        statement.setMaxRows(0);
        // The fetch size is only a hint to the driver about how many rows to pull per round trip.
        statement.setFetchSize(dbFetchSize);
        return statement;
    }

    // Looks up five component schemas by namespace and passes them to a rewriter created anew on
    // each call, which rewrites the query text against those schemas.
    private String rewriteSqlQuery(IRdbRepositoryDataMediator mediator,
            String sql) throws InternalRepositoryException {

        IComponentMetadataProviderManagerService cmpms =
                mediator.getDependencies().getComponentMetadataProviderManagerService();

        Schema repositorySchema = cmpms.getSchema("com.ibm.team.repository");
        Schema vvcModelSchema = cmpms.getSchema("com.ibm.team.vvc");
        Schema resourceSchema = cmpms.getSchema("com.ibm.team.jfs.resource");
        Schema migrationSchema = cmpms.getSchema("com.ibm.rdm.dngmigration");
        Schema locksSchema = cmpms.getSchema("com.ibm.rdm.dnglocks");
        final Schema[] schemas =
                new Schema[] { repositorySchema, vvcModelSchema, resourceSchema, migrationSchema, locksSchema };

        RepositoryQueryRewriter queryRewriter = ExtendedRepositoryQueryRewriter.create(schemas);

        return queryRewriter.rewriteQuery(sql);
    }

    // Runs one update statement through runInTransaction with the flag false and returns the
    // update count; statementParams is used without a null check, so callers must pass one.
    public int executeStatement(final ISqlQueryProvider sqlQuery, final IStatementParameters statementParams)
            throws TeamRepositoryException {
        return transactionService.runInTransaction(false, new IRepositoryRunnable<Integer>() {
            @Override
            public Integer run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
                final Connection connection = mediator.getTxConnection();
                IDbProvider dbProvider = mediator.getProvider();
                String dbVendor;
                dbVendor = getDbVendor(connection).toString();
                String sql = sqlQuery.getSqlQuery(dbVendor).query;
                String rewritten = rewriteSqlQuery(mediator, sql);
                logger.trace("Executing SQL statement:\n" + rewritten);
                try (PreparedStatement st = connection.prepareStatement(rewritten)) {
                    statementParams.substitute(dbProvider, st);
                    int result = st.executeUpdate();
                    logger.trace("Statement executed with result: " + result);
                    return result;
                } catch (SQLException e) {
                    logger.error("Failed to execute the statement: ", e);
                    throw TeamRepositoryExceptionHelper.wrapException("Failed querying migration states: ", e);
                }
            }
        });
    }

    // Subclasses read one row of the read query and hand what they extract to stateInfoHandler;
    // the vendor and property key in query tell them which query variant produced the row.
    protected abstract void processSelectedColumns(SqlQuery query, ResultSet resultSet, IDbProvider dbProvider,
            IStateInfoHandler stateInfoHandler) throws SQLException;

    // Carries a checked exception out of a FetchRows callback as an unchecked one; rethrowWrapped
    // throws the original exception again.
    private static class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 4106400456417328827L;
        private final Exception wrappedException;

        public WrappedException(Exception e) {
            this.wrappedException = e;
        }

        public void rethrowWrapped() throws Exception {
            throw wrappedException;
        }

    };

    // Fetches a batch of audited states in a single repository call, timed by the shared
    // fetchStates counter.
    public IAuditable[] fetchStates(IAuditableHandle[] itemStateHandles, String[] properties)
            throws TeamRepositoryException {

        try (TimeCounter.Run r = Migration06DAO.fetchStatesTimer.start();) {
            return repositoryItemService.fetchStates(itemStateHandles, properties);
        }
    }

    public String getRDMFrontSideURL() {
        return Config.getInstance().getRDMFrontSideURL();
    }

    // Returns null instead of throwing when no configuration has the given id; a null id fails at
    // once with NullPointerException.
    public IConfiguration getConfiguration(String configurationId) throws TeamRepositoryException {
        com.google.common.base.Preconditions.checkNotNull(configurationId, "configurationId must be set");
        try (TimeCounter.Run r = Migration06DAO.fetchItemTimer.start();) {
            IConfigurationHandle configurationHandle =
                    (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(UUID.valueOf(configurationId),
                            null);
            return (IConfiguration) repositoryItemService.fetchItem(configurationHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            logger.warn("Configuration " + configurationId + " cannot be found in the repo.");
            return null;
        }
    }

    // Fetches through runInNewTransaction, so the read runs in a transaction of its own; a missing
    // change set gives null, which callers that go on to read its parent stream must not receive.
    @Override
    public ChangeSet getChangeSet(final String changeSetId) throws TeamRepositoryException {
        com.google.common.base.Preconditions.checkNotNull(changeSetId, "changeSetId must be set");
        try (TimeCounter.Run r = Migration06DAO.fetchItemTimer.start();) {
            return transactionService.runInNewTransaction(true, new ITransactionRunnable<ChangeSet>() {
                @Override
                public ChangeSet run() throws TeamRepositoryException {
                    try {
                        IChangeSetHandle changeSetHandle =
                                (IChangeSetHandle) ChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(changeSetId), null);
                        return (ChangeSet) repositoryItemService.fetchItem(changeSetHandle, IRepositoryItemService.COMPLETE);
                    } catch (ItemNotFoundException e) {
                        logger.warn("Change set " + changeSetId + " cannot be found in the repo.");
                        return null;
                    }
                }
            });
        }
    }

    // Unlike jpiToUrl, a mapping failure here propagates to the caller.
    public String urlToJpi(String frontsideURL) throws TeamRepositoryException {
        // merge in JPI mappings
        IJPIMappingService jpiMappingService = Config.getInstance().getJPIMappingService();
        return jpiMappingService.urlToJpi(frontsideURL);
    }

    // Returns the mapped URL only when it is non-null, differs from the input and starts with
    // http. Any other result gives back the input unchanged, as does a mapping error, which is
    // logged.
    public String jpiToUrl(String original) {
        IJPIMappingService jpiMappingService = Config.getInstance().getJPIMappingService();
        try {
            String converted = jpiMappingService.jpiToUrl(original);
            if (converted != null && !converted.equals(original) && converted.startsWith("http")) {
                logger.trace(String.format("Converted '%s' to '%s'", original, converted));
                return converted;
            } else {
                return original;
            }
        } catch (TeamRepositoryException e) {
            logger.error(String.format("Unable to convert '%s'", original), e);
            return original;
        }
    }

    // Builds a resource-type handle from the item id and the state id, both parsed with
    // UUID.valueOf.
    public IItemHandle createJfsItemHandle(String itemID, String optionalStateID) {
        return IResource.ITEM_TYPE.createItemHandle(UUID.valueOf(itemID), UUID.valueOf(optionalStateID));
    }

    public ISimpleItemHandle saveItem(ISimpleItem item) throws TeamRepositoryException {
        return (ISimpleItemHandle) repositoryItemService.saveItemInTxn(item);
    }

    // Looks up the configuration first, then fetches the item while that configuration is active,
    // so the version returned is the one in that configuration; if no configuration is found, null
    // is passed as the active configuration.
    public IModelItem fetchItem(final IModelItemHandle itemHandle, String configurationId) throws TeamRepositoryException {
        IConfiguration config = getConfiguration(configurationId);
        return (IModelItem) JazzContext.runWithActiveConfiguration(new Callable<IModelItem>() {

            @Override
            public IModelItem call() throws Exception {
                try (TimeCounter.Run r = Migration06DAO.fetchItemTimer.start();) {
                    return (IModelItem) repositoryItemService.fetchItem(modelItemAdapter.getItemHandle(itemHandle),
                            IRepositoryItemService.COMPLETE);
                }
            }
        }, config);
    }

    // Fetches the exact state named by the handle, once converted to an auditable handle, without
    // making any configuration active.
    public IModelItem fetchState(IModelItemHandle itemHandle) throws TeamRepositoryException {
        IAuditableHandle auditableHandle = modelItemAdapter.getAuditableHandle(itemHandle);
        try (TimeCounter.Run r = Migration06DAO.fetchStateTimer.start();) {
            return (IModelItem) repositoryItemService.fetchState(auditableHandle, IRepositoryItemService.COMPLETE);
        }
    }

    public IConfiguration fetchConfiguration(UUID configId) throws TeamRepositoryException {
        return getConfiguration(configId.getUuidValue());
    }

    // Turns the null from getConfiguration into a TeamRepositoryException, so callers get either a
    // timestamp or an exception.
    public Timestamp fetchCreationTimeOfConfiguration(UUID configId) throws TeamRepositoryException {
        IConfiguration config = getConfiguration(configId.getUuidValue());
        if (config == null) {
            throw new TeamRepositoryException("Configuration not found " + configId);
        } else {
            return config.getCreationTime();
        }
    }

    // Reads a properties resource found relative to this class's package; an IOException is logged
    // and rethrown as a RuntimeException.
    protected final static Properties getQueryProperties(String propertyFileName) {
        Properties queryProperties = new Properties();
        try (InputStream input = Migration06DAO.class.getResourceAsStream(propertyFileName);) {
            queryProperties.load(input);
        } catch (IOException e) {
            logger.error("Unable to read properties file" + propertyFileName);
            throw new RuntimeException("Unable to read properties file" + propertyFileName, e);
        }
        return queryProperties;
    }

    // The import timer covers fault injection, validation and the import itself. The working copy
    // flag is cleared only after the import returns, so any failure leaves it set.
    @Override
    public void importItem(IModelItem item, boolean isCurrent) throws TeamRepositoryException {
        // Reads the setting anew on each call, and checkPredecessor also requires the flag
        // captured in the constructor.
        if (migrationConfiguration.getCheckRepeatedNullPredecessor()) {
            checkPredecessor(item);
        }
        try (TimeCounter.Run r = Migration06DAO.importItemTimer.start();) {
            randomlyThrowInjectedFailure("importItem");
            validate(item);
            configurationService.importItem((IItem) item, isCurrent);
        }
        if (item instanceof Auditable) {
            ((Auditable) item).setWorkingCopy(false);
        }
    }

    // Looks up the component provider for the item and runs its check; an IllegalStateException is
    // logged and rethrown, which stops the import.
    private void validate(IModelItem item) {
        IComponentProvider validator = componentProviderFactory.getComponentProvider(item);
        try {
            validator.validate(item);
        } catch (IllegalStateException ise) {
            logger.error("Item failed validity check and has not been imported " + item.toString());
            throw ise;
        }
    }

    // Checks and validates every item before importing any, so one invalid item stops the whole
    // batch before anything is written; current and other items then go to the service in a single
    // call.
    @Override
    public void importItems(Collection<IModelItem> currentItems, Collection<IModelItem> items)
            throws TeamRepositoryException {

        Collection<IItem> toBeImportedCurrentItems = Lists.newArrayList();
        for (IModelItem currentItem : currentItems) {
            checkPredecessor(currentItem);
            validate(currentItem);
            toBeImportedCurrentItems.add((IItem) currentItem);
        }
        Collection<IItem> toBeImportedNoneCurrentItems = Lists.newArrayList();
        for (IModelItem item : items) {
            checkPredecessor(item);
            validate(item);
            toBeImportedNoneCurrentItems.add((IItem) item);
        }

        // A single injected fault here fails the whole batch, not just one item.
        try (TimeCounter.Run r = Migration06DAO.importItemTimer.start();) {
            randomlyThrowInjectedFailure("importItems");
            configurationService.importItems(toBeImportedCurrentItems, toBeImportedNoneCurrentItems);
        }
        // Working copy flags in both collections are cleared only after the batch import has
        // succeeded.
        for (IModelItem item : currentItems) {
            if (item instanceof Auditable) {
                ((Auditable) item).setWorkingCopy(false);
            }
        }
        for (IModelItem item : items) {
            if (item instanceof Auditable) {
                ((Auditable) item).setWorkingCopy(false);
            }
        }
    }

    // Hands the block to the import service, which runs it as a consolidated import transaction.
    @Override
    public <T> T runAsConsolidatedImportTransaction(boolean readOnly, ITransactionRunnable<T> block)
            throws TeamRepositoryException {
        return configurationService.runAsConsolidatedImportTransaction(readOnly, block);
    }

    // Returns the mode fixed once in the static initializer, which is the same for every instance.
    @Override
    public IMigrationDAO.RepositoryImportMethod getImportMethod() {
        return importMethod;
    }

    // Only records or warns and never blocks an import: the first import of an item with no
    // predecessor adds its id to the shared set, and any later such import of that item logs a
    // warning.
    private void checkPredecessor(IModelItem item) {
        if (checkingPredecessor && item instanceof Auditable) {
            Auditable auditable = (Auditable) item;
            if (auditable.getPredecessor() == null) {
                if (itemsWithNullPredecessorAlready.contains(item.getItemId())) {
                    logger.warn("Importing item with null predecessor, but we've already done that at least once for this item. " //$NON-NLS-1$
                            + item.getItemId());
                } else {
                    itemsWithNullPredecessorAlready.add(item.getItemId());
                }
            }
        }
    }

    // Performs the same mapping as mapState, but inside runInNewTransaction with the flag false,
    // and logs success or failure at debug level before any exception is rethrown.
    private void mapStateUsingNewTransaction(final IModelItemHandle itemToMap, final String configurationId,
            final String changeSetId, final IConfigurationManagementImportService.MapType mapType,
            final String modifierId, final Timestamp modifiedOn)
            throws TeamRepositoryException {

        // Each id string becomes a UUID; the change set id becomes the configuration data passed
        // to the mapping.
        final UUID configUuid = UUID.valueOf(configurationId);
        final IConfigurationHandle config =
                (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configUuid, null);
        final UUID changeSetUuid = UUID.valueOf(changeSetId);
        final IConfigurationData cfgData = IConfigurationData.FACTORY.make(changeSetUuid);
        final UUID modifierUuid = UUID.valueOf(modifierId);
        final IContributorHandle modifiedBy =
                (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(modifierUuid, null);
        try {
            logger.debug("mapState: " + configurationId + ", " + itemToMap.getStateId() + ", " + modifiedOn);

            transactionService.runInNewTransaction(false, new ITransactionRunnable<Void>() {
                @Override
                public Void run() throws TeamRepositoryException {
                    try (TimeCounter.Run r = Migration06DAO.mapItemStateTimer.start();) {
                        configurationService.mapItemState((IConfigurationAwareItemHandle) itemToMap, config, cfgData,
                                mapType, modifiedBy, modifiedOn);
                        return null; // void
                    }
                }
            });

            logger.debug("succeeded mapState: " + configurationId + ", " + itemToMap.getStateId() + ", " + modifiedOn);
        } catch (Exception e) {
            logger.debug("failed mapState: " + configurationId + ", " + itemToMap.getStateId() + ", " + modifiedOn);
            throw e;
        }

    }

    // Builds the handles from the id strings and maps the item state within whatever transaction
    // the caller is in, timed by the mapItemState counter.
    @Override
    public void mapState(final IModelItemHandle itemToMap, final String configurationId, final String changeSetId,
            final IConfigurationManagementImportService.MapType mapType, final String modifierId,
            final Timestamp modifiedOn)
            throws TeamRepositoryException {

        final UUID configUuid = UUID.valueOf(configurationId);
        final IConfigurationHandle config =
                (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configUuid, null);
        final UUID changeSetUuid = UUID.valueOf(changeSetId);
        final IConfigurationData cfgData = IConfigurationData.FACTORY.make(changeSetUuid);
        final UUID modifierUuid = UUID.valueOf(modifierId);
        final IContributorHandle modifiedBy =
                (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(modifierUuid, null);

        try (TimeCounter.Run r = Migration06DAO.mapItemStateTimer.start();) {
            configurationService.mapItemState((IConfigurationAwareItemHandle) itemToMap, config, cfgData, mapType,
                    modifiedBy, modifiedOn);
        }

    }

    @Override
    public void finalizeMappedStates() throws TeamRepositoryException {
        configurationService.finalizeMappedStates();
    }

    // Collects statistics, in dependency order, for every component package whose namespace URI
    // starts with the tested prefix, then for the repository package. A failure is logged and ends
    // the run, so the remaining schemas are skipped.
    public void updateDatabaseStatistics() {
        try (TimeCounter.Run r = updateStatsTimer.start();) {
            EPackage[] sorted = getAllPackagesSorted(false);
            for (EPackage ePackage : sorted) {
                String nsURI = ePackage.getNsURI();
                if (nsURI.startsWith("com.ibm.rdm")) {
                    collectStatistics(nsURI);
                }
            }
            // the repository package is collected separately
            collectStatistics(RepositoryPackage.eINSTANCE.getNsURI());
        } catch (TeamRepositoryException e) {
            logger.error("Unable to update database statistics", e);
        }
    }

    // Looks up the schema registered for the namespace and asks the import service to collect its
    // statistics.
    private void collectStatistics(String nsURI) throws TeamRepositoryException {
        ISchema schema = componentMetadataProviderManagerService.getSchema(nsURI);
        configurationManagementImportService.collectStatistics(schema);
        logger.info(String.format("Collected statistics for the '%s' schema", nsURI));
    }

    // Returns the component packages as an array sorted by EMFPackageUtil on their dependencies,
    // passing rootFirst through.
    private EPackage[] getAllPackagesSorted(boolean rootFirst) {
        Collection<EPackage> verticalPackages = componentService.getComponentPackages();
        return EMFPackageUtil.INSTANCE.asDependencySortedArray(
                verticalPackages.toArray(new EPackage[verticalPackages.size()]), rootFirst);
    }



    // Compares the mapping time with the creation time of the change set's parent stream. With a
    // mapping time of 1000 ms and a parent created at 2000 ms, it returns 2000 and changes
    // nothing; with a mapping time of 3000 ms, it sets the change set's creation time to 2000 and
    // returns absent.
    @Override
    public Optional<Timestamp> setCreationTimeToParentStreamIfEarlyEnough(final String changeSetId,
            final Timestamp mappingTime) throws TeamRepositoryException {
        final ChangeSet cs = getChangeSet(changeSetId);
        final IConfiguration parent =
                getConfiguration(cs.getParentStream().getItemId().getUuidValue());
        Timestamp parentCreationTime = parent.getCreationTime();
        if (mappingTime.before(parentCreationTime)) {
            logger.debug("Mapping time " + mappingTime
                    + " is before the parent stream creation time of " + parentCreationTime + " skipping update.");
            return Optional.of(parentCreationTime);
        }

        logger.debug("Trying to change ts of " + cs + " from " + cs.getCreationTime() + " to " + new Timestamp(
                parentCreationTime.getTime()));
        // A new Timestamp built from the parent's milliseconds is stored, not the parent's own
        // Timestamp object.
        setCreationTimeOfChangeSet(changeSetId, new Timestamp(parentCreationTime.getTime()));
        logger.debug("Parent configuration of " + changeSetId + " is " + parent.getItemId() + " with creation time "
                + parentCreationTime + ". Changeset creation time has been changed.");
        return Optional.absent();
    }

    // Reads the change set and returns its parent stream's creation time without changing
    // anything.
    @Override
    public Timestamp getParentStreamCreationTime(final String changeSetId) throws TeamRepositoryException {
            final ChangeSet cs = getChangeSet(changeSetId);
            final IConfiguration parent =
                    getConfiguration(cs.getParentStream().getItemId().getUuidValue());
        return parent.getCreationTime();
    }

    // Each attempt runs in a new transaction, fetches the change set afresh, sets the time on a
    // working copy and saves it, and any exception counts as a failed attempt. Attempts 0 to 4 run
    // with no pause between them, and after the last one a RuntimeException is thrown.
    @Override
    public void setCreationTimeOfChangeSet(final String changeSetId,
            final Timestamp creationTime) throws TeamRepositoryException {

        int attempt = 0;
        while (attempt < CHANGESET_UPDATE_MAX_ATTEMPTS) {
            try {
                transactionService.runInNewTransaction(false, new com.ibm.team.repository.service.ITransactionRunnable<Void>() {
                    @Override
                    public Void run() throws TeamRepositoryException {
                        IChangeSetService changeSetService =
                                (IChangeSetService) ServiceManager.getService(this, IChangeSetService.class);

                        // Fetched inside each attempt, so every retry works from the currently
                        // stored change set rather than a stale copy.
                        ChangeSet cs = getChangeSet(changeSetId);
                        ChangeSet changeSetWorkingCopy = (ChangeSet) cs.getWorkingCopy();

                        changeSetWorkingCopy.setCreationTime(creationTime);
                        changeSetService.updateChangeSetState(changeSetWorkingCopy);
                        return null;
                    }
                });
                return;
            } catch (Exception e) {
                logger.error("Unable to save changeset on retry attempt " + attempt, e);
                attempt++;
            }
        }
        throw new RuntimeException("Not able to change creation time of changeset " + changeSetId);
    }


    // Binds parameter values to a prepared statement after its query has been rewritten and
    // prepared.
    public interface IStatementParameters {
        public void substitute(IDbProvider provider, PreparedStatement st) throws SQLException;
    }

    // Supplies the query text for a given vendor name, so one provider can hold a variant for each
    // vendor.
    public interface ISqlQueryProvider {
        public SqlQuery getSqlQuery(String dbVendor);
    }

    // Result of a query provider; propertyKey names the query in the performance metrics, and
    // query holds the text before rewriting.
    public static class SqlQuery {
        public final String propertyKey;

        public final String query;

        public final String dbVendor;

        public SqlQuery(String dbVendor, String propertyKey, String query) {
            super();
            this.propertyKey = propertyKey;
            this.query = query;
            this.dbVendor = dbVendor;
        }
    }

    // Called once for each result row; any exception it throws is wrapped in WrappedException
    // inside the row loop.
    public interface IRowProcessor {
        public void process(SqlQuery query, ResultSet resultSet, IDbProvider dbProvider) throws Exception;
    }

    // Draws a number in [0,1) and throws, counting the fault, when it is below failureProbability;
    // with a rate of 0.1, a draw of 0.07 throws and a draw of 0.3 does not. When injection is off,
    // it does nothing.
    private void randomlyThrowInjectedFailure(String msg) throws RetryableDatabaseException {
        if (injectFailures) {
            if (Double.compare(random.nextDouble(), failureProbability) < 0) {
                injectedFailures.increment();
                throw new RetryableDatabaseException("Injected retryable fault on '" + msg
                        + "' - for testing purposes only.");
            }
        }
    }

    // True when the mapping service held mappings at construction time.
    protected boolean hasJpiMappings() { 
        if (this.jpiMapping != null) {
            return true;
        } else {
            return false;
        }
    }


}
