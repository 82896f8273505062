/*
 * Maps a titled resource's title onto a repository query model and a SQL model for selection and
 * filtering. Reading a row trims the title and adds a literal binding only when something
 * non-blank remains. Comparison filters on both models support only equality and inequality, and
 * they use the filter value's toString text without trimming it. In-list filters are built only
 * for SQL, where the values go into one string parameter list and the predicate can be negated;
 * the repository-model in-list method returns null.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource;

import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DngQueryFieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Comparable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_InValuesCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IQSource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbsQAttr_DirectSelectableString;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_ArtifactResource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IDataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfFilterValues;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParamList;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

/**
 * '<resource>.<titledResourceType>.title'
 */
public class QAttribute_dcterms_title_inArtifact
extends AbsQAttr_DirectSelectableString
implements IFieldValue_Comparable, IFieldValue_InValuesCheck
{

	public static IQSource appropriateQSource()
	{
		return QSource_ArtifactResource.instance();
	}
	
	public QAttribute_dcterms_title_inArtifact(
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
		// Trimming before the blank test normalizes padded or whitespace-only titles: "  Spec A "
		// binds as "Spec A", while "   " binds nothing.
		String sTitle = dataRow.getString(fieldName(queryModelProvider));
		if (sTitle != null)
		{
			sTitle = sTitle.trim();
			if (!CharUtil.isNullOrBlank(sTitle))
				createResultLiteralBinding(result, sTitle);
		}
	}
	
	public void sql_createResultBinding(QueryContext queryContext, Result result, SqlQueryResultRow resultRow)  {
		// Uses the same trim-and-skip rule as the data-row path, so both back ends bind the same
		// value for the same stored title.
		String sTitle = resultRow.getString(getSqlAlias());
		if (sTitle != null)
		{
			sTitle = sTitle.trim();
			if (!CharUtil.isNullOrBlank(sTitle))
				createResultLiteralBinding(result, sTitle);
		}
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_Comparable					  *
	 * ---------------------------------------------------------------------- */
	

	@Override
	public IPredicate buildFilter_Compare(DataQueryBuilder dataQueryBuilder, CompareOperation compareOperation, Object expressionToCompareWith) throws InvalidQueryStructureException
	{
		// The compared text is the object's toString as is; unlike the values read into result
		// bindings, it is not trimmed.
		String sTitle = expressionToCompareWith.toString();
		// TODO: How do we get the actual string to use for comparison with the
		// string arg? Do we need to do any processing?
		IStringInputArg stringArg = dataQueryBuilder.newStringArg(sTitle);
		// One equality predicate serves both supported cases, and NOT_EQUAL_TO wraps it in a
		// negation.
		IPredicate eqTitlePred = field(dataQueryBuilder.modelProvider())._eq(stringArg);
		
		switch (compareOperation)
		{
			case EQUAL_TO:
				return eqTitlePred;
				
			case NOT_EQUAL_TO:
				return eqTitlePred
					._not();
				
			default:
				// Ordering operators are rejected here with an internal server error.
				throw RRSException.newInternalServerErrorException("Unimplemented title comparison: " + compareOperation.toString());
		}
	}
	
	@Override
	public SqlPredicate sql_buildFilter_Compare(SqlQueryBuilder qb, CompareOperation compareOperation, Object objExpressionToCompare)
			throws InvalidQueryStructureException {
		String sTitle = objExpressionToCompare.toString();
		// The title is bound as a string parameter, and the equality predicate is built once so
		// that NOT_EQUAL_TO only has to negate it.
		SqlQueryParameter sqTitleParameter = qb.newStringParameter(sTitle);
		SqlPredicate predTitleEquals = sql_field(qb.modelProvider()).isEqual(sqTitleParameter);
		switch (compareOperation) {
			case EQUAL_TO:
				return predTitleEquals;
			case NOT_EQUAL_TO:
				return predTitleEquals.not();
			default:
				throw RRSException.newInternalServerErrorException("Unimplemented title comparison: " + compareOperation.toString());
		}
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								field									  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	protected IStringField field(IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException {
		// The repository-model field is the artifact model's title, reached from the previous path
		// item.
		return getArtifactQMFromPreviousPathItem(queryModelProvider).
				_title();
	}

	public String fieldName(IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException {
		// Builds the key createResultBinding reads from the data row: the previous item's field
		// path plus the artifact title column name.
		return QItem.path(
			previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider),
			DngQueryFieldNames.DBARTIFACT.title);
	}
	
	@Override
	public SqlQMField sql_field(ISqlQueryModelProvider modelProvider)
			throws InvalidQueryStructureException {
		// The SQL field is taken from the titled-resource model reached through the previous path
		// item, not from the artifact model used on the repository side.
		return sql_getTitledResourceSqlQMFromPreviousPathItem(modelProvider).
			title();
	}

	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_InValuesCheck				  *
	 * ---------------------------------------------------------------------- */

	@Override
	public IPredicate buildFilter_InValues(DataQueryBuilder dataQueryBuilder, ListOfFilterValues listValues, boolean bComplement) 
	{
		// No in-values filter is built for titles in this query model.
		return null;
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_InValuesCheck				  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	public SqlPredicate sql_buildFilter_InValues(SqlQueryBuilder qb, ListOfFilterValues listOfFilterValues, boolean bIgnoreInvalidValues, boolean bNegativeFilter)
			throws InvalidQueryStructureException {
		// All value objects go into one string parameter list made by the builder. For example,
		// values "A" and "B" give title in (A, B), or not(title in (A, B)) when bNegativeFilter is
		// set.
		SqlQueryParamList colExprList_forIncludedTitles = qb.newStringParameterList2(
			listOfFilterValues.getListOfValueObjects());
		
		SqlPredicate predInValues = 
			sql_field(qb.modelProvider()).
				inList(colExprList_forIncludedTitles);
		
		return bNegativeFilter ? predInValues.not() : predInValues;
	}

	/**
	 * The path for an NIN filter does not require an 'exists' filter.
	 */
	@Override
	public boolean mustAddExistsFilterForNegatedInValues()
	{
		return false;
	}
}
