package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.AuditableHandle;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.UniqueTimestampProvider;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.rdbmap.ItemTableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;
import com.ibm.team.repository.service.internal.vvc.UnsetConfigurationException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.VvcmodelPackage;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.emf.ecore.EClass;

/**
 * Mediator for configuration-aware item types, keyed to one EClass and one ItemTableMap whose
 * version table drives every state lookup.
 */
public class ConfigurationAwareMediatorService extends AbstractSerializedDocumentMediatorService {

    private static final boolean USE_GZIP = true;
    private final MediatorDependencies dependencies;
    private final ItemTableMap map;
    /**
     * Fixed SQL for the version table, built once by the constructor so that each call only binds
     * parameters.
     */
    private final String sqlSelectCurrentStateId;
    private final String sqlSelectCurrentStateIds;
    private final String sqlSelectBaselineStateId;
    private final String sqlUpdateCurrentFlag;
    private final String sqlSelectCurrentStateIdNoConfig;
    private final String sqlSelectConfigIds;
    /**
     * The braced names are logical placeholders that getQueryRewriter() maps to real table and
     * column names in fetchModifiedStatesBefore; its two parameters are the item uuid and an upper
     * bound on the modified time, which is exclusive.
     */
    static final String SELECT_AUDITABLE_STATES_MODIFIED_BEFORE =
            "Select {KEY_UUID} From {REPOSITORY.ITEM_STATES} Where {ITEM_UUID} = ? And {MODIFIED} < ?"; //$NON-NLS-1$


    /**
     * Only the baseline query needs the database provider, because the syntax for its one-row
     * limit depends on the database.
     */
    public ConfigurationAwareMediatorService(MediatorDependencies dependencies, ItemTableMap map, EClass clazz) {
        super(dependencies, clazz);
        this.map = map;
        this.dependencies = dependencies;
        Table versionTable = map.getVersionTable();
        this.sqlSelectCurrentStateId = constructSqlSelectCurrentStateId(versionTable);
        this.sqlSelectCurrentStateIds = constructSqlSelectCurrentStateIds(versionTable);
        this.sqlUpdateCurrentFlag = constructSqlUpdateCurrentFlagPattern(versionTable);
        this.sqlSelectBaselineStateId = constructSqlSelectBaselineStateId(versionTable, dependencies.getDbProvider());
        this.sqlSelectCurrentStateIdNoConfig = constructSqlSelectCurrentStateIdWithoutConfiguration(versionTable);
        this.sqlSelectConfigIds = constructSqlSelectConfigIds(versionTable);
    }

