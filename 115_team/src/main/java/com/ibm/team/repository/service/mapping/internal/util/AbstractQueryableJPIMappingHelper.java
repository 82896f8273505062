package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Work done for each URL attribute column of the item tables, when the queryable JPI mappings
 * (table <code>REPOSITORY.QUERYABLE_JPI_MAPPING</code>: JPI, URL) are loaded or changed. The
 * mediator walks the URL attribute columns of the components and calls {@link #execute} with each
 * table and column; helpers for hashed URLs get only the columns whose values are kept as hashes.
 */
public abstract class AbstractQueryableJPIMappingHelper {

	/** the queryable mapping table and its columns, as logical names for the query rewriter */
	protected static final String QUERYABLE_JPI_MAPPING = "{REPOSITORY.QUERYABLE_JPI_MAPPING}"; //$NON-NLS-1$
	/**
	 * Logical names in braces; executeUpdate has the query rewriter replace them with physical
	 * names.
	 */
	protected static final String JPI = "{JPI}"; //$NON-NLS-1$
	protected static final String URL = "{URL}"; //$NON-NLS-1$

	/**
	 * @return whether the helper works on the URL columns kept as hashes (rather than on all URL
	 *         columns)
	 */
	public boolean isHelperForHashURLs() {
		// False by default; helpers for hashed URL columns override this.
		return false;
	}

	/**
	 * Does the helper's work for one URL attribute column.
	 * @param tableName the qualified name of the table
	 * @param columnName the name of the URL column
	 */
	public abstract void execute(Connection connection, MediatorDependencies mediatorDependencies, String tableName, String columnName)
			throws TeamRepositoryException;

	/**
	 * Runs the update (logical names in braces) with the given parameter values.
	 * @return the number of rows changed
	 */
	protected static int executeUpdate(Connection connection, MediatorDependencies mediatorDependencies, String sql, Object... parameters)
			throws TeamRepositoryException {
		// Without a query rewriter, the SQL runs as given, braces included.
		String physical = mediatorDependencies.getQueryRewriter() == null ? sql : mediatorDependencies.getQueryRewriter().rewriteQuery(sql);
		try {
			PreparedStatement ps = connection.prepareStatement(physical);
			try {
				for (int i = 0; i < parameters.length; i++) {
					// JDBC parameter indexes start at 1.
					ps.setObject(i + 1, parameters[i]);
				}
				return ps.executeUpdate();
			} finally {
				// Closed even when the update fails. A SQLException is wrapped in a
				// TeamRepositoryException.
				ps.close();
			}
		} catch (SQLException e) {
			throw TeamRepositoryExceptionHelper.wrapInternalException(e);
		}
	}
}
