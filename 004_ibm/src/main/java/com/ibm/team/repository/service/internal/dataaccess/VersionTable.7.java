package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.ItemHandleMap;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.cm.ISkewInfo;
import com.ibm.team.repository.service.cm.internal.SkewInfo;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VersionTable {
	
	private static final JazzLog log = JazzLog.getLog(VersionTable.class);
	
	/**
	 * Value written to CURRENT_UUID on rows that are the current version of an item in their
	 * configuration.
	 */
	public static final UUID CURRENT_UUID_MARKER = UUID.valueOf("_uvhbUCnZEeeRE6hC_eK-Bg"); //$NON-NLS-1$
	
	private final IDbProvider provider;
	private final Table versionTable;
	private final ICounterService counterService;
	private final RepositoryQueryRewriter queryRewriter;
	
	/**
	 * Constructs the SQL statement that will duplicate rows for each item that has a 'current' and inserts them into the new table.
	 * @param isNew true iff the row should be inserted with IS_CURRENT = 1, meaning the new config is the owner of this version
	 *              of the item.
	 * @param dbIdsToExclude DBIDs of the item types whose rows should not be selected; null or empty to select all types
	 * @param forInsert true iff this query should be wrapped in an insert, false, if it should not be (used for inserts in batches)
	 * @return the rewritten SQL statement
	 */
	private String getSqlInsertSelectForDuplicatingVersionRows(boolean isNew, List<Integer> dbIdsToExclude, boolean forInsert) {
		// A join to ITEM_TYPES is added only when there are types to exclude; null and empty lists
		// both select every type.
		boolean addDBIDCondition = (dbIdsToExclude != null && dbIdsToExclude.size() > 0);
		String itemTypesJoinString = "";
		String typesToExcludeString = "";
		if (addDBIDCondition) {
			itemTypesJoinString = "inner join {REPOSITORY.ITEM_TYPES t} on {v.ITEM_ID} = {t.ITEM_UUID}"; //$NON-NLS-1$
			typesToExcludeString = new StringBuilder("and {t.ITEM_TYPE_DBID} ").append(generateTypesToExcludeClause(dbIdsToExclude.size())).toString(); //$NON-NLS-1$
		}
		StringBuilder builder = new StringBuilder();
		if (forInsert) {
			builder.append("insert"); 
			// The PARALLEL hint is added only for Oracle and only when the select is wrapped in an
			// insert.
			if (isOracle()) { 
				// Oracle hint to run the insert in parallel
				builder.append(" /*+ PARALLEL({repository.VERSION},10) */");
			}
			builder.append(" into {repository.VERSION} ({ITEM_ID}, {STATE_ID}, {CHANGE_SET_ID}, {CONTRIBUTOR_ID}, {CONFIG_ID}, {CREATED}, {IS_CURRENT}, {CURRENT_UUID}, {IGNORED}, {INTERNAL}, {ITEM_TYPE_DBID}) %n"); //$NON-NLS-1$
		}
		if (isNew) {
			builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, %s, %s, %n"); //$NON-NLS-1$
			builder.append("       1, %n"); //$NON-NLS-1$
			builder.append("       '%s', %n"); //$NON-NLS-1$
			builder.append("       {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n"); //$NON-NLS-1$
			builder.append("from {repository.VERSION v} %n"); //$NON-NLS-1$
			builder.append("       ").append(itemTypesJoinString).append(" %n"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.append("where {v.CONFIG_ID} = ? %n"); //$NON-NLS-1$
			// Range over ordered item ids so the work can be split into batches by item id bounds;
			// both bounds are inclusive.
			builder.append("and %s >= %s and %s <= %s %n"); //$NON-NLS-1$
			builder.append("and {v.IS_CURRENT} in (0,1) %n"); //$NON-NLS-1$
			builder.append("and {v.CREATED} <= ? %n"); //$NON-NLS-1$
			// Keeps only the newest row per item in the source configuration at or before the
			// baseline time; together with the CREATED bound this selects one version per item as
			// of that moment.
			builder.append("and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID} = {v.ITEM_ID} and {w.CONFIG_ID} = {v.CONFIG_ID} and {w.CREATED} > {v.CREATED} and {w.CREATED} <= ?) %n"); //$NON-NLS-1$
			builder.append(typesToExcludeString);
		} else {
			builder.append("select {v.ITEM_ID}, {v.STATE_ID}, {v.CHANGE_SET_ID}, {v.CONTRIBUTOR_ID}, %s, %s, %n"); //$NON-NLS-1$
			// IS_CURRENT is 1 only when the target configuration has no row yet for this item, so
			// the copied row becomes its current version; otherwise it is inserted as 0.
			builder.append("        case when not exists (select 1 from {repository.VERSION} where {CONFIG_ID}=? and {ITEM_ID}={v.ITEM_ID}) then 1 else 0 end as {IS_CURRENT}, %n"); //$NON-NLS-1$
			// This case repeats the test from the IS_CURRENT case, so a row marked current gets
			// the marker UUID and any other row takes the bound parameter.
			builder.append("        case when not exists (select 1 from {repository.VERSION} where {CONFIG_ID}=? and {ITEM_ID}={v.ITEM_ID}) then '%s' else ? end as CURRENT_UUID, %n"); //$NON-NLS-1$
			builder.append("       {v.IGNORED}, {v.INTERNAL}, {v.ITEM_TYPE_DBID} %n"); //$NON-NLS-1$
			builder.append("from {repository.VERSION v} %n"); //$NON-NLS-1$
			builder.append("       ").append(itemTypesJoinString).append(" %n"); //$NON-NLS-1$ //$NON-NLS-2$
			builder.append("where {v.CONFIG_ID} = ? %n"); //$NON-NLS-1$
			builder.append("and %s >= %s and %s <= %s %n"); //$NON-NLS-1$
			builder.append("and {v.IS_CURRENT} in (0,1) %n"); //$NON-NLS-1$
			builder.append("and {v.CREATED} <= ? %n"); //$NON-NLS-1$
			builder.append("and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID} = {v.ITEM_ID} and {w.CONFIG_ID} = {v.CONFIG_ID} and {w.CREATED} > {v.CREATED} and {w.CREATED} <= ?) %n"); //$NON-NLS-1$
			builder.append(typesToExcludeString);
		}
		String childStreamIdArg = provider.getArgumentWithCast(versionTable.findColumn("CONFIG_ID").getDbType()); //$NON-NLS-1$
		String duplicatedTimestampArg = provider.getArgumentWithCast(versionTable.findColumn("CREATED").getDbType()); //$NON-NLS-1$
		
		// Ordered forms of the item id column and parameter, used in the item id range condition
		String itemIdColumn = getSqlForOrderedItemId("{v.ITEM_ID}"); //$NON-NLS-1$
		String itemIdParam = getSqlForOrderedItemId("?"); //$NON-NLS-1$
		// The format arguments fill the %s slots in order: config id cast, created-timestamp cast,
		// the marker UUID literal, then column and parameter twice for the two item id bounds.
		// Reordering the select text shifts which value lands where.
		return rewriteQuery(builder.toString(), childStreamIdArg, duplicatedTimestampArg, CURRENT_UUID_MARKER.getUuidValue(),
				itemIdColumn, itemIdParam, itemIdColumn, itemIdParam);
	}
	
	public boolean checkForVersionSkewComposite(Connection connection, UUID compositeId) throws TeamRepositoryException {
		// Returns true as soon as one item resolves to more than one distinct state across the
		// composite's contributions. CONFIG_TYPE 0 takes current rows, except those an overriding
		// type 2 or 3 child already supplies. Type 1 takes the latest row at or before the
		// contribution's creation time. Types 2 and 3 take current rows.
		String sql = 
			"select 1 %pseudoFrom% where exists\n" + //$NON-NLS-1$
			" (select {v.ITEM_ID}, count(distinct {v.STATE_ID}) from {repository.VERSION v}\n" + //$NON-NLS-1$
			"  inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  left outer join\n" + //$NON-NLS-1$
			"    (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"     inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"    ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"  where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"       or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"           and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"           and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"           and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t      or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"  group by {v.ITEM_ID}\n" + //$NON-NLS-1$
			"  having count(distinct {v.STATE_ID})>1)\n"; //$NON-NLS-1$
		sql = rewriteQuery(sql);
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// All three placeholders take the same composite id; the rewritten query must keep
				// exactly three.
				ps.setString(1, compositeId.getUuidValue());
				ps.setString(2, compositeId.getUuidValue());
				ps.setString(3, compositeId.getUuidValue());
				ResultSet resultSet = ps.executeQuery();
				try {
					// Only whether a row exists matters; the select yields nothing when there is
					// no skew.
					return resultSet.next();
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}
	
	/**
	 * Get a data description of the skew that the given composite hits in the repository. This method
	 * assumes that {@link #checkForVersionSkewComposite(Connection, UUID)} returned <code>true</code> earlier.
	 *
	 * @param connection
	 * @param compositeId
	 * @return a map, empty if no skew is found. Each entry maps an item handle to a list of skew info objects,
	 *         each holding one state of the item and the configuration it comes from.
	 * @throws TeamRepositoryException
	 */
	public Map<IConfigurationAwareItemHandle, List<ISkewInfo>> getSkewInfo(Connection connection, UUID compositeId) throws TeamRepositoryException {
		ItemHandleMap handleMap = null;
		// The inner IV query repeats the skew test to find the skewed items. The outer query then
		// lists every contributing state of those items along with the contribution's
		// configuration, ordered by contribution ORDERING.
		String sql =
			"select {v.ITEM_ID}, {v.STATE_ID}, {c.CONFIG_ID}, {t.ITEM_TYPE_DBID} from {repository.VERSION v}\n" + //$NON-NLS-1$
			"  inner join (select {v.ITEM_ID} from {repository.VERSION v}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"     left outer join\n" + //$NON-NLS-1$
			"       (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"        inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"        inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"        where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"       ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"     and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"          or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"              and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"              and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"              and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t         or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"     group by {v.ITEM_ID}\n" + //$NON-NLS-1$
			"     having count(distinct {v.STATE_ID})>1\n" + //$NON-NLS-1$
			"    ) IV ON IV.ITEM_ID={v.ITEM_ID} \n" + //$NON-NLS-1$
			"   inner join {repository.CONTRIBUTIONS c} on {c.V_CONFIG_ID}={v.CONFIG_ID} and {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  left outer join\n" + //$NON-NLS-1$
			"    (select {w.ITEM_ID}, {d.COMPOSITE_ID}, {n.parent.itemId} from {repository.VERSION w}\n" + //$NON-NLS-1$
			"     inner join {repository.CONTRIBUTIONS d} on {d.V_CONFIG_ID}={w.CONFIG_ID} and {d.CONFIG_TYPE} in (2,3)\n" + //$NON-NLS-1$
			"     inner join {vvcmodel.Configuration n} on {n.itemId}={w.CONFIG_ID}\n" + //$NON-NLS-1$
			"     where {w.IS_CURRENT} in (1,2) and {d.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"    ) X /*{repository.CONTRIBUTIONS x}*/ on {x.COMPOSITE_ID}={c.COMPOSITE_ID} and X.ITEM_ID={v.ITEM_ID} and X.PARENT_ITEM_ID={v.CONFIG_ID}\n" + //$NON-NLS-1$
			"  inner join {repository.ITEM_TYPES t} on {t.ITEM_UUID}={v.ITEM_ID}\n" + //$NON-NLS-1$
			"  where {c.COMPOSITE_ID}=?\n" + //$NON-NLS-1$
			"  and (({c.CONFIG_TYPE}=0 and {v.IS_CURRENT}=1 and X.ITEM_ID is null)\n" + //$NON-NLS-1$
			"       or ({c.CONFIG_TYPE}=1\n" + //$NON-NLS-1$
			"           and {v.CREATED}<={c.CONFIG_CREATION_TIME}\n" + //$NON-NLS-1$
			"           and not exists (select 1 from {repository.VERSION w} where {w.ITEM_ID}={v.ITEM_ID} and {w.CONFIG_ID}={v.CONFIG_ID} and {w.CREATED}>{v.CREATED} and {w.CREATED}<={c.CONFIG_CREATION_TIME})\n" + //$NON-NLS-1$
			"           and {v.IS_CURRENT} in (0,1))\n" + //$NON-NLS-1$
			"\t      or ({c.CONFIG_TYPE} in (2,3) and {v.IS_CURRENT}=1))\n" + //$NON-NLS-1$
			"order by {c.ORDERING} asc"; //$NON-NLS-1$
		sql = rewriteQuery(sql);
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// Six placeholders, all bound to the composite id; adding or removing one in the
				// SQL means changing these lines.
				ps.setString(1, compositeId.getUuidValue());
				ps.setString(2, compositeId.getUuidValue());
				ps.setString(3, compositeId.getUuidValue());
				ps.setString(4, compositeId.getUuidValue());
				ps.setString(5, compositeId.getUuidValue());
				ps.setString(6, compositeId.getUuidValue());
				ResultSet resultSet = ps.executeQuery();
				try {
					while (resultSet.next()) {
						UUID itemId = UUID.valueOf(resultSet.getString(1));
						UUID stateId = UUID.valueOf(resultSet.getString(2));
						UUID configId = UUID.valueOf(resultSet.getString(3));
						int dbId = resultSet.getInt(4);
						ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(dbId);
						// The key handle has no state id, so all states of one item are grouped
						// under a single entry, while each SkewInfo carries the state-specific
						// handle.
						IConfigurationAwareItemHandle itemHandle = (IConfigurationAwareItemHandle) itemType.createItemHandle(itemId, null);
						IConfigurationAwareItemHandle stateHandle = (IConfigurationAwareItemHandle) itemType.createItemHandle(itemId, stateId);
						IConfigurationHandle configurationHandle = (IConfigurationHandle) IConfiguration.ITEM_TYPE.createItemHandle(configId, null);
						// The map is created lazily, so a query with no rows returns an immutable
						// empty map rather than an ItemHandleMap.
						if (handleMap == null) {
							handleMap = new ItemHandleMap();
						}
						// The raw Map casts let ItemHandleMap be used with handle keys and list
						// values.
						List<ISkewInfo> list = (List<ISkewInfo>) ((Map) handleMap).get(itemHandle);
						if (list == null) {
							list = new LinkedList<ISkewInfo>();
							((Map) handleMap).put(itemHandle, list);
						}
						// LinkedList keeps the rows in query order, so each list follows
						// contribution ORDERING.
						list.add(new SkewInfo(stateHandle, configurationHandle));
					}
				} finally {
					if (resultSet != null) {
						resultSet.close();
					}
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		return (handleMap == null ? Collections.<IConfigurationAwareItemHandle, List<ISkewInfo>>emptyMap() : (Map) handleMap);
	}
	
	private String rewriteQuery(String query, Object... args) {
		return rewriteQuery(query, queryRewriter, provider, args);
	}
	
	/** 
	 * Computes work units for duplicating rows in the version table. A work unit is a batch of rows for which an insert
	 * is performed to duplicate those rows.
	 * @param connection
	 * @param parentStreamUUID - the parent stream for which we're computing work units
	 * @param baselineTimestamp - the timestamp of the duplication baseline
	 * @param dbIdsToExclude - a list of DBIDs which correspond to item types that should be excluded from this copy.
	 * @return number of work units for the given table & streams
	 */
	private int computeWorkUnitsForDuplicatingRowsForStream(Connection connection, String parentStreamUUID, Timestamp baselineTimestamp, List<Integer> dbIdsToExclude) throws SQLException {		
		int numItemsInTable = getTotalVersionsInBaselineForTable(connection, parentStreamUUID, baselineTimestamp, dbIdsToExclude);
		
		// One work unit per batch of rows, rounded up
		int numInsertCallsForTable = (numItemsInTable == 0) ? 0 : ((numItemsInTable - 1) / getBatchSize()) + 1;
		return numInsertCallsForTable;
	}
	
	/**
	 * Deletes all rows for a specific configuration.
	 * @param connection Open DB connection
	 * @param configurationUUID UUID of the configuration to delete rows for
	 */
	public int deleteRowsForConfiguration(final Connection connection, final String configurationUUID) {
		Preconditions.checkArgument(connection != null, "Connection must not be null"); //$NON-NLS-1$
		return CounterHelper.call(counterService, "VersionTable", "deleteRowsForConfiguration(String)", //$NON-NLS-1$ //$NON-NLS-2$ 
				new CounterHelper.Callable<Integer, RuntimeException>() {
					@Override
					public Integer call(CounterHelper helper) throws RuntimeException {
						int rowsDeleted = 0;
						
						try {
							try {
								PreparedStatement ps = connection.prepareStatement(getSqlDeleteRowsForConfiguration());
								try {
									ps.setString(1, configurationUUID);
									rowsDeleted = ps.executeUpdate();
									
									// Only commit if we actually deleted rows
									if (rowsDeleted > 0) {
										connection.commit();
									}
								} finally {
									if (ps != null) {
										ps.close();
									}
								}
							} catch (SQLException e) {
								log.warn(e);
							}
							
							return rowsDeleted;
						} catch (Throwable t) {
							throw rethrow(t);
						}
					}
	
					@SuppressWarnings("unchecked")
					private <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
						throw (T) t;
					}
			});
	}
}
