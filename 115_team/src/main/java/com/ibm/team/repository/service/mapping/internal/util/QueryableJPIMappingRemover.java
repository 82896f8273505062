/*
 * Deletes every row of the queryable JPI mapping table in one statement with no parameters, run as
 * a data-access row.
 */
package com.ibm.team.repository.service.mapping.internal.util;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Removes all queryable JPI mappings.
 */
public class QueryableJPIMappingRemover extends AbstractRow {

	private static final String DELETE_SQL = "Delete From {REPOSITORY.QUERYABLE_JPI_MAPPING}"; //$NON-NLS-1$

	public QueryableJPIMappingRemover() {
		// The null item handle is passed because the delete covers the whole table, not one item.
		super((ItemHandle) null);
	}

	public String getSQL() {
		return DELETE_SQL;
	}

	/**
	 * The table name is logical, in braces, so the statement must be rewritten to physical names
	 * before it runs.
	 */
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
