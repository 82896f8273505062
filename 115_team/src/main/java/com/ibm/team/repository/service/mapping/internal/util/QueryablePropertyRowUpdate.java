/*
 * Sets the URL of the queryable mapping row whose JPI matches, run as a data-access row with no
 * item handle.
 */
package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Sets the URL of one queryable JPI mapping.
 */
public class QueryablePropertyRowUpdate extends AbstractRow {

	/**
	 * The names in braces are logical, which is why the statement needs rewriting before it runs.
	 */
	private static final String UPDATE_SQL = "Update {REPOSITORY.QUERYABLE_JPI_MAPPING} Set {URL} = ? Where {JPI} = ?"; //$NON-NLS-1$

	private final String jpi;
	private final String url;

	public QueryablePropertyRowUpdate(String jpi, String url) {
		super((ItemHandle) null);
		this.jpi = jpi;
		this.url = url;
	}

	public String getSQL() {
		return UPDATE_SQL;
	}

	@Override
	public boolean needsRewrite() {
		return true;
	}

	/**
	 * The binding order follows the placeholders: the new URL is the first ?, and the JPI in the
	 * WHERE clause is the second.
	 */
	public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
		setString(ps, "URL", 1, url); //$NON-NLS-1$
		setString(ps, "JPI", 2, jpi); //$NON-NLS-1$
	}

	@Override
	public void validateResult(int result) throws TeamRepositoryException {
		// The count of changed rows goes to the base row's oneOrNotFound check.
		oneOrNotFound(result);
	}
}
