/*
 * Maps the artifact resource description attribute onto two query back ends. In the repository
 * query model, field reaches the artifact model's description, and fieldName builds the dotted
 * path used to read it from a data row. In the SQL model, sql_field reaches the description
 * through the titled-resource model, and the value is read back by its SQL alias. Both
 * createResultBinding methods turn a non-null string into a literal binding on the result.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource;

import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DngQueryFieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IQSource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbsQAttr_DirectSelectableString;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_ArtifactResource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IDataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.team.repository.common.query.ast.IStringField;

/**
 * 'artifact.resource.description'
 *
 * Current limitations:
 *	1. Directly selectable
 *
 */
public class QAttribute_dcterms_description
extends AbsQAttr_DirectSelectableString{

	/**
	 * Returns the artifact resource source from its instance() accessor; this is the source the
	 * attribute is tied to.
	 */
	public static IQSource appropriateQSource()
	{
		return QSource_ArtifactResource.instance();
	}
	
	public QAttribute_dcterms_description(
			String sFieldObject,
			IFieldPath pathItem_Previous,
			String sViewBindingName
			)
	{
		super(
			sFieldObject,
			pathItem_Previous,
			sViewBindingName
			);
	}

	/* ---------------------------------------------------------------------- *
	 * 								IResultBindingMaker						  *
	 * ---------------------------------------------------------------------- */

	public void createResultBinding(IQueryModelProvider queryModelProvider, QueryContext queryContext, Result result, IDataRowWrapper dataRow) throws InvalidQueryStructureException {
		// The key is the same path fieldName builds, so changing that path changes which value is
		// read here. A null value adds no binding, and the result then lacks a description for
		// that row.
		String sDescription = dataRow.getString(fieldName(queryModelProvider));
		if (sDescription != null)
			createResultLiteralBinding(result, sDescription);
	}
	
	public void sql_createResultBinding(QueryContext queryContext, Result result, SqlQueryResultRow resultRow)  {
		// The SQL path reads the value by its select alias rather than by field path. As on the
		// other path, a null leaves the result without a description binding.
		String sDescription = resultRow.getString(getSqlAlias());
		if (sDescription != null)
			createResultLiteralBinding(result, sDescription);
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								field									  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	protected IStringField field(IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException {
		return getArtifactQMFromPreviousPathItem(queryModelProvider).
				_description();
	}

	public String fieldName(IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException {
		// Joins the previous path item's field-name path for this field object with the artifact
		// description column name, giving the key createResultBinding reads from the data row.
		return QItem.path(
			previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider),
			DngQueryFieldNames.DBARTIFACT.description);
	}
	
	@Override
	public SqlQMField sql_field(ISqlQueryModelProvider modelProvider)
			throws InvalidQueryStructureException {
		return sql_getTitledResourceSqlQMFromPreviousPathItem(modelProvider).
			description();
	}
}
