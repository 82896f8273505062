package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Runs one of the database provider's statements that rewrite the URLs of the queryable JPI
 * mappings for a mapping event. The statements name the mapping event by parameters: each
 * <code>?</code> of the statement is bound to the mapping event id. Any number of rows may change.
 */
public class QueryableJPIMappingUpdater extends AbstractRow {

	private final String sql;
	private final String mappingEventId;

	public QueryableJPIMappingUpdater(String sql, String mappingEventId) {
		super((ItemHandle) null);
		this.sql = sql;
		this.mappingEventId = mappingEventId;
	}

	public String getSQL() {
		return sql;
	}

	@Override
	public boolean doNotBatch() {
		return true;
	}

	public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
		// Every marker gets the same event id, so a provider statement may name the event as often
		// as it needs.
		int count = countParameters(sql);
		for (int i = 1; i <= count; i++) {
			setString(ps, "MAPPING_EVENT_ID", i, mappingEventId); //$NON-NLS-1$
		}
	}

	@Override
	public void validateResult(int result) throws TeamRepositoryException {
		// the statement changes the mappings under the renamed URLs, however many there are
	}

	/**
	 * The parameter markers of the statement: the <code>?</code> outside quoted literals.
	 */
	static int countParameters(String sql) {
		int count = 0;
		boolean inLiteral = false;
		// Only single quotes are tracked. A doubled quote toggles twice, so "A = ? AND B =
		// 'it''s?'" counts 1 marker.
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inLiteral = !inLiteral;
			} else if (c == '?' && !inLiteral) {
				count++;
			}
		}
		return count;
	}
}
