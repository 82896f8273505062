/*
 * Base for predicates on one field: it registers that field when tables are gathered, and reports
 * itself applicable only to the identical table object the field belongs to.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public abstract class SqlFieldPredicate extends SqlPredicate
{
	private final SqlQMField field;
	
	protected SqlFieldPredicate(SqlQMField field)
	{
		this.field = field;
	}
	
	public SqlQMField getField()
	{
		return field;
	}
	
	@Override
	protected void gatherQueryTables(SqlQueryTableSchema queryTableSchema)
	{
		queryTableSchema.registerField(field);
	}
	
	@Override
	protected boolean isApplicableToTable(SqlQMTable table)
	{
		if (table == field.getTable())
			return true;
		return false;
	}
}
