package com.ibm.team.repository.service.internal.dataaccess;

import com.google.common.base.Preconditions;
import com.ibm.team.repository.common.IConfigurationAwareItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService.ConfigurationAndTimestamp;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.counters.CounterHelper;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.vvc.InvalidConfigurationException;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class VersionTable {

	private final IDbProvider provider;
	private final Table versionTable;
	private final ICounterService counterService;

	/**
	 * Finds the version row for the given item state that was visible in the baseline of the given
	 * parent stream at the given time.
	 */
	private RowData getRowDataForItemStateInBaseline(Connection conn, IConfigurationAwareItemHandle stateHandle, String parentStreamId, Timestamp timestamp)
			throws SQLException, InternalRepositoryException {
		// Each provider supplies its own way of limiting rows, either a top-N hint after "select"
		// or a fetch-first clause at the end; both are placed in the query and at most one is
		// expected to be non-empty.
		String hint = provider.topNClause(1);
		String fetchFirstNRowsClause = provider.fetchFirstNRowsClause(1);
		// Selects the newest row for this item state in the parent stream created at or before the
		// baseline time; ordering by CREATED descending with a single-row limit makes that row the
		// one in effect at the baseline.
		String getExistingRowSQL = String.format(
				"select %s%s from %s where %s=? and %s=? and %s=? and %s=? and %s<=? and %s in (0,1) order by %s desc %s",
				hint, sqlGenRowDataAllColumnsForSelect(), versionTable.getQualifiedName(),
				getTableColumnName("ITEM_ID"),
				getTableColumnName("STATE_ID"),
				getTableColumnName("ITEM_TYPE_DBID"),
				getTableColumnName("CONFIG_ID"),
				getTableColumnName("CREATED"),
				getTableColumnName("IS_CURRENT"),
				getTableColumnName("CREATED"),
				fetchFirstNRowsClause);
		try (PreparedStatement ps = conn.prepareStatement(getExistingRowSQL);) {
			ps.setString(1, stateHandle.getItemId().getUuidValue());
			ps.setString(2, stateHandle.getStateId().getUuidValue());
			ps.setInt(3, getItemTypeDbid(stateHandle));
			ps.setString(4, parentStreamId);
			// The timestamp is set through the provider rather than directly so that each database
			// gets the timestamp form it expects.
			provider.setTimestampArg(ps, 5, timestamp);
			try (ResultSet rs = ps.executeQuery();) {
				// Expects at most one row because of the single-row limit.
				return getRowDataFromSingleResultSet(rs);
			}
		}
	}

	/**
	 * Inserts one version row for a stream or change set.
	 */
	private void insertStreamOrChangeSetRow(Connection conn, String itemId, String stateId, String streamId,
			String changeSetId, String contributorId, Timestamp created, String currentRowId, boolean isCurrent,
			boolean isDeleted, int itemTypeDbid) throws SQLException, TeamRepositoryException {
		String insertSql = getSqlInsertStreamRow();
		try (PreparedStatement ps = conn.prepareStatement(insertSql);) {
			// Parameter order must match the column order in the insert statement from
			// getSqlInsertStreamRow.
			int index = 1;
			ps.setString(index++, itemId);
			ps.setString(index++, stateId);
			ps.setString(index++, streamId);
			ps.setString(index++, changeSetId);
			ps.setString(index++, contributorId);
			provider.setTimestampArg(ps, index++, created);
			ps.setString(index++, currentRowId);
			ps.setBoolean(index++, isCurrent);
			ps.setBoolean(index++, isDeleted);
			ps.setInt(index++, itemTypeDbid);
			int rowCount = ps.executeUpdate();
			// Exactly one row must be inserted; any other count is reported as an error rather
			// than being ignored.
			if (rowCount != 1) {
				throw new TeamRepositoryException("Unexpected row count: " + rowCount);
			}
		}
	}

	/**
	 * Clears the current flag on the item's current row in the given stream. Returns true when one
	 * row was changed and false when none was; SQL errors are wrapped as internal exceptions.
	 */
	private boolean removeCurrentFlagFromState(IConfigurationAwareItemHandle stateHandle, UUID streamId,
			Connection conn) throws InternalRepositoryException {
		// A fresh row id is written in the same update that clears the current flag, so the
		// cleared row gets an id of its own.
		String newRowId = UUID.generate().getUuidValue();
		try (PreparedStatement s = conn.prepareStatement(getSqlUpdateCurrentFlag())) {
			int index = 1;
			s.setString(index++, newRowId);
			s.setString(index++, stateHandle.getItemId().getUuidValue());
			s.setInt(index++, getItemTypeDbid(stateHandle));
			s.setString(index++, streamId.getUuidValue());
			int rowCount = s.executeUpdate();
			// A count of 0 means the item had no current row in the stream, and the method returns
			// false. More than one means the table broke the rule that each item has one current
			// row per stream.
			switch (rowCount) {
			case 0:
				return false;
			case 1:
				break;
			default:
				throw new InternalRepositoryException("Should not be two current states; found " + rowCount);
			}
		} catch (SQLException ex) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
		}
		return true;
	}

	/**
	 * Gets the total number of versions in the configuration.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of versions in the configuration.
	 * @throws TeamRepositoryException repository exception
	 * @throws InvalidConfigurationException if the configuration is not a supported type.
	 */
	public int getTotalVersionsInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		// Runs inside CounterHelper so the call is recorded under this class and method name in
		// the counter service.
		return CounterHelper.call(counterService, "VersionTable", "getTotalVersionsInConfiguration", new CounterHelper.Callable<Integer, TeamRepositoryException>() {
			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int totalVersions = 0;

				try {
					totalVersions = getTotalVersionsInConfigurationForTable(connection, configuration);
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				return totalVersions;
			}
		});
	}

	/**
	 * Gets the total number of versions in the configuration by querying
	 * the version table.
	 * @param connection The connection.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of versions in the configuration.
	 * @throws SQLException database exception
	 * @throws InvalidConfigurationException if the configuration is not a supported type.
	 */
	private int getTotalVersionsInConfigurationForTable(Connection connection, IConfiguration configuration) throws SQLException, InvalidConfigurationException {

		int totalVersions = 0;

		// A baseline has no rows of its own; its versions are counted from the parent stream's
		// rows up to the baseline's creation time.
		if (configuration.isBaseline()) {
			totalVersions = getTotalVersionsInBaselineForTable(connection, configuration);
		} else if (configuration.isStream() || configuration.isChangeSet()) {
			// For stream and change set configurations, we use an SQL query against the
			// version table.
			totalVersions = getTotalVersionsInStreamOrChangeSetForTable(connection, configuration);
		} else {
			// Not supported
			throw InvalidConfigurationException.unsupportedType(configuration);
		}


		return totalVersions;
	}

	/**
	 * Gets the earliest timestamp in the configuration.
	 * @param connection Connection, must not be null.
	 * @param configuration Configuration, must not be null.
	 * @return the earliest timestamp, or null if the configuration is empty.
	 * @throws IllegalArgumentException If the configuration type is not supported.
	 * @throws TeamRepositoryException repository exception
	 */
	public Timestamp getEarliestTimestampInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getEarliestTimestampInConfiguration", new CounterHelper.Callable<Timestamp, TeamRepositoryException>() {
			@Override
			public Timestamp call(CounterHelper helper) throws TeamRepositoryException {
				// Only the connection is checked before the counted call; the configuration is
				// checked here, inside it.
				Preconditions.checkArgument(configuration != null, "configuration must not be null");

				try {
					if (configuration.isStream() || configuration.isChangeSet()) {
						return getEarliestTimestampInStreamOrChangeSet(connection, configuration);
					} else if (configuration.isBaseline()) {
						return getEarliestTimestampInBaseline(connection, configuration);
					}
				} catch (SQLException e) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(e);
				}

				// Reached only when the configuration is none of stream, change set or baseline;
				// the branches above return for those types.
				throw new IllegalArgumentException("configuration must be a stream, baseline, or change set configuration");
			}
		});
	}

	/**
	 * Gets the earliest timestamp in the stream or change set.
	 * @param connection Connection, must not be null.
	 * @param streamOrChangeSet Stream or change set, must not be null.
	 * @return the earliest timestamp, or null if the configuration is empty.
	 * @throws SQLException database exception
	 * @throws IllegalArgumentException If the configuration is not a stream or change set.
	 */
	private Timestamp getEarliestTimestampInStreamOrChangeSet(Connection connection, IConfiguration streamOrChangeSet) throws SQLException {
		Preconditions.checkArgument(streamOrChangeSet != null, "streamOrChangeSet must not be null");
		Preconditions.checkArgument(streamOrChangeSet.isStream() || streamOrChangeSet.isChangeSet());

		try (PreparedStatement statement = connection.prepareStatement(rewriteQuery("select min({CREATED}) from {repository.VERSION} where {CONFIG_ID} = ?"));) {
			statement.setString(1, streamOrChangeSet.getItemId().getUuidValue());

			try (ResultSet result = statement.executeQuery();) {
				// min() always yields one row, so an empty configuration gives a SQL NULL there,
				// and the provider is expected to return that as null.
				if (result.next()) {
					return provider.getTimestamp(result, 1);
				}
			}
		}

		return null;
	}

	/**
	 * Gets the earliest time stamp in the baseline.
	 * @param connection Connection, must not be null.
	 * @param baseline Baseline, must not be null.
	 * @return the earliest timestamp in the baseline.
	 * @throws SQLException database exception
	 * @throws IllegalArgumentException If the configuration is not a baseline.
	 */
	private Timestamp getEarliestTimestampInBaseline(Connection connection, IConfiguration baseline) throws SQLException {
		Preconditions.checkArgument(baseline != null, "baseline must not be null");
		Preconditions.checkArgument(baseline.isBaseline());

		try (PreparedStatement statement = connection.prepareStatement(rewriteQuery("select min({CREATED}) from {repository.VERSION} where {CONFIG_ID} = ? and {CREATED} <= ?"));) {
			// A baseline is read from its parent stream's rows created at or before the baseline's
			// creation time.
			statement.setString(1, baseline.getParent().getItemId().getUuidValue());
			provider.setTimestampArg(statement, 2, baseline.getCreationTime());

			try (ResultSet result = statement.executeQuery();) {
				if (result.next()) {
					return provider.getTimestamp(result, 1);
				}
			}
		}

		return null;
	}

	/**
	 * Gets the total number of non-deleted and deleted versions in the configuration.
	 * @param configuration Configuration, must not be null.
	 * @return the total number of non-deleted and deleted versions in the configuration.
	 * @throws TeamRepositoryException repository exception
	 */
	public int getActiveAndInactiveVersionsInConfiguration(final Connection connection, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getActiveAndInactiveVersionsInConfiguration", new CounterHelper.Callable<Integer, TeamRepositoryException>() {

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int allVersions = 0;

				try {
					// Unlike getTotalVersionsInConfiguration, an unsupported configuration type is
					// not rejected here and gives 0.
					if (configuration.isBaseline()) {
						allVersions = getTotalVersionsInBaselineForTable(connection, configuration);
					}

					if (configuration.isStream() || configuration.isChangeSet()) {
						// Uses the count query that includes deleted rows, whereas
						// getTotalVersionsInConfiguration counts with
						// getSqlCountRowsInStreamOrChangeSet.
						String sql = getAllSqlCountRowsInStreamOrChangeSet();
						allVersions = queryCount(connection, sql, configuration.getItemId().getUuidValue());
					}
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return allVersions;
			}
		});
	}

	/**
	 * Gets the total number of versions in the repository.
	 * @return the total number of versions in the repository.
	 * @throws TeamRepositoryException repository exception
	 */
	public int getTotalVersionsInRepository(final Connection connection) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getTotalVersionsInRepository", new CounterHelper.Callable<Integer, TeamRepositoryException>() {

			@Override
			public Integer call(CounterHelper helper) throws TeamRepositoryException {
				int totalVersions = 0;

				try {
					// A null argument leaves the statement without parameters, which matches a
					// whole-table count.
					totalVersions = queryCount(connection, getSqlCountRowsInVersionTable(), null);
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return totalVersions;
			}
		});
	}


	/**
	 * @param connection The connection.
	 * @param configuration The configuration to check.
	 * @return the total number of versions in the baseline.
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInBaselineForTable(Connection connection, IConfiguration configuration) throws SQLException {
		Timestamp baselineTimestamp = configuration.getCreationTime();

		return getTotalVersionsInBaselineForTable(connection, configuration.getParent().getItemId().getUuidValue(), baselineTimestamp, null);
	}

	/**
	 * @param connection The connection.
	 * @param configuration The configuration to check.
	 * @return the total number of versions in the stream or change set.
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInStreamOrChangeSetForTable(Connection connection, IConfiguration configuration) throws SQLException {
		String sql = getSqlCountRowsInStreamOrChangeSet();
		return queryCount(connection, sql, configuration.getItemId().getUuidValue());
	}

	/**
	 * Queries the count of rows
	 * @param connection the connection
	 * @param sql the query
	 * @param arg1 the UUID to query for.
	 * @return the count of all rows in the table for the UUID.
	 * @throws SQLException database exception
	 */
	private int queryCount(Connection connection, String sql, String arg1) throws SQLException {
		try (PreparedStatement s = connection.prepareStatement(sql);) {
			// A null arg1 means the query takes no parameter.
			if (arg1 != null) {
				s.setString(1, arg1);
			}
			try (ResultSet rs = s.executeQuery();) {
				// An aggregate count always returns one row, so the result of next() is not
				// checked.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * @param connection  The connection.
	 * @param parentStreamUUID the stream for the baseline
	 * @param timestamp the timestamp of the baseline
	 * @param itemTypesDbidsToExclude a list of item type dbids whose rows are excluded
	 *
	 * @return total number of rows for the baseline excluding rows matching the item type dbids
	 * @throws SQLException database exception
	 */
	private int getTotalVersionsInBaselineForTable(Connection connection, String parentStreamUUID, Timestamp timestamp, List<Integer> itemTypesDbidsToExclude) throws SQLException {
		try (PreparedStatement ps = connection.prepareStatement(getSqlCountRowsInBaseline(itemTypesDbidsToExclude));) {
			int index = 1;
			ps.setString(index++, parentStreamUUID);
			// The baseline count query uses the baseline timestamp twice, so it is bound twice in
			// a row. The excluded item type dbids follow in list order.
			provider.setTimestampArg(ps, index++, timestamp);
			provider.setTimestampArg(ps, index++, timestamp);
			// A null or empty exclusion list binds nothing further, which must match the SQL built
			// by getSqlCountRowsInBaseline for the same list.
			if (itemTypesDbidsToExclude != null && !itemTypesDbidsToExclude.isEmpty()) {
				for (int itemTypeDbId : itemTypesDbidsToExclude) {
					ps.setInt(index++, itemTypeDbId);
				}
			}

			try (ResultSet rs = ps.executeQuery();) {
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/**
	 * Returns the predecessor configurations for the given state, each paired with a timestamp which represents
	 * when the state got into that configuration. Rows without a predecessor configuration are skipped.
	 * @param connection The connection
	 * @param stateHandle The state
	 * @param configuration The configuration to search
	 * @return a list of configurations, containing the configuration and a timestamp.
	 * @throws TeamRepositoryException repository exception; an ItemNotFoundException if the state was not found
	 * in the configuration
	 */
	public List<ConfigurationAndTimestamp> getPredecessorConfigurations(final Connection connection, final IConfigurationAwareItemHandle stateHandle, final IConfiguration configuration) throws TeamRepositoryException {
		Preconditions.checkArgument(connection != null, "Connection must not be null");

		return CounterHelper.call(counterService, "VersionTable", "getPredecessorConfigurations", new CounterHelper.Callable<List<ConfigurationAndTimestamp>, TeamRepositoryException>() {

			@Override
			public List<ConfigurationAndTimestamp> call(CounterHelper helper) throws TeamRepositoryException {
				String sql;
				if (configuration.isBaseline()) {
					sql = getSqlFetchPreviousConfigIdForStateOnBaseline();
				} else if (configuration.isStreamOrAggregateStream()) {
					sql = getSqlFetchPreviousConfigIdForStateOnStream();
				} else if (configuration.isChangeSet()) {
					sql = getSqlFetchPreviousConfigIdForStateOnChangeSet();
				} else {
					throw InvalidConfigurationException.unsupportedType(configuration);
				}

				// Predecessor lists are expected to be short, so a small starting capacity is
				// used.
				List<ConfigurationAndTimestamp> configList = new ArrayList<ConfigurationAndTimestamp>(4);

				try {
					try (PreparedStatement ps = connection.prepareStatement(sql)) {
						int index = 1;
						ps.setString(index++, stateHandle.getStateId().getUuidValue());
						ps.setInt(index++, getItemTypeDbid(stateHandle));

						if (configuration.isBaseline()) {
							ps.setString(index++, configuration.getParent().getItemId().getUuidValue());
							provider.setTimestampArg(ps, index++, configuration.getCreationTime());
						} else if (configuration.isStreamOrAggregateStream()) {
							ps.setString(index++, configuration.getItemId().getUuidValue());
						} else {
							// Change sets bind their own id, then the parent's id, then their own
							// id again, matching the placeholders in the change-set query.
							assert configuration.isChangeSet();
							ps.setString(index++, configuration.getItemId().getUuidValue());
							ps.setString(index++, configuration.getParent().getItemId().getUuidValue());
							ps.setString(index++, configuration.getItemId().getUuidValue());
						}

						try (ResultSet rs = ps.executeQuery();) {
							// Tracks whether any row matched, separately from the result list,
							// because rows with a null predecessor add nothing to the list but
							// still show that the state is present.
							boolean foundAResult = false;
							while (rs.next()) {
								foundAResult = true;
								String prevConfigId = rs.getString(1);
								// A null predecessor means this row has no earlier configuration;
								// it is skipped rather than added.
								if (prevConfigId == null) {
									continue;
								}
								Timestamp ts = provider.getTimestamp(rs, 2);
								ConfigurationHandle handle = getHandleForConfigId(prevConfigId);
								ConfigurationAndTimestamp entry = new ConfigurationAndTimestamp(handle, ts);
								configList.add(entry);
							}
							// No rows at all means the state is not in the configuration; this
							// differs from an empty list, which means the state was found but has
							// no predecessors.
							if (!foundAResult) {
								throw new ItemNotFoundException("The state " + stateHandle + " was not found in the configuration " + configuration);
							}
						}
					}
				} catch (SQLException ex) {
					throw TeamRepositoryExceptionHelper.wrapInternalException(ex);
				}

				return configList;
			}
		});
	}
}
