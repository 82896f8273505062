package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.util.ItemHandleSet;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.vvc.StateHandleSet;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration;
import com.ibm.team.repository.service.vvc.model.IComponentHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VersionTable
{
    private final IDbProvider provider;

    /*
     * Returns those of the given item handles (at most 1000) that have no version row
     * in any configuration of the given component.
     */
    private Set<IConfigurationAwareItemHandle> getItemsNotInComponentBatch(Connection connection,
                                                         IComponentHandle componentHandle,
                                                         Set<IConfigurationAwareItemHandle> itemHandles)
	throws TeamRepositoryException {
        // Each handle becomes one placeholder in the IN list, so callers must split larger sets
        // into batches of at most 1000.
        Preconditions.checkArgument(itemHandles.size() <= 1000);

        if (itemHandles.isEmpty()) {
            // nothing to do
            return Collections.emptySet();
        }

        String sql = rewriteQuery(
            "select distinct {v.item_id} from {vvcmodel.configuration c}%n" +
            "join {repository.version v} on {c.itemId} = {v.config_id}%n" +
            "where {c.component.itemId} = ?%n" +
            "and {v.item_id} in %s",
            inArgList(itemHandles.size()));

        // Keyed by item id, so handles that share an item id collapse into one entry. Ids returned
        // by the query are removed, and whatever is left is the result.
        Map<UUID, IConfigurationAwareItemHandle> itemsNotInComponent =
            new HashMap<UUID, IConfigurationAwareItemHandle>(itemHandles.size());
        for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
            itemsNotInComponent.put(itemHandle.getItemId(), itemHandle);
        }

        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            int argIndex = 1;
            // Binding order must match the placeholders: the component id first, then one item id
            // per handle in iteration order.
            ps.setString(argIndex++, componentHandle.getItemId().getUuidValue());
            for (IConfigurationAwareItemHandle itemHandle : itemHandles) {
                ps.setString(argIndex++, itemHandle.getItemId().getUuidValue());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    UUID itemId = UUID.valueOf(rs.getString(1));
                    itemsNotInComponent.remove(itemId);

                    // every item was found in the component, no need to read further rows
                    if (itemsNotInComponent.isEmpty()) {
                        return Collections.emptySet();
                    }
                }
                // the items not found in the component remain
                return new ItemHandleSet(itemsNotInComponent.values());
            }
        }
        catch (SQLException e) {
            throw TeamRepositoryExceptionHelper.wrapInternalException(e);
        }
    }

    /**
     * Returns the components having at least one configuration with a version row for any of the
     * given items. An empty input returns an empty set without touching the database.
     */
    public Set<IComponentHandle> getComponentsContainingItems(Connection connection, Set<IConfigurationAwareItemHandle> itemHandles)
		throws TeamRepositoryException 
	{
		Preconditions.checkArgument(connection != null);
		Preconditions.checkArgument(itemHandles != null);

		// validate and prepare the argument
		if (itemHandles.isEmpty()) {
			debug("Calculating components containing items: <none>; returning empty set");
			return Collections.emptySet();
		}
		// The query works on item ids only; state ids in the handles are not considered.
		Set<UUID> itemIds = getItemIds(itemHandles);

		Set<UUID> componentIds = new HashSet<UUID>();
 		try {
 		    debug(itemHandles, "Calculating components containing items:");
 			addComponentsContainingItems(connection, itemIds, componentIds);
 			debug(componentIds, "Calculated components:");
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		// The component ids found are turned back into handles; if no item is in any component,
		// the set is empty.
		return getComponentHandles(componentIds);
    }

    /**
     * Verifies that the given state handles are states of their items in the specified configuration.
     * @param connection
     * @param stateHandles The elements must not be null and must have both an item id and a state id.
     * @param configuration
     * @throws ItemNotFoundException for a state handle that is not found in the configuration
     * @throws IllegalArgumentException if an argument is invalid or the configuration type is not supported
     * @throws TeamRepositoryException
     */
    public <H extends IConfigurationAwareItemHandle> void verifyStateHandlesInConfiguration(Connection connection,
                                                                                     Collection<H> stateHandles,
                                                                                     Configuration configuration)
	throws TeamRepositoryException
	{
		Preconditions.checkArgument(connection != null, "connection must not be null");
		Preconditions.checkArgument(stateHandles != null, "stateHandles must not be null");
		Preconditions.checkArgument(configuration != null, "configuration must not be null");

		if (stateHandles.isEmpty()) {
	        return;
	    }

	    // Handles found by the query are removed; any that remain were not found.
	    StateHandleSet<H> expectedStateHandles = new StateHandleSet<H>();
	    for (H result : stateHandles) {
	    	Preconditions.checkArgument(result != null, "stateHandles must not contain null");
			Preconditions.checkArgument(result.getItemId() != null, "All stateHandles must have an itemId");
			Preconditions.checkArgument(result.hasStateId(), "All stateHandles must have a stateId");
	        expectedStateHandles.add(result);
	    }

	    String sql;
		// The configuration type picks the query text here and the argument binding below. The two
		// switches must list the same cases and bind in the same order as the placeholders.
		int configurationType = configuration.getType().getValue();
		switch (configurationType) {
		case 0:
			sql = rewriteQuery(
			    "select distinct {item_id}, {state_id}, {item_type_dbid} from {repository.version}\n" +
			    "where {config_id} = ? and {is_current} in (0,1) and {state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
		// Type 1 reads the parent configuration's rows, not its own, so the parent's id is bound
		// together with this configuration's creation time.
		case 1:
			// Only rows created up to the configuration's creation time in the parent configuration count.
			sql = rewriteQuery(
			    "select distinct {item_id}, {state_id}, {item_type_dbid} from {repository.version}\n" +
			    "where {config_id} = ? and {created} <= ? and {is_current} in (0,1) and {state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
		case 2:
		// Three ids are bound for this query, in order: this configuration, its parent, and this
		// configuration again for the not-exists subquery.
		case 3:
			// Rows of the configuration itself, plus rows of the parent configuration for items
			// that have no earlier row in the configuration.
			sql = rewriteQuery(
			    "select {v.item_id}, {v.state_id}, {v.item_type_dbid} from (\n" +
			    "    select distinct {vc.item_id}, {vc.state_id}, {vc.item_type_dbid} from {repository.version vc}\n" +
			    "    where {vc.config_id} = ? and {vc.is_current} in (0,1)\n" +
			    "  union\n" +
			    "    select distinct {vs.item_id}, {vs.state_id}, {vs.item_type_dbid} from {repository.version vs}\n" +
			    "    where {vs.config_id} = ? and {vs.is_current} in (0,1)\n" +
			    "    and not exists (select 1 from {repository.version vc}\n" +
			    "                    where {vc.config_id} = ? and {vc.item_id} = {vs.item_id} and {vc.created} < {vs.created})\n" +
			    ") V /*{repository.version v}*/\n" +
			    "where {v.state_id} in %s",
			    inArgList(stateHandles.size()));
			break;
        default:
            throw new IllegalArgumentException("Invalid configuration: " + configuration);
		}

		// By this point the first switch has already rejected unknown types, so the default below
		// only fires if the two switches drift apart.
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			int argIndex = 1;
			switch (configurationType) {
			case 0:
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				break;
			case 1:
				ps.setString(argIndex++, configuration.getParent().getItemId().getUuidValue());
				provider.setTimestampArg(ps, argIndex++, configuration.getCreationTime());
				break;
			case 2:
			case 3:
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				ps.setString(argIndex++, configuration.getParent().getItemId().getUuidValue());
				ps.setString(argIndex++, configuration.getItemId().getUuidValue());
				break;
	        default:
	            throw new IllegalStateException("Invalid configuration: " + configuration);
			}
		    // One state id is bound per handle, so the number of bound values equals
		    // inArgList(stateHandles.size()). Duplicate handles still take a placeholder each.
		    for (IItemHandle result : stateHandles) {
			    ps.setString(argIndex++, result.getStateId().getUuidValue());
            }
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					UUID itemId = UUID.valueOf(rs.getString(1));
					UUID stateId = UUID.valueOf(rs.getString(2));
                    ItemType itemType = ItemTypesToDBIDs.INSTANCE.getType(rs.getInt(3));

					// The handle is rebuilt from the row's item type, item id and state id so that
					// it matches an expected handle in the StateHandleSet and can be removed.
					IItemHandle stateHandle = itemType.createItemHandle(itemId, stateId);
                    expectedStateHandles.remove(stateHandle);
				}
            }

		}
		catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}

		// Only the first handle that was not found is reported, even if several are missing.
		if (!expectedStateHandles.isEmpty()) {
	        Object notFoundItem = expectedStateHandles.iterator().next();
	        throw new ItemNotFoundException((IItemHandle)notFoundItem);
	    }
    }

    /**
     * Finds change sets whose creation time is later than their earliest version row, or earlier
     * than the creation time of their parent stream's configuration. With failfast, the list
     * returned holds at most one id.
     */
    public List<UUID> getChangeSetsWithIncorrectCreationTime(Connection connection, boolean failfast)
		throws TeamRepositoryException
    {
        List<UUID> changeSetIds = new ArrayList<UUID>();
        // If a change set has no version rows, or its parent stream has no configuration row, that
        // subquery yields null. The comparison is then not true, and that side of the or does not
        // flag the change set.
        String sql = rewriteQuery(
            "select distinct {cs.itemId} from {vvcmodel.changeSet cs}" +
            " where {cs.creationTime} > (" +
                "\tselect min({v.created}) from {repository.version v} where {v.change_set_id} = {cs.itemId})" +
            " or {cs.creationTime} < (" +
                "\tselect {c.creationTime} from {vvcmodel.configuration c}" +
                " where {c.itemId} = {cs.parentStream.itemId})");

		try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                while (resultSet.next()) {
                    UUID changeSetId = UUID.valueOf(resultSet.getString(1));
					debug("Changeset itemId %s with incorrect creation timestamp", changeSetId);
                    changeSetIds.add(changeSetId);
                    if (failfast) {
                        return changeSetIds;
					}
                }
                return changeSetIds;
            }
        }
        catch (SQLException exception) {
            throw TeamRepositoryExceptionHelper.wrapException(exception);
        }
    }

	/**
	 * Returns every version row that belongs to an (item type, configuration, item, created) group
	 * in which more than one distinct state id shares the same created value. The caller owns the
	 * returned QueryFetchRows and its underlying statement.
	 */
	public QueryFetchRows getVersionsWithIdenticalTimestamps(Connection connection) throws SQLException {
    	String sql =
    		rewriteQuery(
    			"select {a.config_id}, {a.item_id}, {a.state_id}, {a.item_type_dbid}, {a.created}, {a.is_current} " +
    			  "from {repository.version a} where exists ( " +
    		      "select 1 from {repository.version b} " +
    		      "where {b.item_id} = {a.item_id} " +
    		        "and {b.config_id} = {a.config_id} " +
    		        "and {a.item_type_dbid} = {b.item_type_dbid} " +
    		        "and {a.created} = {b.created} " +
    		      "group by {b.item_type_dbid}, {b.config_id}, {b.item_id}, {b.created} " +
    		      "having count(distinct {b.state_id}) > 1 )");
    	Object[] parameters = new Object[]{};
    	int[] parameterTypes = new int[]{};
    	// Six output slots, one per selected column; entries left unset keep the default value 0.
    	int[] outputTypes = new int[6];
    	outputTypes[0] = java.sql.Types.INTEGER;
    	outputTypes[1] = java.sql.Types.INTEGER;
    	outputTypes[2] = java.sql.Types.INTEGER;
    	outputTypes[4] = 3;
		return new QueryFetchRows(connection, sql, parameterTypes, parameters, outputTypes, provider);
	}

	/**
	 * Deletes only rows that match all six column values exactly, and returns how many were
	 * removed (0 if none). dbid is unboxed, so it must not be null.
	 */
	public int deleteVersion(Connection conn, UUID itemId, UUID stateId, UUID configId, Integer dbid, Timestamp created, int isCurrent)
		throws TeamRepositoryException
	{
    	String sql = rewriteQuery(
			"delete from {repository.version} " +
			"where {item_id} = ? " + 
			"and {state_id} = ? " +
			"and {config_id} = ? " +
			"and {item_type_dbid} = ? " +
		    "and {created} = ? " +
			"and {is_current} = ?");
    	try (PreparedStatement ps = conn.prepareStatement(sql)) {
    		int col = 1;
			ps.setString(col++, itemId.getUuidValue());
			ps.setString(col++, stateId.getUuidValue());
			ps.setString(col++, configId.getUuidValue());
			ps.setInt(col++, dbid);
			// created must equal the stored value exactly for the row to match.
			provider.setTimestampArg(ps, col++, created);
			ps.setInt(col++, isCurrent);
			return ps.executeUpdate();
    	} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);    	    	
    	}
	}
	
	/**
	 * Moves the created value of the rows that match all six columns to newCreatedTimestamp, and
	 * returns the number of rows updated. dbid must not be null.
	 */
	public int updateVersion(Connection conn, Timestamp newCreatedTimestamp, UUID itemId, UUID stateId, UUID configId,
							 Integer dbid, Timestamp created, int isCurrent)
		throws TeamRepositoryException
	{
    	String sql = rewriteQuery(
			"update {repository.VERSION} set {created} = ? " +
			"where {item_id} = ? " + 
			"and {state_id} = ? " +
			"and {config_id} = ? " +
			"and {item_type_dbid} = ? " +
		    "and {created} = ? " +
			"and {is_current} = ?");
    	try (PreparedStatement ps = conn.prepareStatement(sql)) {
    		int col = 1;
			// The new timestamp is the first placeholder because the set clause comes before the
			// where clause.
			provider.setTimestampArg(ps, col++, newCreatedTimestamp);
			ps.setString(col++, itemId.getUuidValue());
			ps.setString(col++, stateId.getUuidValue());
			ps.setString(col++, configId.getUuidValue());
			ps.setInt(col++, dbid);
			provider.setTimestampArg(ps, col++, created);
			ps.setInt(col++, isCurrent);
			return ps.executeUpdate();
    	} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapException(e);    	    	
    	}
	}
	
	/**
	 * True when at least one version row of the item in the configuration has exactly this created
	 * value.
	 */
	public boolean doesVersionExistWithGivenTimestampInConfiguration(Connection connection, UUID itemId, Timestamp created, UUID configId)
		throws TeamRepositoryException
	{
		String sql =rewriteQuery(
			"select 1 from {repository.version a} " +
			"where {a.item_id} = ? and {a.created} = ? and {a.config_id} = ?");
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
		    ps.setString(1, itemId.getUuidValue());
		    provider.setTimestampArg(ps, 2, created);
		    ps.setString(3, configId.getUuidValue());
		    try (ResultSet rs = ps.executeQuery()) {
		        if (rs.next()) {
		            return true;
		        }
		        else {
		            return false;
		        }
		    }
		}
        catch (SQLException ex) {
            throw TeamRepositoryExceptionHelper.wrapException(ex);
        }
	}

	/**
	 * Returns all version rows for one item in one configuration, newest first by created.
	 */
	public QueryFetchRows getVersions(Connection connection, UUID configId, UUID itemId)
		throws SQLException
    {
    	String sql =
    	    rewriteQuery(
    	        "select {a.config_id}, {a.item_id}, {a.state_id}, {a.item_type_dbid}, " +
    	            "{a.created}, {a.is_current}, {a.prev_config_id}, "+
    	            " {a.change_set_id}, {a.contributor_id}, {a.current_uuid}, {a.ignored}, {a.internal} from {repository.version a}  " +
    	          "where {a.config_id} = ? and {a.item_id} = ? order by {a.created} desc");
    	Object[] parameters = new Object[]{configId, itemId};
    	int[] parameterTypes = new int[]{4, 4};
    	// Twelve output slots, one per selected column; slots that are not set stay 0.
    	int[] outputTypes = new int[12];
    	outputTypes[0] = java.sql.Types.INTEGER;
    	outputTypes[1] = java.sql.Types.INTEGER;
    	outputTypes[2] = java.sql.Types.INTEGER;
    	outputTypes[4] = 3;
    	outputTypes[6] = java.sql.Types.INTEGER;
    	outputTypes[7] = java.sql.Types.INTEGER;
    	outputTypes[8] = java.sql.Types.INTEGER;
    	outputTypes[9] = java.sql.Types.INTEGER;
    	return new QueryFetchRows(connection, sql, parameterTypes, parameters, outputTypes, provider);
    }
}
