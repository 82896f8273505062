/*
 * Empties the whole blackboard replacement items table with one unparameterized delete, run
 * through the AbstractRow statement machinery.
 */
package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * Removes all rows from the blackboard replacement items table.
 */
@SuppressWarnings("restriction")
public class ReplacementItemRemover extends AbstractRow {

	/**
	 * Braces mark the table name for the query rewriter.
	 */
	private static final String deleteReplacementItems;
	
	static
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Delete from {");//$NON-NLS-1$
		buffer.append("BLACKBOARD.REPLACEMENT_ITEMS");//$NON-NLS-1$
		buffer.append("}");//$NON-NLS-1$
		deleteReplacementItems = buffer.toString();
	}
	
	public ReplacementItemRemover() {
		// Passing a null handle means this row is not tied to any item.
		super((ItemHandle) null);		
	}

	public String getSQL() {
		return deleteReplacementItems;
	}

	public void setParameters(PreparedStatement ps)
			throws TeamRepositoryException {
		// There are no parameters		
	}

	@Override
	public boolean needsRewrite() {
		// Returns true so the braced table name gets rewritten before execution.
		return true;
	}
	
	@Override
	public void validateResult(int result) throws TeamRepositoryException {
		// No validation
	}
}
