/*
 * Exposes the item id of a resource reached through a field path, both as a selectable result
 * column and as a filter target. For SQL queries, sql_addSelectionElements selects the id column,
 * and it also selects an integer discriminator column when no item type was fixed at construction.
 * sql_createResultBinding later reads those columns from each row to build an item handle and turn
 * it into a fronting URI. When the previous item is a QReference, the reference found during
 * selection is kept in a field and read again for every row, so selection must run on the same
 * instance before any rows are bound. Filters take URIs or URI slugs and turn them into UUID
 * equality or IN predicates, in both the repository-model and the SQL form.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DngQueryFieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Comparable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_InValuesCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QReference;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IDataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IUuidInputArgList;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfFilterValues;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafRepTypeUtil;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParamList;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBResourceSqlQM;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.provider.IModelItemAdapter;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

public class QAttribute_itemId extends AbstractQAttr_DirectSelectableItemHandle
                               implements IFieldValue_InValuesCheck, IFieldValue_Comparable
{
  /**
   * Appended to this field's SQL alias to name the discriminator column; the same suffix must be
   * used when selecting the column and when reading it back.
   */
  private static final String ALIASPOSTFIX_Discriminator = "_DSCR"; //$NON-NLS-1$
  
  /**
   * When non-null, the item type is known up front and no discriminator column is selected or
   * read; when null, the type must come from the reference or from a discriminator in each row.
   */
  private final IItemType itemType;
  /**
   * Set only by sql_addSelectionElements when the previous item is a QReference, and read per row
   * by sql_createResultBinding; it stays null for the non-reference path.
   */
  private QReference.SqlReferenceItemId referenceItemId = null;

  /**
   * The itemType argument may be null, in which case the SQL path needs a discriminator column or
   * a reference with a fixed item type.
   */
  public QAttribute_itemId(String sFieldObject, IFieldPath pathItem_Previous, String sViewBindingName, IItemType itemType)
  {
    super(sFieldObject, pathItem_Previous, sViewBindingName);
    this.itemType = itemType;
  }
  
  /**
   * Leaves itemType null, so the SQL binding always works out the type from the reference or from
   * the discriminator column.
   */
  public QAttribute_itemId(String sFieldObject, IFieldPath pathItem_Previous, String sViewBindingName)
  {
    this(sFieldObject, pathItem_Previous, sViewBindingName, null);
  }

  /**
   * The repository-model path builds the URI from the data row using this field's dotted name; no
   * item type lookup happens here.
   */
  @Override
  public void createResultBinding(IQueryModelProvider queryModelProvider, QueryContext queryContext, Result result, IDataRowWrapper dataRow) throws InvalidQueryStructureException
  {
    // Create a hyperlink to the target resource
    createResultUriBinding(result, dataRow, fieldName(queryModelProvider));    
  }

  @Override
  public void sql_createResultBinding(QueryContext queryContext, Result result, SqlQueryResultRow resultRow)
  {
    // Picks the item type in this order: the constructor's itemType, then the reference's fixed
    // item type when it has no discriminator field, then the per-row discriminator value.
    UUID uuid;
    IItemType itemTypeForUuid = itemType;
    
    // A non-null reference means sql_addSelectionElements took the QReference branch, so the
    // columns it selected decide what can be read here.
    if (referenceItemId != null)
    {
      // The UUID is read under the plain alias in both branches; only the way the type is found
      // differs.
      uuid = resultRow.getUuid(getSqlAlias());
      if (itemTypeForUuid == null)
      {
        if (referenceItemId.getDiscriminatorField() == null)
        {
          // sql_addSelectionElements already rejects this case with
          // InvalidQueryStructureException, so reaching it here means selection did not run on
          // this instance.
          if (referenceItemId.getItemType() == null)
          {
            // Should not occur - Discriminator field or ItemType expected
            throw new IllegalStateException("Discriminator field or ItemType expected"); //$NON-NLS-1$
          }
          itemTypeForUuid = referenceItemId.getItemType();
        }
        else
        {
          // For example, with alias A the value is read from column A_DSCR and mapped through
          // JafRepTypeUtil.getItemType to an item type.
          Integer nDiscriminator =  resultRow.getInt(getSqlAlias() + ALIASPOSTFIX_Discriminator);
          // A null discriminator cannot be mapped to a type, so the row cannot become a URI and
          // binding stops with an exception.
          if (nDiscriminator ==  null)
          {
            // Should not occur - Discriminator is missing
            throw new RuntimeException("Discriminator is null"); //$NON-NLS-1$
          }
          itemTypeForUuid = JafRepTypeUtil.getItemType(nDiscriminator.intValue());  
        }
      }
    }
    else
    {
      uuid = resultRow.getUuid(getSqlAlias());
      if (itemTypeForUuid == null)
      {
        // On this path the discriminator was selected whenever itemType is null, because selection
        // throws unless the model is a DBResourceSqlQM.
        Integer nDiscriminator =  resultRow.getInt(getSqlAlias() + ALIASPOSTFIX_Discriminator);
        if (nDiscriminator ==  null)
        {
          // Should not occur - Discriminator is missing
          throw new RuntimeException("Discriminator is null"); //$NON-NLS-1$
        }
        itemTypeForUuid = JafRepTypeUtil.getItemType(nDiscriminator.intValue());  
      }
    }
    

    // Both services are fetched from the Activator on every call, so each row binding performs two
    // service lookups.
    IModelItemAdapter modelItemAdapter = (IModelItemAdapter) Activator.getInstance().getService(IModelItemAdapter.class);
    IModelItemHandleToUriConverter handleToUriConverter = (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
    
    // The UUID and resolved type form an item handle, which is adapted to a model item handle
    // before conversion to a fronting URI.
    IItemHandle itemHandle = itemTypeForUuid.createItemHandle(uuid, null);
    String sUri = handleToUriConverter.getFrontingUri(modelItemAdapter.getModelItemHandle(itemHandle));
    // A null URI leaves this row without a binding for the field and raises no error.
    if (sUri != null)
    {
      createResultUriBinding(result, sUri);
    }
  }
  
  /**
   * Adds the id column under this field's alias, plus the discriminator column under alias + _DSCR
   * when the type is not fixed, and records the reference used for later row binding.
   */
  @Override
  public void sql_addSelectionElements(SqlQueryBuilder sqlQueryBuilder) throws InvalidQueryStructureException
  {
    if (previousPathItem() instanceof QReference)
    {
      // Saved in the field so that sql_createResultBinding can tell later whether a discriminator
      // column exists for this alias.
      referenceItemId = ((QReference) previousPathItem()).sql_reference(getFieldObject(), sqlQueryBuilder.modelProvider());
      sqlQueryBuilder.sqlQuery().select(referenceItemId.getItemIdField(), getSqlAlias());
      
      // No discriminator column is selected when itemType is set, because the binding then never
      // reads one.
      if (itemType == null)
      {
        if (referenceItemId.getDiscriminatorField() == null)
        {
          // Failing at query build time keeps a query without any way to type its ids from running
          // at all.
          if (referenceItemId.getItemType() == null)
          {
            // Should not occur - Discriminator field or ItemType expected
            throw new InvalidQueryStructureException("Discriminator field or ItemType expected"); //$NON-NLS-1$
          }
        }
        else
        {
          sqlQueryBuilder.sqlQuery().select(referenceItemId.getDiscriminatorField(), getSqlAlias() + ALIASPOSTFIX_Discriminator);  
        }
      }
    }
    else
    {
      // Without a reference, the id comes straight from the query model the previous item resolves
      // to for this field object.
      DBCaaSqlQM sqlQM = previousPathItem().sql_fieldPath(getFieldObject(), sqlQueryBuilder.modelProvider());    
      sqlQueryBuilder.sqlQuery().select(sqlQM.itemId(), getSqlAlias());
      
      if (itemType == null)
      {
        // Only a resource SQL model offers a discriminator column, so any other model with an
        // unknown item type cannot be typed and is rejected.
        if (sqlQM instanceof DBResourceSqlQM)
        {
          sqlQueryBuilder.sqlQuery().select(((DBResourceSqlQM) sqlQM).discriminator(), getSqlAlias() + ALIASPOSTFIX_Discriminator);
        }
        else
        {
          // Should not occur - DBResourceSqlQM expected
          throw new InvalidQueryStructureException("DBResourceSqlQM expected"); //$NON-NLS-1$
        }
      }
    }
  }
  
  /**
   * Calls sql_reference again instead of reading the referenceItemId field, so it gives the id
   * field for filters whether or not selection has run.
   */
  @Override
  public SqlQMField sql_field(ISqlQueryModelProvider queryModelProvider) throws InvalidQueryStructureException
  {
    if (previousPathItem() instanceof QReference)
    {
      QReference.SqlReferenceItemId referenceItemId = ((QReference) previousPathItem()).sql_reference(getFieldObject(), queryModelProvider);
      return referenceItemId.getItemIdField();
    }
    else
    {
      DBCaaSqlQM sqlQM = previousPathItem().sql_fieldPath(getFieldObject(), queryModelProvider);
      return sqlQM.itemId();
    }
  }
  
  /**
   * Turns each filter value into a UUID slug in the query context, wraps all slugs in one UUID
   * list argument, and builds a single item-id IN predicate on the repository-model field.
   */
  @Override
  public IPredicate buildFilter_InValues(DataQueryBuilder dataQueryBuilder, ListOfFilterValues listOfFilterValues, boolean bAll) throws InvalidQueryStructureException
  {
    // Build a list of UUID slugs
    listOfFilterValues.buildListOfSlugsFromListOfValueObjects(dataQueryBuilder.queryContext());
    // One query argument to wrap ALL uuid slugs from the filterValues
    IUuidInputArgList inFilterValues = dataQueryBuilder.newUuidListArgs(listOfFilterValues.getListOfAllUriSlugs());
    // Build a predicate to represent the 'in' clause (will use one argument to hold all uuid values)
    return inFilterValues.buildFilter_ItemId_In(field(dataQueryBuilder.modelProvider()));
  }
  
  /**
   * Builds the same single-parameter IN list as the repository-model variant, on the SQL id field
   * from sql_field, and negates it when bNegativeFilter is set.
   */
  @Override
  public SqlPredicate sql_buildFilter_InValues(SqlQueryBuilder sqlQueryBuilder, ListOfFilterValues listOfFilterValues, boolean bAll, boolean bNegativeFilter)
                                               throws InvalidQueryStructureException
  {
    // Build a list of UUID slugs
    listOfFilterValues.buildListOfSlugsFromListOfValueObjects(sqlQueryBuilder.queryContext());
    // One query parameter to wrap ALL uuid slugs from the filterValues
    SqlQueryParamList paramList = sqlQueryBuilder.newUuidParameterList(listOfFilterValues.getListOfAllUriSlugs());
    // Build a predicate to represent the 'in' clause (will use one parameter to hold all uuid values)
    SqlPredicate filter = sql_field(sqlQueryBuilder.modelProvider()).inList(paramList);
    if (bNegativeFilter)
      return filter.not();
    else
      return filter;
  }

  /**
   * Returns false because the id column is compared directly, so no extra exists predicate is
   * added when IN values are negated.
   */
  @Override
  public boolean mustAddExistsFilterForNegatedInValues()
  {
    // No need to add 'exists' in case of querying by an 'item id'
    return false;
  }
  
  /**
   * Only EQUAL_TO is handled; any other operation raises an internal server error. The expression
   * must be a String URI, or the cast throws ClassCastException.
   */
  @Override
  public IPredicate buildFilter_Compare(DataQueryBuilder dataQueryBuilder, CompareOperation compareOperation, Object expressionToCompare) throws InvalidQueryStructureException
  {
    String uri = (String) expressionToCompare; // String value must be internal URI so that it can be converted to UUID
    // The UUID is taken from the decorated URI as a whole, while the SQL variant below first takes
    // the last URI segment.
    UUID itemId = UriDecorator.getUuidFromDecoratedUri(uri);
    
    // One query argument to wrap single UUID value
    IUUIDInputArg argUuid = dataQueryBuilder.newUuidArg(itemId);
    
    switch (compareOperation)
    {
    case EQUAL_TO:
      {
        // Build a predicate to represent the filter
        return field(dataQueryBuilder.modelProvider())._eq(argUuid);
      }

    default:
      throw RRSException.newInternalServerErrorException("Unimplemented ID comparison: " + compareOperation.toString()); //$NON-NLS-1$
    }    
  }
  
  @Override
  public SqlPredicate sql_buildFilter_Compare(SqlQueryBuilder sqlQueryBuilder, CompareOperation compareOperation, Object objExpressionToCompare)
                                              throws InvalidQueryStructureException
  {
    // The SQL variant reduces the URI to its last segment and strips decoration from it, and then
    // passes that string slug to the UUID parameter factory.
    String uri = (String) objExpressionToCompare; // String value must be internal URI so that it can be converted to UUID
    // and ensure correct formatting of the URI to satisfy future conversion into a UUID
    String itemId = UriDecorator.removeDecorationFromSlug(Jaf06Util.uriToLastSegment(uri));

    //one single query parameter to wrap UUID value
    SqlQueryParameter parameter = sqlQueryBuilder.newUuidParameter(itemId);

    switch (compareOperation)
    {
    case EQUAL_TO:
      return sql_field(sqlQueryBuilder.modelProvider()).isEqual(parameter);

    default:
      throw RRSException.newInternalServerErrorException("Unimplemented ID comparison: " + compareOperation.toString()); //$NON-NLS-1$
    }    
  }

  /**
   * Joins the previous item's dotted field name for this field object with the item-id name from
   * DngQueryFieldNames, separated by a dot through QItem.path.
   */
  @Override
  public String fieldName(IQueryModelProvider queryModelProvider) throws InvalidQueryStructureException
  {
    return QItem.path(
                      previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider),
                      DngQueryFieldNames.DB_CAA.itemId
                     );
  }
  
}
