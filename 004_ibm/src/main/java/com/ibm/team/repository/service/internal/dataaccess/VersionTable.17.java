package com.ibm.team.repository.service.internal.dataaccess;
import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.StateHandleMap;
import com.ibm.team.repository.service.vvc.model.IComponent;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class VersionTable {

	private static final JazzLog log = JazzLog.getLog(VersionTable.class);


    private final IDbProvider provider;

	private final RepositoryQueryRewriter queryRewriter;

	/**
	 * Returns the value of a column from the version table given the values of two other columns on the
	 * version table.
	 *
	 * @param connection
	 *            a connection
	 * @param table
	 *            version table
	 * @param collectionalColumn
	 *            the column out of which the value is read
	 * @param columnName1
	 *            the name of the first column used in the predicate
	 * @param columnName2
	 *            the name of the second column used in the predicate
	 * @param columnVal1
	 *            the value for the first column used in the predicate
	 * @param columnVal2
	 *            the value for the second column used in the predicate
	 * @return the value of the column from the first row found for the given column values whose value is not
	 *         null. Null is returned if no such row is found
	 * @throws TeamRepositoryException
	 */
	public UUID getCollectionIdValue(Connection connection, Table table, ColumnMap collectionalColumn,
			String columnName1, String columnName2, UUID columnVal1, UUID columnVal2) throws TeamRepositoryException {
		StringBuilder sbSql = new StringBuilder("select ");
		// Column names are concatenated into the SQL unescaped, so callers must pass real column
		// names; only the two values are bound as parameters.
		sbSql.append(collectionalColumn.getDbName()).append(" from ").append(table.getQualifiedName()).append(" where ").append(columnName1)
				.append(" = ? and ").append(columnName2).append(" = ? and ").append(collectionalColumn.getDbName()).append(" is not null");
		String sql = sbSql.toString();
		debug("getCollectionIdValue SQL: %s column1: %s, column2: %s", sql, columnVal1, columnVal2);
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, columnVal1.getUuidValue());
			ps.setString(2, columnVal2.getUuidValue());
			try (ResultSet rs = ps.executeQuery()) {
				// Only the first non-null row is read; if several rows match, which one is
				// returned depends on the database.
				if (rs.next()) {
					return UUID.valueOf(rs.getString(1));
				}
			}
		} catch (SQLException se) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(se);
		}
		return null;
	}

	/**
	 * Finds the items of the queryable table whose latest modified time lies between minModified and
	 * minModified plus the given number of days, and returns all their states found in the queryable table
	 * that are joined with a version row whose current flag is not 2, together with the configuration id of
	 * each state.
	 *
	 * @param parent
	 *            the queryable table to use
	 * @return {@link Map}<{@link UUID}, {@link Map}<{@link ItemHandle}, {@link UUID}>> the states found, keyed
	 *         by item id, each mapped to its configuration id.
	 * @throws TeamRepositoryException
	 *
	 */
	public Map<UUID, Map<ItemHandle, UUID>> getItemStatesByModifiedTime(Connection connection, Table parent,
			Timestamp minModified, int numOfDays) throws TeamRepositoryException {
		// The long literal keeps the multiplication in long arithmetic; with int math, 25 days
		// already exceeds the int range. For example, 2 days gives 172800000 ms.
		long numOfMills = 1000L * 60 * 60 * 24 * numOfDays;
		Timestamp maxModified = new Timestamp(minModified.getTime() + numOfMills);
		// BETWEEN is inclusive at both ends, so an item whose newest modified time equals
		// maxModified is included. Only the newest modified time per item is tested, but every
		// state of a matching item is returned.
		String sql = rewriteQuery(String.format(
				"SELECT Q.%s, Q.%s, {V.ITEM_TYPE_DBID}, {V.CONFIG_ID} FROM %s Q" + "\tINNER JOIN {REPOSITORY.VERSION V} "
						+ "ON {V.STATE_ID} = Q.%2$s AND {V.IS_CURRENT} != 2 WHERE EXISTS ("
						+ "\tSELECT 1 FROM (" + "\t\tSELECT DISTINCT %1$s ID, MAX(%s) MT FROM %3$s GROUP BY %1$s"
						+ "\t) R WHERE R.ID = Q.%1$s AND R.MT BETWEEN ? AND ?) ORDER BY {V.CREATED}",
				getTableColumnName(parent, "itemId"), getTableColumnName(parent, "stateId"),
				parent.getQualifiedName(), getTableColumnName(parent, "modified")));
		Map<UUID, Map<ItemHandle, UUID>> toReturn = new HashMap<UUID, Map<ItemHandle, UUID>>();
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			provider.setTimestampArg(ps, 1, minModified);
			provider.setTimestampArg(ps, 2, maxModified);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID itemId = UUID.valueOf(rs.getString(1));
					UUID stateId = UUID.valueOf(rs.getString(2));
					int dbId = rs.getInt(3);
					UUID configId = UUID.valueOf(rs.getString(4));
					ItemType type = ItemTypesToDBIDs.INSTANCE.getType(dbId);
					ItemHandle hd = ItemUtil.createItemHandle(type, itemId, stateId);
					// Rows arrive ordered by creation time, so each item's map receives its states
					// in that order.
					Map<ItemHandle, UUID> map = toReturn.get(itemId);
					if (map == null) {
						map = new StateHandleMap();
					}
					map.put(hd, configId);
					// Putting the map back each time also stores a newly created map; for an
					// existing map the call is redundant but harmless.
					toReturn.put(itemId, map);
				}
			}
		} catch (SQLException se) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(se);
		}
		return toReturn;
	}

	/**
	 * Holds the distinct item count and the modified-time range over non-deleted version rows, as
	 * read by getQueryableTableStats.
	 */
	public static class QTableStats {
		private long itemCount;
		private Timestamp minModified;
		private Timestamp maxModified;

		public QTableStats(long itemsCount, Timestamp minModified, Timestamp maxModified) {
			super();
			this.itemCount = itemsCount;
			this.minModified = minModified;
			this.maxModified = maxModified;
		}

		public long getItemsCount() {
			return itemCount;
		}

		public Timestamp getMinModified() {
			return minModified;
		}

		public Timestamp getMaxModified() {
			return maxModified;
		}
	}

    public QTableStats getQueryableTableStats(Connection connection, Table table) throws TeamRepositoryException {
        String sql = rewriteQuery(String.format(
                "select count(distinct Q.%s), min(Q.%s), max(Q.%2$s) from %s Q inner join {repository.version v} on {v.state_id} = Q.%s and {v.is_current} != 2",
                getTableColumnName(table, "itemId"), getTableColumnName(table, "modified"), table.getQualifiedName(),
                getTableColumnName(table, "stateId")));

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // count is read with getInt although the field is long, so counts above the
                    // int range cannot be represented. With no matching rows the aggregate row
                    // still exists, with count 0 and null timestamps, so null is returned only if
                    // the driver yields no row.
                    return new QTableStats(rs.getInt(1), provider.getTimestamp(rs, 2), provider.getTimestamp(rs, 3));
                }
            }
        } catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }

        return null;
    }

    /**
     * Given a component handle, this method returns the handles of the other components that have versions of at
     * least one of the items that have versions in configurations of the given component.
     */
    public Set<IComponentHandle> getOverlapSet(Connection connection, IComponentHandle component)
            throws TeamRepositoryException {
        Preconditions.checkArgument(connection != null);
        Preconditions.checkArgument(component != null);

        Set<UUID> itemIds = new HashSet<UUID>();
        Set<UUID> componentIds = new HashSet<UUID>();
        // Seeding the component's own id excludes it from the first batch query onward.
        componentIds.add(component.getItemId());

        String sql = rewriteQuery("select distinct {v.item_id} from {repository.version v}\n" +
				"join {vvcmodel.configuration c} on {v.config_id} = {c.itemId}\n" +
				"where {c.component.itemId} = ?");
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, component.getItemId().getUuidValue());
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					itemIds.add(UUID.valueOf(rs.getString(1)));

				// Look up the containing components in batches of 1000 items
				if (itemIds.size() == 1000) {
						// This runs while the outer result set is still open on the same
						// connection, so the driver must allow a second open statement.
						addComponentsContainingItemsBatch(connection, itemIds, componentIds);
						itemIds.clear();
					}
				}
			}
            // Flushes the remainder left after the last full batch; with no versions for the
            // component, no batch query runs at all.
            if (!itemIds.isEmpty()) {
				addComponentsContainingItemsBatch(connection, itemIds, componentIds);
				itemIds.clear();
            }
		} catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapException(e);
        }


        // The given component was seeded into the set only to keep it out of the "not in" results;
        // it is removed so that it never appears in its own overlap set.
        componentIds.remove(component.getItemId());
        Set<IComponentHandle> componentHandles = new ItemHandleSet(componentIds.size());
        for (UUID uuid : componentIds) {
            componentHandles.add((IComponentHandle)(IComponent.ITEM_TYPE.createItemHandle(uuid, null)));
        }

        return componentHandles;
    }
    
    private void addComponentsContainingItemsBatch(Connection connection, Set<UUID> itemIds, Set<UUID> componentIds)
            throws SQLException, InternalRepositoryException {
        Preconditions.checkArgument(connection != null);
        // The 1000 caps match the callers' batch size; both sets are bound as parameters of one
        // statement, so together they allow at most 2000 placeholders.
        Preconditions.checkArgument(itemIds != null && itemIds.size() <= 1000);
        Preconditions.checkArgument(componentIds != null && componentIds.size() <= 1000);
        
        // Zero leaves out the "not in" clause entirely, because an empty IN list would be invalid
        // SQL.
        int componentIdsSize = (componentIds != null && !componentIds.isEmpty()) ? componentIds.size() : 0;
        
        // With debug logging the configuration and item ids are also selected, so "distinct" then
        // yields one row per component, configuration and item triple rather than one row per
        // component.
        String sql =
                new StringBuilder("select distinct {o.itemId}")
                        .append(log.isDebugEnabled() ? ", {c.itemId}, {v.item_id}" : "")
                        .append("%n")
                        .append("from {vvcmodel.configuration c}%n")
                        .append("join {vvcmodel.component o} on {c.component.itemId} = {o.itemId}%n")
                        .append("join {repository.version v} on {c.itemId} = {v.config_id}%n")
                        .append("where {v.item_id} in %s")
                        .append(componentIdsSize > 0 ? " and {o.itemId} not in %s" : "").append("%n")
                        .toString();
        
        // Each %s becomes a placeholder list, item ids first, then component ids; the binding loop
        // below sets values in that same order.
        sql = componentIdsSize > 0
				? String.format(sql, inArgList(itemIds.size()), inArgList(componentIds.size()))
                : String.format(sql, inArgList(itemIds.size()));
        
        sql = queryRewriter.rewriteQuery(sql);

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int i = 1;
            for (UUID itemId : itemIds) {
                ps.setString(i++, itemId.getUuidValue());
            }
            if (componentIds != null) {
                for (UUID itemId : componentIds) {
                    ps.setString(i++, itemId.getUuidValue());
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID componentId = UUID.valueOf(rs.getString(1));
					// Adding to componentIds here also excludes each found component from later
					// batches, since the set is bound into their "not in" clause.
					boolean added = componentIds.add(componentId);
					if (added && log.isDebugEnabled()) {
						UUID configurationId = UUID.valueOf(rs.getString(2));
						UUID itemId = UUID.valueOf(rs.getString(3));
						debug("  Found component %s with concept %s in configuration %s.", componentId, itemId, configurationId);

					}
				}
			}
		}
	}

	private void addComponentsContainingItems(Connection connection, Set<UUID> itemIds, Set<UUID> componentIds)
			throws SQLException, InternalRepositoryException {
        Preconditions.checkArgument(connection != null);
        Preconditions.checkArgument(itemIds != null);
        Preconditions.checkArgument(componentIds != null && componentIds.size() <= 1000);

        // A set that already fits in one batch is passed on as is, with no copying.
        if (itemIds.size() <= 1000) {
            addComponentsContainingItemsBatch(connection, itemIds, componentIds);
            return;
        }

        Set<UUID> itemIdsBatch = new HashSet<UUID>(1000);
        for (UUID itemId : itemIds) {
            itemIdsBatch.add(itemId);
            // componentIds grows as batches find components, so it can exceed the 1000 limit
            // checked by the batch method on a later call.
            if (itemIdsBatch.size() == 1000) {
                addComponentsContainingItemsBatch(connection, itemIdsBatch, componentIds);
                itemIdsBatch.clear();
            }
        }
        if (!itemIdsBatch.isEmpty()) {
            addComponentsContainingItemsBatch(connection, itemIdsBatch, componentIds);
        }
    }

    private Set<UUID> getItemIds(Collection<? extends IItemHandle> itemHandles) {
        // Empty input returns an immutable shared set, so callers must not add to the result.
        if (itemHandles.isEmpty()) {
            return Collections.emptySet();
        }
        Set<UUID> itemIds = new HashSet<UUID>(itemHandles.size());
        for (IItemHandle itemHandle : itemHandles) {
            itemIds.add(itemHandle.getItemId());
        }
        return itemIds;
    }

    private Set<IComponentHandle> getComponentHandles(Collection<UUID> componentItemIds) {
        // Like getItemIds, an empty input gives an immutable set; otherwise a new mutable
        // ItemHandleSet is returned.
        if (componentItemIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<IComponentHandle> componentHandles = new ItemHandleSet(componentItemIds.size());
        for (UUID componentItemid : componentItemIds) {
            componentHandles.add((IComponentHandle)(IComponent.ITEM_TYPE.createItemHandle(componentItemid, null)));
        }
        return componentHandles;
    }

    /**
     * Given a set of item handles, this method returns a subset of the set, whose items are not in the component
     * passed as parameter. The items are checked in batches of 1000.
     * 
     * @param component the component that defines the scope for the query.
     * @param itemHandles the set of items being asked about.
     * @return a {@link Set} of the given item handles whose items are not in the component
     * @throws TeamRepositoryException
     */
    public Set<IConfigurationAwareItemHandle> getItemsNotInComponent(Connection connection, IComponentHandle component,
                                                                        Set<IConfigurationAwareItemHandle> itemHandles)
                                                                                throws TeamRepositoryException {

        // An empty input returns an immutable empty set without querying the database.
        if (itemHandles.isEmpty()) {
            debug("Calculating item handles not in component %s: <none>; returning empty set", component);
            return Collections.emptySet();
        }

        debug(itemHandles, "Calculating concepts not in component %s:", component);

        // Up to 1000 handles run as one batch and return its result directly; larger sets are
        // split into chunks of 1000 and their results are merged.
        if (itemHandles.size() <= 1000) {
            Set<IConfigurationAwareItemHandle> itemsNotInComponent =
                    getItemsNotInComponentBatch(connection, component, itemHandles);
            debug(itemsNotInComponent, "Calculated items:");
            return itemsNotInComponent;
        }

        Set<IConfigurationAwareItemHandle> allItemsNotInComponent = new ItemHandleSet();

        Set<IConfigurationAwareItemHandle> batchItemsNotInComponent =
                new ItemHandleSet(1000);
        for (IConfigurationAwareItemHandle iConfigurationAwareItemHandle : itemHandles) {
            batchItemsNotInComponent.add(iConfigurationAwareItemHandle);
            if (batchItemsNotInComponent.size() == 1000) {
                allItemsNotInComponent.addAll(getItemsNotInComponentBatch(connection, component, batchItemsNotInComponent));
                batchItemsNotInComponent.clear();
            }
        }
        if (!batchItemsNotInComponent.isEmpty()) {
            allItemsNotInComponent.addAll(getItemsNotInComponentBatch(connection, component, batchItemsNotInComponent));
            batchItemsNotInComponent.clear();
        }
        debug(allItemsNotInComponent, "Calculated concepts:");
        return allItemsNotInComponent;
    }

}
