package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * For databases that keep URL attributes as hashes (the provider's <code>needsUrlHashes</code>):
 * turns the values of a hashed URL column into the SHA-1 hashes of the values, and gives each value
 * its queryable mapping with that hash (column <code>JPI_SHA1</code>), so a query joins the column
 * to the mapping by the hash. Values that already are hashes are left alone.
 */
public class QueryableItemURLUpdateHelper extends AbstractQueryableJPIMappingHelper {

	/**
	 * A value of exactly 40 hex digits, in either case, counts as a hash already and is skipped,
	 * so running execute again does not hash a hash.
	 */
	private static final Pattern SHA1_HEX = Pattern.compile("[0-9a-fA-F]{40}"); //$NON-NLS-1$
	private static final String JPI_SHA1 = "JPI_SHA1"; //$NON-NLS-1$

	private final MediatorDependencies mediatorDependencies;
	private final String jpiMappingTable;
	private final String jpiColumn;
	private final String urlColumn;

	/**
	 * @param jpiMappingTable the qualified name of the table of the JPI mapping items
	 */
	public QueryableItemURLUpdateHelper(MediatorDependencies mediatorDependencies, String jpiMappingTable, String jpiColumn, String urlColumn) {
		this.mediatorDependencies = mediatorDependencies;
		this.jpiMappingTable = jpiMappingTable;
		this.jpiColumn = jpiColumn;
		this.urlColumn = urlColumn;
	}

	@Override
	public boolean isHelperForHashURLs() {
		return true;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies dependencies, String tableName, String columnName)
			throws TeamRepositoryException {
		// Null dependencies fall back to the ones given when the helper was made.
		MediatorDependencies deps = dependencies != null ? dependencies : this.mediatorDependencies;
		// All values are read and the select is closed before any update, so the updates never
		// change rows the open select is still reading.
		List<String> values = new ArrayList<String>();
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT DISTINCT " + columnName + " FROM " + tableName + " WHERE " + columnName + " IS NOT NULL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			try {
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String value = rs.getString(1);
						if (!SHA1_HEX.matcher(value).matches()) {
							values.add(value);
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
		// For each value, the mapping is written before the column is rewritten, because after
		// that the plain value is gone from the column. The mapping keeps the plain value as JPI
		// and the hash in JPI_SHA1.
		for (String value : values) {
			String hash = HashUtil.getHashValue(value);
			int updated = executeUpdate(connection, deps, "UPDATE " + QUERYABLE_JPI_MAPPING + " SET " + JPI_SHA1 + " = ? WHERE " + JPI + " = ?", hash, value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			// No queryable mapping for the value yet, so one is inserted with the URL of its JPI
			// mapping item, or the value itself.
			if (updated == 0) {
				String url = mappedUrl(connection, value);
				executeUpdate(connection, deps, "INSERT INTO " + QUERYABLE_JPI_MAPPING + " (" + JPI + ", " + URL + ", " + JPI_SHA1 + ") VALUES (?, ?, ?)", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						value, url, hash);
			}
			executeUpdate(connection, deps, "UPDATE " + tableName + " SET " + columnName + " = ? WHERE " + columnName + " = ?", hash, value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
	}

	/**
	 * @return the URL the JPI mapping items give the value, or the value itself
	 */
	private String mappedUrl(Connection connection, String value) throws TeamRepositoryException {
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT " + urlColumn + " FROM " + jpiMappingTable + " WHERE " + jpiColumn + " = ?"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			try {
				ps.setString(1, value);
				ResultSet rs = ps.executeQuery();
				try {
					// Only the first row is used. No row means the value maps to itself.
					return rs.next() ? rs.getString(1) : value;
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}
}