    /**
     * Binds the item id first and the configuration id second; a stream should hold at most one
     * matching row, and queryForCurrentStateIdInStream checks this.
     */
    private String constructSqlSelectCurrentStateId(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ") //$NON-NLS-1$
            .append(versionTable.getColumnName("STATE_ID")) //$NON-NLS-1$
            .append(" from ") //$NON-NLS-1$
            .append(versionTable.getQualifiedName())
            .append(" where ") //$NON-NLS-1$
            .append(versionTable.getColumnName("ITEM_ID")) //$NON-NLS-1$
            .append("=?") //$NON-NLS-1$
            .append(" and ") //$NON-NLS-1$
            .append(versionTable.getColumnName("CONFIG_ID")) //$NON-NLS-1$
            .append("=?") //$NON-NLS-1$
            .append(" and ") //$NON-NLS-1$
            .append(versionTable.getColumnName("IS_CURRENT")) //$NON-NLS-1$
            .append("=1"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * The string ends at an open " in " because the item-id list is passed separately to
     * QueryByBlocksFactory.exec; the single fixed parameter is the configuration id.
     */
    private String constructSqlSelectCurrentStateIds(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ")
            .append(versionTable.getColumnName("STATE_ID"))
            .append(" from ")
            .append(versionTable.getQualifiedName())
            .append(" where ")
            .append(versionTable.getColumnName("CONFIG_ID"))
            .append("=?")
            .append(" and ")
            .append(versionTable.getColumnName("IS_CURRENT"))
            .append("=1")
            .append(" and ")
            .append(versionTable.getColumnName("ITEM_ID"))
            .append(" in ");
        return sb.toString();
    }

    /**
     * Run through UpdateCurrentFlagRow; it clears the current flag of one item in one
     * configuration and leaves the other configurations' rows as they are.
     */
    private String constructSqlUpdateCurrentFlagPattern(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb
            .append("update ").append(versionTable.getQualifiedName())
            .append(" set ").append(versionTable.getColumnName("IS_CURRENT")).append("=0")
            .append(" where ").append(versionTable.getColumnName("ITEM_ID")).append("=?")
            .append(" and ").append(versionTable.getColumnName("CONFIG_ID")).append("=?")
            .append(" and ").append(versionTable.getColumnName("IS_CURRENT")).append("=1");
        return sb.toString();
    }

    /**
     * Both the provider's top-N prefix and its fetch-first suffix are appended, so the provider's
     * output places the one-row limit. Example: rows created at t1, t3 and t5 with the timestamp
     * parameter set to t4 match t1 and t3, and descending order returns the t3 state.
     */
    private String constructSqlSelectBaselineStateId(Table versionTable, IDbProvider provider) {
        String TOP_1 = provider.topNClause(1);
        String FETCH_FIRST_1 = provider.fetchFirstNRowsClause(1);
        StringBuilder sb = new StringBuilder();
        sb
            .append("select ")
            .append(TOP_1)
            .append(versionTable.getColumnName("STATE_ID"))
            .append(" from ")
            .append(versionTable.getQualifiedName())
            .append(" where ")
            .append(versionTable.getColumnName("ITEM_ID"))
            .append("=?")
            .append(" and ")
            .append(versionTable.getColumnName("CONFIG_ID"))
            .append("=?")
            .append(" and ")
            .append(versionTable.getColumnName("CREATED"))
            .append("<=? ")
            .append("order by ")
            .append(versionTable.getColumnName("CREATED"))
            .append(" desc ")
            .append(FETCH_FIRST_1);
        return sb.toString();
    }

    /**
     * No configuration filter, so the current row may come from any configuration; used only while
     * add-tables runs and no configuration is set.
     */
    private String constructSqlSelectCurrentStateIdWithoutConfiguration(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb
            .append("select ")
            .append(versionTable.getColumnName("STATE_ID"))
            .append(" from ")
            .append(versionTable.getQualifiedName())
            .append(" where ")
            .append(versionTable.getColumnName("ITEM_ID"))
            .append("=?")
            .append(" and ")
            .append(versionTable.getColumnName("IS_CURRENT"))
            .append("=1");
        return sb.toString();
    }

    /**
     * Scans the whole version table, not just one item's rows, so deleteHistory visits every
     * configuration that appears there.
     */
    private String constructSqlSelectConfigIds(Table versionTable) {
        StringBuilder sb = new StringBuilder();
        sb
            .append("select distinct ")
            .append(versionTable.getColumnName("CONFIG_ID"))
            .append(" from ")
            .append(versionTable.getQualifiedName());
        return sb.toString();
    }

    /**
     * The state id comes from one of three queries, chosen by the thread's configuration, and
     * fetchByKeyId then loads the stored body for that key.
     */
    @Override
    public Item fetchCurrent(Connection conn, UUID itemId, String[] properties, boolean rewrite) throws InternalRepositoryException {
        String stateId;
        IConfiguration config = getCurrentConfiguration();
        // With no configuration set, the fetch may proceed only during add-tables; at any other
        // time it raises UnsetConfigurationException before touching the database.
        if (config == null) {
            if (!isAddTablesInProgress()) {
                throw new UnsetConfigurationException(
                        "Attempt to fetch config aware type with no configuration set");
            }
            stateId = queryForCurrentStateIdWithNoConfig(itemId, conn);
        } else if (config.isBaseline()) {
            stateId = queryForCurrentStateIdInBaseline(itemId, config, conn);
        } else {
            stateId = queryForCurrentStateIdInStream(itemId, config, conn);
        }
        // A null state id means the item has no state visible in this configuration, so the caller
        // gets null rather than an exception.
        if (stateId == null) return null;
        Item result = fetchByKeyId(conn, stateId, properties);
        if (rewrite) {
            BaseMediatorService.rewriteItem(result, dependencies.getJPIMappingService());
        }
        return result;
    }

    /**
     * Returns the newest state first, then follows predecessor links back through the history; the
     * chain starts from the current state of the thread's configuration.
     */
    @Override
    public ItemHandle[] fetchAllStates(Connection conn, UUID itemId) throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        final List<ItemHandle> handles = new LinkedList<ItemHandle>();
        Auditable current = (Auditable)fetchCurrent(conn, itemId, null);
        if (current==null) return new ItemHandle[0];
        handles.add(current);
        IAuditableHandle predHandle = current.getPredecessorState();
        while (predHandle != null) {
            current = (Auditable)fetchState(conn, predHandle, (String[])null);
            // A predecessor that cannot be loaded ends the walk early, so the array keeps only the
            // states found up to that point.
            if (current == null) break;
            handles.add(current);
            predHandle = current.getPredecessorState();
        }
        ItemHandle[] results = new ItemHandle[handles.size()];
        return handles.toArray(results);
    }

    /**
     * The configurations are read in list order and the last one is treated as the root, so the
     * combined list runs from the first configuration's states down to the root's.
     */
    @Override
    public ItemHandle[] fetchAllStatesWithConfigurations(Connection conn, UUID itemId, List<IConfiguration> configurations, Timestamp modifiedSince) throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        final List<Table> vTableList = Collections.singletonList(map.getVersionTable());
        final VersionTable vt = new VersionTable(conn, getProvider(), vTableList, null);
        final LinkedList<UUID> stateIds = new LinkedList<UUID>();

        boolean rootHadStates = false;
        for (Iterator iterator = configurations.iterator(); iterator.hasNext();) {
            IConfiguration configuration = (IConfiguration) iterator.next();
            // Reset for each configuration, so after the loop it tells only whether the last
            // configuration, the root, contributed states.
            rootHadStates = false;
            final LinkedList<UUID> found = vt.appendStatesInConfiguration(itemId,  configuration, modifiedSince);
            if (!found.isEmpty()) {
                // Adjacent lists can share the state at their boundary. Example: [s5, s4, s3]
                // followed by [s3, s2] becomes [s5, s4, s3, s2] after the duplicate s3 is dropped.
                if (!stateIds.isEmpty() && stateIds.getLast().equals(found.getFirst())) {
                    stateIds.removeLast(); // may be a repeat which must be eliminated
                }
                stateIds.addAll(found);
                rootHadStates = true;
            }
        }

        if (rootHadStates) {
            // if the end of the stream has states and is primordial, must follow the opted out states
            final IConfiguration root = configurations.get(configurations.size() - 1);
            if (isPrimordial(conn, root)) {
                // check for opt outs
                // they are states that precede the "primordial state", but were not followed since their successor was outside the project area
                IItemHandle newestPrimordialState = itemType.createItemHandle(itemId, stateIds.getLast());
                final LinkedList<UUID> found = getOptOutStates(conn, newestPrimordialState);
                stateIds.addAll(found);
            }
        }

        ItemHandle[] handles = new ItemHandle[stateIds.size()];
        int i = 0;
        for (Iterator iterator = stateIds.iterator(); iterator.hasNext();) {
            UUID stateId = (UUID) iterator.next();
            handles[i] = (ItemHandle) itemType.createItemHandle(itemId, stateId);
            i++;
        }
        return handles;
    }

