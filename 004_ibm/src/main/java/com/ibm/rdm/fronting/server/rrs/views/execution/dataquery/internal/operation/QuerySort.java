/*
 * Holds one requested sort, a sortable field and its direction, and applies it to a data query or
 * a SQL query by handing it to the field. Equality and hashing use both the field and the
 * direction, so duplicate sorts compare equal.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;

public class QuerySort
{
	public QuerySort(IFieldValue_Sortable fvSortable, boolean bIsAscOrder)
	{
		this.fvSortable = fvSortable;
		this.bIsAscOrder = bIsAscOrder;
	}


	/**
	 * The alias is read from the field on each call, not stored.
	 */
	public String getFieldAlias() { return fvSortable.getSqlAlias(); }


	public boolean isAscOrder() { return bIsAscOrder; }


	public void applySort(DataQueryBuilder dataQueryBuilder) throws InvalidQueryStructureException
	{
		fvSortable.setOrderBy(dataQueryBuilder, bIsAscOrder);
	}
	
	
	public void sql_applySort(SqlQueryBuilder sqlQueryBuilder) throws InvalidQueryStructureException
	{
		fvSortable.sql_setOrderBy(sqlQueryBuilder, bIsAscOrder);
	}


	public int getApplicability()
	{
		return fvSortable.getFieldApplicability();
	}


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (bIsAscOrder ? 1231 : 1237);
		result = prime * result
				+ ((fvSortable == null) ? 0 : fvSortable.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QuerySort other = (QuerySort) obj;
		if (bIsAscOrder != other.bIsAscOrder)
			return false;
		// A null field equals only another null field; otherwise the field's own equals decides.
		if (fvSortable == null) {
			if (other.fvSortable != null)
				return false;
		} else if (!fvSortable.equals(other.fvSortable))
			return false;
		return true;
	}


	private final IFieldValue_Sortable fvSortable;
	private final boolean 	bIsAscOrder;
}
