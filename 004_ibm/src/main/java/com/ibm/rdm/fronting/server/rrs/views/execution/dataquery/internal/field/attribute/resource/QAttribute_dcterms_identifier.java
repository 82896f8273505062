/*
 * Maps the artifact resource identifier, a numeric database ID, onto a repository query model and
 * a SQL model for selection and filtering. Reading a row yields a Long, which becomes a literal
 * binding when present. Filter values arrive as objects whose toString text is parsed with
 * Long.parseLong, so "42" or 42L work, while text such as "abc" throws NumberFormatException out
 * of the builder. On the repository model, comparison covers only equality and inequality, while
 * the SQL model also supports the four ordering comparisons. Both models build in-list filters,
 * and the SQL one can be negated.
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
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbsQAttr_DirectSelectable;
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
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;

import java.util.ArrayList;

/**
 * 'artifact.resource.identifier'
 *
 * Current limitations:
 *	1. Directly selectable
 *
 */
public class QAttribute_dcterms_identifier
extends AbsQAttr_DirectSelectable
implements IFieldValue_Comparable, IFieldValue_InValuesCheck
{

	public static IQSource appropriateQSource()
	{
		return QSource_ArtifactResource.instance();
	}
	
	public QAttribute_dcterms_identifier(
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
		// The row key is the dotted path from fieldName. A null Long means the row has no
		// identifier, so no binding is made.
		Long lId = dataRow.getLong(fieldName(queryModelProvider));
		if (lId != null)
			createResultLiteralBinding(result, lId);
	}
	
	public void sql_createResultBinding(QueryContext queryContext, Result result, SqlQueryResultRow resultRow)  {
		// Reads the value by SQL alias, and a null again produces no binding.
		Long lId = resultRow.getLong(getSqlAlias());
		if (lId != null)
			createResultLiteralBinding(result, lId);
	}

	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_Comparable					  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	public IPredicate buildFilter_Compare(DataQueryBuilder dataQueryBuilder, CompareOperation compareOperation, Object expressionToCompareWith) throws InvalidQueryStructureException {
		// The ID (DB_ID) is stored as a 'long' in both the predicate field and
		// the input arg:
		long nId = Long.parseLong(expressionToCompareWith.toString());
		// The parsed id is bound as a long argument rather than inlined. One equality predicate is
		// built before the switch so that both supported cases can reuse it.
		INumericInputArg intArg = dataQueryBuilder.newLongArg(nId);
		IPredicate eqIdPred = field(dataQueryBuilder.modelProvider())._eq(intArg);
		
		switch (compareOperation)
		{
			case EQUAL_TO:
				return eqIdPred;
				
			case NOT_EQUAL_TO:
				// Inequality is the negated equality predicate: id 42 with NOT_EQUAL_TO yields
				// not(id = 42).
				return eqIdPred
					._not();
				
			default:
				// On this path, ordering operators such as GREATER_THAN land here and raise an
				// internal server error, although the SQL path accepts them.
				throw RRSException.newInternalServerErrorException("Unimplemented ID comparison: " + compareOperation.toString());
		}
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_InValuesCheck				  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	public IPredicate buildFilter_InValues(DataQueryBuilder dataQueryBuilder, ListOfFilterValues listOfFilterValues, boolean bIgnoreInvalidValues)
		throws InvalidQueryStructureException
	{
		// The ID (DB_ID) is stored as a 'long' in both the predicate field and
		// the input arg:
		INumericInputArg[] arrInputArg = new INumericInputArg[listOfFilterValues.getListOfValueObjects().size()];
		
		// The array is sized to the value list, and the index fills it in list order, so each slot
		// holds one parsed id. For example, values "3" and "7" give two long args and the
		// predicate id in (3, 7).
		int nArrayIndex = 0;
		for (Object objValue : listOfFilterValues.getListOfValueObjects())
		{
			arrInputArg[nArrayIndex] = dataQueryBuilder.newLongArg(Long.parseLong(objValue.toString()));
			++nArrayIndex;
		}
		
		IPredicate inIdPred = field(dataQueryBuilder.modelProvider())._in(arrInputArg);
		
		return inIdPred;
	}

	/* ---------------------------------------------------------------------- *
	 * 								field									  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	protected INumericField field(IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException {
		// The id comes from the artifact model reached through the previous path item.
		return getArtifactQMFromPreviousPathItem(queryModelProvider).
				id();
	}

	public String fieldName(IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException {
		// Builds the data-row key from the previous item's field path plus the artifact id column
		// name; createResultBinding reads with this key.
		return QItem.path(
			previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider),
			DngQueryFieldNames.DBARTIFACT.id);
	}
	
	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_Comparable					  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	public SqlPredicate sql_buildFilter_Compare(SqlQueryBuilder qb, CompareOperation compareOperation, Object objExpressionToCompare)
			throws InvalidQueryStructureException {
		// The ID (DB_ID) is stored as a 'long' in both the predicate field and
		// the input arg:
		long nId = Long.parseLong(objExpressionToCompare.toString());
		// The id becomes one long parameter, which whichever comparison the switch picks then
		// uses.
		SqlQueryParameter sqIdParameter = qb.newLongParameter(nId);
		
		// Each case builds a fresh predicate on the SQL id field. NOT_EQUAL_TO is the negated
		// equality, and the four ordering cases map one-to-one onto the builder's comparison
		// methods, e.g. GREATER_THAN with 10 gives id > 10.
		switch (compareOperation) {
			case EQUAL_TO:
				return sql_field(qb.modelProvider()).
						isEqual(sqIdParameter);
			case NOT_EQUAL_TO:
				return sql_field(qb.modelProvider()).
						isEqual(sqIdParameter).not();
			case GREATER_THAN:
				return sql_field(qb.modelProvider()).
						isGreaterThan(sqIdParameter);
			case LESS_THAN:
				return sql_field(qb.modelProvider()).
						isLessThan(sqIdParameter);
			case GREATER_THAN_OR_EQUAL_TO:
				return sql_field(qb.modelProvider()).
						isGreaterThanOrEqual(sqIdParameter);
			case LESS_THAN_OR_EQUAL_TO:
				return sql_field(qb.modelProvider()).
						isLessThanOrEqual(sqIdParameter);
			default:
				throw RRSException.newInternalServerErrorException("Unimplemented ID comparison: " + compareOperation.toString());
	}
}
	
	/* ---------------------------------------------------------------------- *
	 * 								IFieldValue_InValuesCheck				  *
	 * ---------------------------------------------------------------------- */
	
	@Override
	public SqlPredicate sql_buildFilter_InValues(SqlQueryBuilder qb, ListOfFilterValues listOfFilterValues, boolean bIgnoreInvalidValues, boolean bNegativeFilter)
			throws InvalidQueryStructureException {
		// The list is pre-sized to the value count and gets one long parameter per value, in list
		// order.
		ArrayList<SqlQueryParameter> arrParams =
			new ArrayList<SqlQueryParameter>(
				listOfFilterValues.getListOfValueObjects().size());
		
		for (Object objValue : listOfFilterValues.getListOfValueObjects()) {
			// The ID (DB_ID) is stored as a 'long' in both the predicate field and
			// the input arg:
			long nId = Long.parseLong(objValue.toString());
			arrParams.add(qb.newLongParameter(nId));
		}
		
		SqlPredicate predInValues = 
			sql_field(qb.modelProvider()).
				inList(arrParams);
		 
		// When bNegativeFilter is set, the whole in-list is negated, so values 3 and 7 become
		// not(id in (3, 7)); this is how the negated in-values case is expressed.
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