    /**
     * Static, so it is shared by every instance and thread; keyed by configuration item id, it
     * holds results only for configurations without a parent, and nothing in this class removes
     * entries.
     */
    private static final ConcurrentMap<UUID, Boolean> IS_PRIMORDIAL_MAP = new ConcurrentHashMap<UUID, Boolean>();

    /**
     * A configuration with a parent is never primordial, and such configurations skip both the
     * cache and the database.
     */
    private boolean isPrimordial(Connection conn, IConfiguration root) throws InternalRepositoryException {
        boolean isPrimordial = false;
        if (root.getParent() == null) {
            UUID configItemId = root.getItemId();
            Boolean mapValue = IS_PRIMORDIAL_MAP.get(configItemId);
            if (mapValue != null) {
                isPrimordial = mapValue.booleanValue();
            } else {
                isPrimordial = calculateIsPrimordial(conn, root);
                IS_PRIMORDIAL_MAP.put(configItemId, isPrimordial ? Boolean.TRUE : Boolean.FALSE);
            }
        }
        return isPrimordial;
    }

    /**
     * Two queries: the first finds the project area of the root's component, and the second counts
     * the configurations in that project area created before the root. If no project area is
     * found, the result stays false.
     */
    private boolean calculateIsPrimordial(Connection conn, IConfiguration root) throws InternalRepositoryException {
        boolean isPrimordial = false;
        String projectAreaId = null;
        // find projectAreaId
        try {
            PreparedStatement s = conn.prepareStatement(getSqlGetProjectAreaIdForConfig());
            try {
                s.setString(1, root.getItemId().getUuidValue());
                ResultSet rs = s.executeQuery();
                try {
                    if (rs.next()) {
                        projectAreaId = rs.getString(1);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        // test whether the root comes first
        if (projectAreaId != null) {
            try {
                PreparedStatement s = conn.prepareStatement(getSqlCalculateIsPrimordialForProjectAreaId());
                try {
                    s.setString(1, projectAreaId);
                    getProvider().setTimestampArg(s, 2, root.getCreationTime());
                    ResultSet rs = s.executeQuery();
                    try {
                        if (rs.next()) {
                            // Zero earlier configurations makes the root primordial. Example: two
                            // configurations in the same project area created before the root give
                            // a count of 2, so the result is false.
                            isPrimordial = rs.getInt(1) == 0;
                        } else {
                            // no configurations created earlier, so it must be primordial
                            isPrimordial = true;
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    s.close();
                }
            } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
            }
        }
        return isPrimordial;
    }

    /**
     * Binds the item id and the given state id, and returns the item's states modified strictly
     * before that state's earliest modified time, newest first. Null or empty ids are skipped
     * instead of being parsed.
     */
    private LinkedList<UUID> getOptOutStates(Connection conn, IItemHandle newestPrimordialState) throws InternalRepositoryException {
        final LinkedList<UUID> optOutStates = new LinkedList<UUID>();
        try {
            final PreparedStatement s = conn.prepareStatement(getSqlGetOptOutStates());
            try {
                s.setString(1, newestPrimordialState.getItemId().getUuidValue());
                s.setString(2, newestPrimordialState.getStateId().getUuidValue());
                final ResultSet rs = s.executeQuery();
                try {
                    while (rs.next()) {
                        final String stateId = rs.getString(1);
                        if (stateId != null && !stateId.isEmpty()) {
                            optOutStates.add(UUID.valueOf(stateId));
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
            return optOutStates;
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Cached per instance on first use; they stay null until the matching getter is first called.
     */
    private String sqlGetProjectAreaIdForConfig;
    private String sqlCalculateIsPrimordialForProjectAreaId;
    private String sqlGetOptOutStates;

    /**
     * Joins the configuration row to its component to read the component's project area id; the
     * only parameter is the configuration item id.
     */
    private String getSqlGetProjectAreaIdForConfig() throws MappingException {
        if (sqlGetProjectAreaIdForConfig == null) {
            IComponentMetadataProvider vvcMetadataProvider = dependencies.getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.vvc");
            Table configTable = vvcMetadataProvider.getSchemaMap().getTableMap(VvcmodelPackage.eINSTANCE.getConfiguration()).getTable();
            Table componentTable = vvcMetadataProvider.getSchemaMap().getTableMap(VvcmodelPackage.eINSTANCE.getComponent()).getTable();
            StringBuilder sb = new StringBuilder();
            sb.append("select comp.").append(componentTable.getColumnName("projectAreaId"))
              .append(" from ").append(componentTable.getQualifiedName())
              .append(" comp inner join ").append(configTable.getQualifiedName())
              .append(" con on con.").append(configTable.getColumnName("component.itemId"))
              .append(" = comp.").append(componentTable.getColumnName("itemId"))
              .append(" where con.").append(configTable.getColumnName("itemId"))
              .append(" = ?");
            sqlGetProjectAreaIdForConfig = sb.toString();
        }
        return sqlGetProjectAreaIdForConfig;
    }

    /**
     * Counts configurations whose component belongs to the given project area and whose creation
     * time is strictly earlier than the bound timestamp.
     */
    private String getSqlCalculateIsPrimordialForProjectAreaId() throws MappingException {
        if (sqlCalculateIsPrimordialForProjectAreaId == null) {
            IComponentMetadataProvider vvcMetadataProvider = dependencies.getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.vvc");
            Table configTable = vvcMetadataProvider.getSchemaMap().getTableMap(VvcmodelPackage.eINSTANCE.getConfiguration()).getTable();
            Table componentTable = vvcMetadataProvider.getSchemaMap().getTableMap(VvcmodelPackage.eINSTANCE.getComponent()).getTable();
            StringBuilder sb = new StringBuilder();
            sb.append("select count(con.").append(configTable.getColumnName("itemId")).append(")")
              .append(" from ").append(configTable.getQualifiedName())
              .append(" con inner join ").append(componentTable.getQualifiedName())
              .append(" comp on con.").append(configTable.getColumnName("component.itemId"))
              .append(" = comp.").append(componentTable.getColumnName("itemId"))
              .append(" where comp.").append(componentTable.getColumnName("projectAreaId"))
              .append(" = ? and con.").append(configTable.getColumnName("creationTime"))
              .append(" < ?");
            sqlCalculateIsPrimordialForProjectAreaId = sb.toString();
        }
        return sqlCalculateIsPrimordialForProjectAreaId;
    }

    /**
     * The subquery finds the smallest MODIFIED of the given state key, and the outer query returns
     * the item's states modified earlier than that.
     */
    private String getSqlGetOptOutStates() throws MappingException {
        if (sqlGetOptOutStates == null) {
            final StringBuilder sb = new StringBuilder();
            final Table itemStatesTable = getItemStatesTable();
            sb.append("select it.").append(itemStatesTable.getColumnName("KEY_UUID"))
              .append(" from ").append(itemStatesTable.getQualifiedName())
              .append(" it where it.").append(itemStatesTable.getColumnName("ITEM_UUID"))
              .append(" = ? and it.").append(itemStatesTable.getColumnName("MODIFIED"))
              .append(" < (select min(").append(itemStatesTable.getColumnName("MODIFIED")).append(") from ")
              .append(itemStatesTable.getQualifiedName()).append(" where ").append(itemStatesTable.getColumnName("KEY_UUID"))
              .append(" = ?) order by it.").append(itemStatesTable.getColumnName("MODIFIED"))
              .append(" desc");
            sqlGetOptOutStates = sb.toString();
        }
        return sqlGetOptOutStates;
    }

    /**
     * The item-states table comes from the repository package's schema map, not from this
     * mediator's own ItemTableMap.
     */
    private Table getItemStatesTable() throws MappingException {
        final IComponentMetadataProvider repoMetadataProvider = dependencies.getComponentMetadataProviderManagerService().getProviderForPackage("com.ibm.team.repository");
        return repoMetadataProvider.getSchemaMap().getSchema().getTable("ITEM_STATES");
    }

    /**
     * Same walk as fetchAllStates, but it keeps only states modified strictly after modifiedSince.
     * Example: current state at 10:05 and predecessor at 09:59 with modifiedSince 10:00 returns
     * just the current state; if the current state itself is at or before 10:00, the array is
     * empty.
     */
    @Override
    public ItemHandle[] fetchStatesModifiedSince(Connection conn, UUID itemId, Timestamp modifiedSince) throws InternalRepositoryException {
        if (isSimpleItem) {
            throw new InternalRepositoryException(new UnsupportedOperationException());
        }
        final List<ItemHandle> handles = new LinkedList<ItemHandle>();
        Auditable current = (Auditable)fetchCurrent(conn, itemId, null);
        if (current==null) return new ItemHandle[0];
        if (current.modified().getTime() <= modifiedSince.getTime()) return new ItemHandle[0];
        handles.add(current);
        IAuditableHandle predHandle = current.getPredecessorState();
        while (predHandle != null) {
            current = (Auditable)fetchState(conn, predHandle, (String[])null);
            if (current == null || current.modified().getTime() <= modifiedSince.getTime()) break;
            handles.add(current);
            predHandle = current.getPredecessorState();
        }
        ItemHandle[] results = new ItemHandle[handles.size()];
        return handles.toArray(results);
    }

    /**
     * A configuration must be set here; unlike fetchCurrent, there is no fallback for add-tables.
     * Streams take one block query, and any other configuration goes through the per-item baseline
     * query.
     */
    @Override
    protected String[] computeStateIdsForMultiFetch(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
        validateConfigurationIsSet("Attempt to fetch config aware type with no configuration set");
        if (getCurrentConfiguration().isStream()) {
            return computeStateIdsForMultiFetchOnStream(conn, itemIds);
        } else {
            return computeStateIdsForMultiFetchOnBaseline(conn, itemIds);
        }
    }

    /**
     * One entry per matching row, so items with no current row in the stream are left out, and
     * nothing here ties the result order to itemIds.
     */
    private String[] computeStateIdsForMultiFetchOnStream(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
        final List<String> results = new ArrayList<String>(itemIds.length);
        String[] rawItemIds = new String[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            rawItemIds[i] = itemIds[i].getUuidValue();
        }
        ResultSet rs = QueryByBlocksFactory.exec(conn, sqlSelectCurrentStateIds, new String[] {getCurrentConfiguration().getItemId().getUuidValue()}, rawItemIds, null);
        FetchRows fetcher = new FetchRows(rs) {
            @Override
            protected void processRow() throws InternalRepositoryException, SQLException {
                results.add(getString(1));
            }
        };
        fetcher.execute();
        if (results.isEmpty() && Boolean.getBoolean("com.ibm.team.repository.service.internal.deferredItemInsertsMode")) {
            throw new UnsupportedOperationException("online migration of configuration aware items not implemented yet");
        }
        String[] stateIds = new String[results.size()];
        return results.toArray(stateIds);
    }

    /**
     * Runs one query per item id, skips items with no state at the baseline time, and keeps the
     * input order for those that remain.
     */
    private String[] computeStateIdsForMultiFetchOnBaseline(Connection conn, UUID[] itemIds) throws InternalRepositoryException {
        final List<String> results = new ArrayList<String>(itemIds.length);
        IConfiguration config = getCurrentConfiguration();
        for (UUID itemId : itemIds) {
            String stateId = queryForCurrentStateIdInBaseline(itemId, config, conn);
            if (stateId != null) {
                results.add(stateId);
            }
        }
        String[] stateIds = new String[results.size()];
        return results.toArray(stateIds);
    }

    /**
     * A baseline's states are looked up in its parent stream's version rows, capped at the
     * baseline's creation time, so the configuration must have a parent.
     */
    private String queryForCurrentStateIdInBaseline(UUID itemId, IConfiguration config, Connection conn) throws InternalRepositoryException {
        UUID parentId = config.getParent().getItemId();
        Timestamp baselineTimestamp = config.getCreationTime();
        try {
            PreparedStatement s = conn.prepareStatement(sqlSelectBaselineStateId);
            try {
                s.setString(1, itemId.getUuidValue());
                s.setString(2, parentId.getUuidValue());
                getProvider().setTimestampArg(s, 3, baselineTimestamp);
                ResultSet rs = s.executeQuery();
                try {
                    if (!rs.next()) return null;
                    return rs.getString(1);
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Reads the row flagged current for this item and stream; a second row raises
     * InternalRepositoryException instead of picking one of them.
     */
    private String queryForCurrentStateIdInStream(UUID itemId, IConfiguration configuration, Connection conn) throws InternalRepositoryException {
        UUID configId = configuration.getItemId();
        try {
            PreparedStatement s = conn.prepareStatement(sqlSelectCurrentStateId);
            try {
                s.setString(1, itemId.getUuidValue());
                s.setString(2, configId.getUuidValue());
                ResultSet rs = s.executeQuery();
                try {
                    if (!rs.next()) return null;
                    String result = rs.getString(1);
                    if (rs.next()) {
                        throw new InternalRepositoryException("Should not be two current states");
                    }
                    return result;
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
                throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Because no configuration filters the query, current rows for this item in two different
     * configurations also count as duplicates and raise an exception.
     */
    private String queryForCurrentStateIdWithNoConfig(UUID itemId, Connection conn) throws InternalRepositoryException {
        try {
            PreparedStatement s = conn.prepareStatement(sqlSelectCurrentStateIdNoConfig);
            try {
                s.setString(1, itemId.getUuidValue());
                ResultSet rs = s.executeQuery();
                try {
                    if (!rs.next()) return null;
                    String result = rs.getString(1);
                    if (rs.next()) {
                        throw new InternalRepositoryException("Should not be two current states");
                    }
                    return result;
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Read from the repository service properties and false when unset; this is the only case in
     * which fetchCurrent accepts a missing configuration.
     */
    private boolean isAddTablesInProgress() {
        return RepositoryServiceProperties.INSTANCE.getBooleanProperty("com.ibm.team.repository.service.internal.executingAddTables", false);
    }

    /**
     * For this type, the current-state marker is a version row that ties the item to its
     * configuration, not a separate current-state row.
     */
    @Override
    protected void addCurrentRowInsertionToRowReceiver(IRowReceiver rr, Item anItem)
                throws TeamRepositoryException {
        IRow row = new InsertVersionRow((IConfigurationAwareItem)anItem, map.getVersionTable());
        rr.receiveInsert(row);
    }

    /**
     * The state body is stored as a LOB row keyed by the item's state id.
     */
    @Override
    protected void addStateRowInsertionToRowReceiver(IRowReceiver rr, Item anItem, int itemTypeDbIdInt)
                throws TeamRepositoryException {
        UUID keyUUID = anItem.getStateId();
        IRow row = new InsertLOBRow(anItem, keyUUID, itemTypeDbIdInt, true);
        rr.receiveInsert(row);
    }

    /**
     * Both saveNew overloads reject missing or immutable configurations before the inherited save
     * queues any rows.
     */
    @Override
    public void saveNew(Connection conn, Item anItem) throws TeamRepositoryException {
        validateConfigurationIsNotImmutable();
        super.saveNew(conn, anItem);
    }

    @Override
    public void saveNew(Connection conn, List<Item> statesOfNewItem)
            throws TeamRepositoryException {
        validateConfigurationIsNotImmutable();
        super.saveNew(conn, statesOfNewItem);
    }

    /**
     * Order matters: the old current flag is cleared first, then every new state body is inserted,
     * and the last state becomes current. Example: newStates [s2, s3] inserts LOB rows for s2 and
     * s3, and the version row points at s3.
     */
    @Override
    public void update(Connection conn, Item currentState, Item... newStates)
            throws TeamRepositoryException {
        if (newStates.length == 0) {
            return;
        }
        // Simple items accept exactly one new state per update; an empty array has already
        // returned without any checks.
        if (isSimpleItem && newStates.length > 1) {
            throw new InternalRepositoryException(
                    NLS.bind("Must pass in exactly 1 new SimpleItem state, not {0}", Integer.valueOf(newStates.length))); //$NON-NLS-1$
        }

        validateConfigurationIsNotImmutable();

        // In multiple-configuration mode, each configuration keeps its own history rows, so only
        // this configuration's flag is cleared and a new version row is added later. In single
        // mode, the existing version row is updated in place.
        if (SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled()) {
            //if we're in multiple config mode, stop the current state
            UUID configId = getCurrentConfiguration().getItemId();
            removeCurrentFlagFromState(currentState, configId, conn);
        }
        //save each of the new states
        IRowReceiver rr = getRowReciever(conn);
        for (Item newState : newStates) {
            IRow row = new InsertLOBRow(newState, newState.getStateId(), getItemTypeDbIdInt(conn), true);
            rr.receiveInsert(row);
        }
        //if we're in multile config mode, we add now one new current flag
        //if not, we have to reassign the current flag to the last state of the array.
        Item newCurrentState = newStates[newStates.length-1];
        IRow row = SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled() ? 
                new InsertVersionRow((IConfigurationAwareItem) newCurrentState, map.getVersionTable()) :
                new UpdateVersionRow((IConfigurationAwareItem) newCurrentState, map.getVersionTable());
        rr.receiveInsert(row);
    }

    /**
     * Deletes in the thread's configuration, and also in the common configuration when the item
     * type can be stored there.
     */
    @Override
    public void delete(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor)
            throws TeamRepositoryException {
        validateConfigurationIsNotImmutable();

        UUID currentConfigurationItemId = getCurrentConfiguration().getItemId();
        doDelete(conn, anItemHandle, currentConfigurationItemId);
        if (anItemHandle.getItemType().isStoreableInCommonConfiguration()) {
            doDelete(conn, anItemHandle, TeamServiceContext.COMMON_CONFIG_ID);
        }
    }

    /**
     * In multiple-configuration mode, nothing is physically removed: the current flag is cleared
     * and a delete version row is inserted, dated with the next timestamp that
     * UniqueTimestampProvider gives for this configuration. In single mode, all of the item's
     * version rows are deleted.
     */
    public void doDelete(Connection conn, ItemHandle anItemHandle, UUID configId) throws TeamRepositoryException {
        IRowReceiver rr = getRowReciever(conn);
        if (SimpleServerDescription.INSTANCE.isMultipleConfigurationsEnabled()) {
            removeCurrentFlagFromState(anItemHandle, configId, conn);

            Timestamp created = UniqueTimestampProvider.INSTANCE.getNextTimestampForKey(configId);
            IRow row = InsertVersionRow.forDelete(map.getVersionTable(), anItemHandle.getItemId(), configId, created);
            rr.receiveDelete(row, 0, false);
        } else {
            IRow deleteAllVersionRows = new DeleteAllVersionRows(anItemHandle, map.getVersionTable());
            rr.receiveDelete(deleteAllVersionRows, 0, false);
        }
    }

    /**
     * Delegates to the inherited baseDelete, without the configuration checks that delete
     * performs.
     */
    @Override
    public void deleteAllStates(Connection conn, ItemHandle anItemHandle, ContributorHandle contributor) throws TeamRepositoryException {
        baseDelete(conn, anItemHandle, contributor);
    }

    @Override
    public List fetchModifiedStatesBefore(Connection connection, UUID itemId, Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        if (clazz.isAbstract()) {
            // we need a concrete class entry for this operation.
            throw new UnsupportedOperationException();
        }
        // The parameters are the item id and the time bound, the projection has a single column,
        // and each returned state-id string becomes a handle of this mediator's item type.
        final String query = getQueryRewriter().rewriteQuery(SELECT_AUDITABLE_STATES_MODIFIED_BEFORE);
        final int paramTypes[] = { 4, 3 };
        // specify the parameter values
        final Object parameters[] = { itemId, modifiedBeforeTime };
        // the column is the state, so the projection list should only have column (1)
        final int outputShape[] = { 1 };
        final int maxRows = 0; // do not impose limit on max rows.
        final List rows = MediatorUtils.fetchData(connection, query, paramTypes, parameters, outputShape, maxRows);
        final List modifiedStateHandles = new ArrayList(rows.size());
        // process each of the rows in the list
        final Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            final Object row[] = (Object[]) iter.next();
            final UUID stateId = UUID.valueOf((String) row[0]);
            final IItemHandle itemHandle = itemType.createItemHandle(itemId, stateId);
            modifiedStateHandles.add(itemHandle);
        }
        return modifiedStateHandles;

    }

    /**
     * An item-type row is inserted only when none is recorded yet for the item id, while the state
     * LOB row is always inserted; no version row is written here.
     */
    @Override
    public void importItem(Connection connection, Item item, ItemImportStatus itemStatus) throws TeamRepositoryException {
        Integer fetchedDbId = fetchItemType(connection, item.getItemId());
        int dbId = getItemTypeDbIdInt(connection);
        IRowReceiver rr = getRowReciever(connection);
        if (fetchedDbId == null) {
            final IRow insertItemTypeRow = new InsertItemTypeRow(item, dbId);
            rr.receiveInsert(insertItemTypeRow);
        }
        final IRow insertLOBRow = new InsertLOBRow(item, item.getStateId(), dbId, true);
        rr.receiveInsert(insertLOBRow);
    }

    /**
     * Imports a current auditable the same way as any other state, so no version row or current
     * flag is written.
     */
    @Override
    public void importAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus) throws TeamRepositoryException {
        importItem(connection, auditable, itemStatus);
    }

    /**
     * Checks first that a configuration is set, then rejects immutable ones; the message includes
     * the configuration's name, or says that it is unnamed when the name is null.
     */
    private void validateConfigurationIsNotImmutable() throws TeamRepositoryException {
        validateConfigurationIsSet("Attempt to write a configuration aware item, but no current configuration is set");
        if (getCurrentConfiguration().isImmutableConfiguration()) {
            String configName = getCurrentConfiguration().getName();
            String message = null;
            if (configName == null) {
                message = "May not make a change in an immutable configuration.  Current configuration is not named.";
            }
            else {
                message = new StringBuilder("May not make a change in an immutable configuration.  Current configuration is ")
                    .append(configName).toString();
            }
            throw new TeamRepositoryException(message);
        }
    }

    /**
     * Raises UnsetConfigurationException with the caller's message when the thread's context has
     * no configuration.
     */
    private void validateConfigurationIsSet(String message) throws UnsetConfigurationException {
        if (getCurrentConfiguration() == null) {
            throw new UnsetConfigurationException(message);
        }
    }

    @Override
    protected void validateFetchStateIsSupported() throws InternalRepositoryException {
        // Allow fetch of state regardless of the configuration set
    }

    /**
     * Queued through receiveEarlyUpdate, unlike the inserts that follow it in update and doDelete,
     * which go through receiveInsert or receiveDelete.
     */
    private void removeCurrentFlagFromState(ItemHandle state, UUID configId, Connection conn)
            throws TeamRepositoryException {
        IRow updateCurrentFlagRow = new UpdateCurrentFlagRow(state, configId);
        IRowReceiver rr = getRowReciever(conn);
        rr.receiveEarlyUpdate(updateCurrentFlagRow);
    }

    /**
     * An inner, non-static class, so it reads the enclosing mediator's sqlUpdateCurrentFlag; the
     * parameters bind the item id first and the configuration id second, matching that SQL.
     */
    private class UpdateCurrentFlagRow extends AbstractRow {

        private final UUID configId;

        public UpdateCurrentFlagRow(ItemHandle handle, UUID configId) {
            super(handle);
            this.configId = configId;
        }

        @Override
        public String getSQL() throws TeamRepositoryException {
            return sqlUpdateCurrentFlag;
        }

        @Override
        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            setString(ps, "itemId", 1, handle.getItemId().getUuidValue());
            setString(ps, "configId", 2, configId.getUuidValue());
        }

        /**
         * Zero or one updated row is accepted without checks, since an item may have no current
         * row in the configuration; only counts above one reach the inherited validation.
         */
        @Override
        public void validateResult(int result) throws TeamRepositoryException {
            if (result > 1) {
                super.validateResult(result);
            }
        }
    }

    /**
     * Taken from TeamServiceContext.getCurrent() on every call and may be null, which is why the
     * write and fetch paths check it first.
     */
    private IConfiguration getCurrentConfiguration() {
        return TeamServiceContext.getCurrent().getConfiguration();
    }

    @Override
    public void save(Connection conn, Item anItem) throws TeamRepositoryException {
        throw new UnsupportedOperationException("This mediator is not intended to handle unmanaged items.");
    }


    /**
     * These incremental-migration entry points always throw for configuration-aware types.
     */
    @Override
    public void importNewAuditableCurrent(Connection connection, Auditable auditable, ItemImportStatus itemStatus)
            throws TeamRepositoryException {
        throw new UnsupportedOperationException("Incremental migration is not supported for configuration-aware types");
    }

    @Override
    public boolean itemStateExists(Connection connection, ItemHandle itemHandle)
            throws InternalRepositoryException {
        throw new UnsupportedOperationException("Incremental migration is not supported for configuration-aware types");
    }

    @Override
    public List findItemIdsModifiedBefore(Connection connection, Timestamp modifiedBefore) throws InternalRepositoryException {
        throw new UnsupportedOperationException("Incremental migration is not supported for configuration-aware types");
    }

    @Override
    public List findItemIdsModifiedBetween(Connection connection, Timestamp modifiedSinceTime, Timestamp modifiedBeforeTime) throws InternalRepositoryException {
        throw new UnsupportedOperationException("Incremental migration is not supported for configuration-aware types");
    }

    @Override
    public List fetchModifiedStates(Connection connection, UUID itemId, Timestamp modifiedSinceTime, Timestamp modifiedBefore) throws InternalRepositoryException {
        throw new UnsupportedOperationException("Incremental migration is not supported for configuration-aware types");
    }

    @Override
    public IGenericMediatorService getGenericMediatorService() {
        return null;
    }

    /**
     * After the inherited history delete, the version rows of every configuration in the table are
     * reduced to the given state: one update, two delete phases, and a delete of the
     * configuration-aware queryable rows. These are queued in that order for each configuration
     * id.
     */
    @Override
    public void deleteHistory(Connection conn, AuditableHandle anAuditableHandle, UUID currentState) throws TeamRepositoryException {
        validateConfigurationIsSet("Attempt to delete history for a configuration aware item, but no current configuration is set");

        String cleanStateId = currentState.getUuidValue();
        baseDeleteHistory(conn, anAuditableHandle, currentState);
        IRowReceiver rr = getRowReciever(conn);
        //clean up anything outside the current state
        try {
            PreparedStatement s = conn.prepareStatement(sqlSelectConfigIds);
            try {
                ResultSet rs = s.executeQuery();
                try {
                    // Each distinct configuration id in the whole version table gets the same four
                    // rows, even when the item has no rows in that configuration.
                    while (rs.next()) {
                        String configId = rs.getString(1);
                        IRow updateEarliestStatesInConfigRow = new UpdateVersionRowState(anAuditableHandle, cleanStateId, map.getVersionTable(), configId);
                        rr.receiveUpdate(updateEarliestStatesInConfigRow);
                        IRow deleteOtherStatesPhase0 = new DeleteRedactedVersionRows(anAuditableHandle, cleanStateId, map.getVersionTable(), configId, 0);
                        rr.receiveDelete(deleteOtherStatesPhase0, 0, false);
                        IRow deleteOtherStatesPhase1 = new DeleteRedactedVersionRows(anAuditableHandle, cleanStateId, map.getVersionTable(), configId, 1);
                        rr.receiveDelete(deleteOtherStatesPhase1, 0, false);
                        IRow deleteConfigAwareQueryableRows = new DeleteConfigAwareQueryableRows(anAuditableHandle, cleanStateId, map.getTable());
                        rr.receiveDelete(deleteConfigAwareQueryableRows, 0, false);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                s.close();
            }
        }
        catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Removes the item's version rows across all configurations in one delete row.
     */
    protected void deleteCurrentStateRows(ItemHandle handle, IRowReceiver rr) throws TeamRepositoryException {
        IRow deleteAllVersionRows = new DeleteAllVersionRows(handle, map.getVersionTable());
        rr.receiveDelete(deleteAllVersionRows, 0, false);
    }

    /**
     * Configuration-aware types report no deleted items here: the returned result is empty from
     * the start, and close only sets its flag.
     */
    @Override
    public IItemQueryResult fetchDeletedItems(Connection connection, IItemType type, Timestamp deletedAfter, Timestamp deletedBefore) throws TeamRepositoryException {
        return new IItemQueryResult() {
            boolean closed = false;
            @Override
            public void close() throws TeamRepositoryException {
                closed = true;
            }
            @Override
            public boolean hasNext() throws TeamRepositoryException {
                return false;
            }
            @Override
            public List toList() throws TeamRepositoryException {
                return Collections.emptyList();
            }
            public boolean isClosed() {
                return closed;
            }
            @Override
            public IItemHandle nextHandle() throws TeamRepositoryException {
                throw new TeamRepositoryException("No more handles");
            }
            @Override
            public IItemHandle[] nextHandles(int n) throws TeamRepositoryException {
                throw new TeamRepositoryException("No more handles");
            }
            @Override
            public IItemHandle[] toHandleArray() throws TeamRepositoryException {
                return new IItemHandle[0];
            }
        };
    }

    /**
     * Matches fetchDeletedItems by reporting no deleted item ids for this type.
     */
    @Override
    public List findDeletedItemIds(Connection connection, Timestamp modifiedSinceTime, Timestamp modifiedBefore)  throws InternalRepositoryException {
        return Collections.EMPTY_LIST;
    }

    @Override
    public void updateState(Connection conn, Item oldItem, Item newItem, boolean isCurrent) throws TeamRepositoryException {
        throw new UnsupportedOperationException("updateState is not yet implemented");
    }
}
