package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.util.Arrays;

/**
 * Adds queryable JPI mappings for the values of a URL column that have none yet:
 * <ul>
 * <li>mappings of JPIs: a value that is the JPI of a JPI mapping item gets a row with the URL of
 * that mapping (only the JPIs given, when the helper is made with a list of new JPIs);</li>
 * <li>URL to URL (identity) mappings: a value that is no JPI of a mapping item gets a row mapping
 * it to itself, so queries going through the mapping table still find it.</li>
 * </ul>
 */
public class QueryableJPIMappingInsertHelper extends AbstractQueryableJPIMappingHelper {

	private final IDbProvider dbProvider;
	private final String jpiMappingTable;
	private final String jpiColumn;
	private final String urlColumn;
	private final boolean urlToUrlMappings;
	private final String[] newJPIMappings;

	/**
	 * @param jpiMappingTable the qualified name of the table of the JPI mapping items
	 * @param urlToUrlMappings whether the helper adds the URL to URL mappings (else the mappings
	 *            of JPIs)
	 */
	public QueryableJPIMappingInsertHelper(IDbProvider dbProvider, String jpiMappingTable, String jpiColumn, String urlColumn,
			boolean urlToUrlMappings) {
		this.dbProvider = dbProvider;
		this.jpiMappingTable = jpiMappingTable;
		this.jpiColumn = jpiColumn;
		this.urlColumn = urlColumn;
		this.urlToUrlMappings = urlToUrlMappings;
		this.newJPIMappings = null;
	}

	/**
	 * A helper adding the mappings of the given (newly mapped) JPIs only.
	 */
	public QueryableJPIMappingInsertHelper(IDbProvider dbProvider, String jpiMappingTable, String jpiColumn, String urlColumn,
			String[] newJPIMappings) {
		this.dbProvider = dbProvider;
		this.jpiMappingTable = jpiMappingTable;
		this.jpiColumn = jpiColumn;
		this.urlColumn = urlColumn;
		this.urlToUrlMappings = false;
		this.newJPIMappings = newJPIMappings;
	}

	@Override
	public void execute(Connection connection, MediatorDependencies mediatorDependencies, String tableName, String columnName)
			throws TeamRepositoryException {
		// Both statements skip values that already have a queryable mapping, so running the helper
		// again adds no duplicate rows. T is the table of the URL column in both.
		String notMappedYet = " AND NOT EXISTS (SELECT 1 FROM " + QUERYABLE_JPI_MAPPING + " Q WHERE Q." + JPI + " = T." + columnName + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (urlToUrlMappings) {
			// Each non-null value with no JPI mapping item is inserted once (DISTINCT), with the
			// value as its own URL.
			String sql = "INSERT INTO " + QUERYABLE_JPI_MAPPING + " (" + JPI + ", " + URL + ") SELECT DISTINCT T." + columnName + ", T." + columnName //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					+ " FROM " + tableName + " T WHERE T." + columnName + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + jpiMappingTable //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ " M WHERE M." + jpiColumn + " = T." + columnName + ")" + notMappedYet; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			executeUpdate(connection, mediatorDependencies, sql);
			return;
		}
		// The join with the mapping items gives each value the URL of its item. A null value never
		// equals a JPI, so no IS NOT NULL test is needed.
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(QUERYABLE_JPI_MAPPING).append(" (").append(JPI).append(", ").append(URL) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(") SELECT DISTINCT M.").append(jpiColumn).append(", M.").append(urlColumn).append(" FROM ").append(jpiMappingTable) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(" M, ").append(tableName).append(" T WHERE M.").append(jpiColumn).append(" = T.").append(columnName).append(notMappedYet); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// No parameters when every mapped value is considered.
		Object[] parameters = new Object[0];
		if (newJPIMappings != null) {
			// An empty list means no JPI is new. Returning here also keeps "IN ()", which SQL does
			// not allow, out of the statement.
			if (newJPIMappings.length == 0) {
				return;
			}
			sql.append(" AND M.").append(jpiColumn).append(" IN ("); //$NON-NLS-1$ //$NON-NLS-2$
			// One marker per JPI: 3 JPIs give "IN (?, ?, ?)".
			for (int i = 0; i < newJPIMappings.length; i++) {
				sql.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sql.append(')');
			// The JPIs as an Object[], bound in order to the markers above.
			parameters = Arrays.copyOf(newJPIMappings, newJPIMappings.length, Object[].class);
		}
		executeUpdate(connection, mediatorDependencies, sql.toString(), parameters);
	}

	IDbProvider getDbProvider() {
		return dbProvider;
	}
}
