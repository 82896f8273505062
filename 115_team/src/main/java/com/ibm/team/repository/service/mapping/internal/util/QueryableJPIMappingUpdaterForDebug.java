package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.TeamRepositoryExceptionHelper;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.MediatorDependencies;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs one of the database provider's selects of the new URLs of the queryable JPI mappings for a
 * mapping event (rows: JPI, new URL, in the order of the event's URL changes), so the mappings can
 * be updated one by one. Each <code>?</code> of the select is bound to the mapping event id.
 */
public class QueryableJPIMappingUpdaterForDebug {

	private final String sql;
	private final String mappingEventId;

	public QueryableJPIMappingUpdaterForDebug(String sql, String mappingEventId) {
		this.sql = sql;
		this.mappingEventId = mappingEventId;
	}

	/**
	 * @return the new URL of each JPI; where several URL changes of the event match a JPI, the
	 *         first one (as the update statements do)
	 */
	public Map<String, String> execute(IDbProvider dbProvider, Connection connection, MediatorDependencies mediatorDependencies)
			throws TeamRepositoryException {
		// Keeps the row order, so callers apply the new URLs in the order of the event's URL
		// changes.
		Map<String, String> jpiToUrl = new LinkedHashMap<String, String>();
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			try {
				// Markers are counted the same way as in the update statements, and each is bound
				// to the event id.
				int count = QueryableJPIMappingUpdater.countParameters(sql);
				for (int i = 1; i <= count; i++) {
					ps.setString(i, mappingEventId);
				}
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						String jpi = rs.getString(1);
						// Later rows for a JPI are ignored, so the first URL change matching it
						// wins.
						if (!jpiToUrl.containsKey(jpi)) {
							jpiToUrl.put(jpi, rs.getString(2));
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
		return jpiToUrl;
	}
}
