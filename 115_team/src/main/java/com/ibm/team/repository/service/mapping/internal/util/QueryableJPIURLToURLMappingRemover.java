package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Removes the URL to URL (identity) queryable mappings: the rows whose JPI is their URL.
 */
public class QueryableJPIURLToURLMappingRemover extends AbstractRow {

	/**
	 * Deletes only the identity rows. A mapping of a JPI, whose URL differs from its JPI, stays. A
	 * row with a null URL never matches, because NULL = NULL is not true in SQL.
	 */
	private static final String DELETE_SQL = "Delete From {REPOSITORY.QUERYABLE_JPI_MAPPING} Where {JPI} = {URL}"; //$NON-NLS-1$

	public QueryableJPIURLToURLMappingRemover() {
		super((ItemHandle) null);
	}

	public String getSQL() {
		return DELETE_SQL;
	}

	@Override
	public boolean needsRewrite() {
		return true;
	}

	public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
		// no parameters
	}

	@Override
	public void validateResult(int result) throws TeamRepositoryException {
		// any number of mappings
	}
}
