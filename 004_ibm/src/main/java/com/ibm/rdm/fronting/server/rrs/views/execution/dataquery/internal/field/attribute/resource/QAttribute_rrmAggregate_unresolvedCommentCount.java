/*
 * Makes an artifact's unresolved comment count available as a sortable query field, but it can
 * sort only through the SQL query path. The SQL alias is fixed once from the view binding name.
 * sql_setOrderBy resolves the artifact query model from the preceding path item, then adds an
 * order-by on that model's comment count column under this alias.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IQSource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QAttribute;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_ArtifactResource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;

public class QAttribute_rrmAggregate_unresolvedCommentCount
	extends QAttribute
	implements IFieldValue_Sortable
{
	/**
	 * Fields of this kind are read from the shared artifact resource source instance.
	 */
	public static IQSource appropriateQSource()
	{
		return QSource_ArtifactResource.instance();
	}

	private final String sSqlColumnAlias;
	
	public QAttribute_rrmAggregate_unresolvedCommentCount(
			String sFieldObject, IFieldPath pathItem_Previous, String sViewBindingName)
	{
		super(sFieldObject, pathItem_Previous);
		// The alias is computed once here, so every later getSqlAlias call returns the same name,
		// including the call used for ordering.
		this.sSqlColumnAlias = formatFieldAlias( sViewBindingName );
	}
	@Override
	public String getSqlAlias()
	{
		return sSqlColumnAlias;
	}
	@Override
	public void setOrderBy(DataQueryBuilder dataQueryBuilder, boolean bIsAscOrder) 
	{
		// Data-query sorting is refused outright; QuerySort.applySort reaches here, so only
		// sql_applySort can sort on this field.
		throw new UnsupportedOperationException(
				"This operation is to be used only with direct SQL queries, not data queries." );
	}

	@Override
	public void sql_setOrderBy(SqlQueryBuilder sqlQueryBuilder, boolean bIsAscOrder)
		throws InvalidQueryStructureException
	{
		DBArtifactSqlQM queryModel_Artifacts = 
				sql_getArtifactSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
		sqlQueryBuilder.sqlQuery().addOrderBy(
				queryModel_Artifacts.unresolvedCommentCount().commentCount(), getSqlAlias(), bIsAscOrder);
	}
}
