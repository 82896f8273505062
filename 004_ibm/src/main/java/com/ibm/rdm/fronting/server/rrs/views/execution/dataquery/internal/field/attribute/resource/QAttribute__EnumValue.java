/*
 * Lets one enumeration-valued attribute be selected, filtered, sorted and turned back into result
 * URIs, through either a data-query AST or generated SQL. The constructor turns a map from
 * attribute-definition slugs to attribute-type URIs into a map keyed by definition UUID. Every
 * filter, the SQL ordering and result binding read that one map: its keys limit enum-value rows to
 * this attribute's definitions, and its values build and check URIs of the form
 * "typeUri#enumUuid". Most features come as a pair of methods, one taking a DataQueryBuilder and
 * an sql_ one taking a SqlQueryBuilder. Result binding reads the definition id and value fields
 * that the matching selection method added, so selection has to run first on each path.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DngQueryFieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Comparable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_ExistCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_InValuesCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_UnassignedCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbsQAttr_Selectable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IDataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IUuidInputArgList;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfFilterValues;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.ListOfUriSlugs;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.ISqlFieldDataType;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMFieldAggregated;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMTable;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParamList;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBEnumerationValueSqlQM;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBEnumerationValueQueryModel;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.query.DataQueryAndFilter;
import com.ibm.rdm.service.query.DataQueryOrFilter;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class QAttribute__EnumValue extends AbsQAttr_Selectable
   implements IFieldValue_InValuesCheck, IFieldValue_Comparable, IFieldValue_ExistCheck,
              IFieldValue_UnassignedCheck, IFieldValue_Sortable
{
    /**
     * sql_addSelectionElements selects columns under getSqlAlias() plus these suffixes, and
     * sql_createResultBinding reads them back under the same names, so the two must stay in step.
     */
    private static final String ALIASPOSTFIX_AttrDef_ItemId = "_ADID";
    private static final String ALIASPOSTFIX_Value = "_VAL";

    //
    // Class members
    //

    private final Map<UUID, String> mapAttrDefUuidsWithAttrTypeUris;
    /**
     * Returned as is by isMultivalued; no query building here reads it.
     */
    private final boolean bIsMultivalued;
    /**
     * Handed to the unassigned-filter helpers on both paths.
     */
    private final ListOfUriSlugs listObjectTypesUsingAttributes;


    //
    // Construction
    //

    public QAttribute__EnumValue(String sFieldObject,
                                 IFieldPath pathItem_Previous,
                                 String sViewBindingName,
                                 Map<String, String> mapAttrDefUuidsWithAttrTypeUris,
                                 boolean bIsMultivalued,
                                 ListOfUriSlugs listObjectTypesUsingAttributes)
    {
        super(sFieldObject, pathItem_Previous, sViewBindingName);

        // Each slug has its decoration removed and is parsed as a UUID. Collectors.toMap throws
        // IllegalStateException if two slugs reduce to the same UUID, and NullPointerException if
        // an attribute-type URI is null.
        this.mapAttrDefUuidsWithAttrTypeUris =
            mapAttrDefUuidsWithAttrTypeUris.entrySet().stream().
            collect(Collectors.toMap(e -> UUID.valueOf(UriDecorator.removeDecorationFromSlug(e.getKey())),
                                     e -> e.getValue()));

        this.bIsMultivalued = bIsMultivalued;

        this.listObjectTypesUsingAttributes = listObjectTypesUsingAttributes;
    }


    //
    // Result binding
    //

    @Override
    public void createResultBinding(IQueryModelProvider queryModelProvider,
                                    QueryContext queryContext,
                                    Result result,
                                    IDataRowWrapper dataRow)
        throws InvalidQueryStructureException
    {
        // The definition id tells which enum attribute this row's value belongs to. If the map has
        // no entry for it, the row belongs to some other enumeration attribute and nothing is
        // bound.
        UUID attrDefIdOfEntry =
            dataRow.getUUID(fieldName(queryModelProvider, DngQueryFieldNames.DBARTIFACT.enumAttrValue_definition_ref));

        String sAttributeTypeUri =  mapAttrDefUuidsWithAttrTypeUris.get(attrDefIdOfEntry);
        if (sAttributeTypeUri != null)
        {
            // Construct the requested URI, if we have a valid enum UUID
            UUID enumId = dataRow.getUUID(fieldName(queryModelProvider, DngQueryFieldNames.DBARTIFACT.enumAttrValue_value));
            if (enumId != null)
            {
                // Example: map {D1 -> typeUri}, row definition D1, value E5 gives typeUri + "#" +
                // E5's UUID value. This "type#enum" form is the one
                // QualifiedToEnumValueIdTransformFunction splits on '#'.
                final String uri = sAttributeTypeUri + "#" + enumId.getUuidValue();

                // Bind the URI.
                // Note: Only bind a value not yet included in this row of the result set.
                //       Otherwise we end up with repeated values.
                if (!valuePresent(uri, result))
                {
                    createResultUriBinding(result, uri);
                }
            }
        }
    }

    /**
     * Same steps as createResultBinding, but reads the columns by the alias-plus-suffix names that
     * sql_addSelectionElements registered, not by field paths.
     */
    @Override
    public void sql_createResultBinding(QueryContext queryContext,
                                        Result result,
                                        SqlQueryResultRow resultRow)
    {
        UUID attrDefIdOfEntry =
            resultRow.getUuid(getSqlAlias() + ALIASPOSTFIX_AttrDef_ItemId);

        String sAttributeTypeUri =  mapAttrDefUuidsWithAttrTypeUris.get(attrDefIdOfEntry);
        if (sAttributeTypeUri != null)
        {
            // Construct the requested URI, if we have a valid enum UUID
            UUID enumId = resultRow.getUuid(getSqlAlias() + ALIASPOSTFIX_Value);
            if (enumId != null)
            {
                final String uri = sAttributeTypeUri + "#" + enumId.getUuidValue();

                // Bind the URI.
                // Note: Only bind a value not yet included in this row of the result set.
                //       Otherwise we end up with repeated values.
                if (!valuePresent(uri, result))
                {
                    createResultUriBinding(result, uri);
                }
            }
        }
    }

    //
    // Selection
    //

    @Override
    public void addSelectionElements(DataQueryBuilder dataQueryBuilder,
                                     Collection<ISelectionElement> selectionElements)
        throws InvalidQueryStructureException
    {
        // The value model is reached through the artifact model of the previous path item, so the
        // selected fields belong to the outer query's join.
        BaseDBEnumerationValueQueryModel.ManyDBEnumerationValueQueryModel enumAttrValueQueryModel =
            enumAttrValueQueryModel(dataQueryBuilder);

        // The definition id is selected next to the value so that createResultBinding can tell
        // which attribute each value row belongs to.
        final IUUIDField keyField = enumAttrValueQueryModel.attributeDefinition().itemId();
        final IField valueField = enumAttrValueQueryModel.value();

        // Only the value field is checked for an earlier add, so a second call leaves the
        // collection unchanged. Both fields are always added together.
        if ((valueField != null) && (!selectionElements.contains(valueField)))
        {
            ((Collection) selectionElements).add(keyField);
            ((Collection) selectionElements).add(valueField);
        }
    }

    @Override
    public void sql_addSelectionElements(SqlQueryBuilder sqlQueryBuilder)
        throws InvalidQueryStructureException
    {
        DBEnumerationValueSqlQM enumAttrValueSqlQM =
            sql_enumAttrValueSqlQM(sqlQueryBuilder.modelProvider());

        // Both columns are aliased with this field's SQL alias, so several enum attributes in one
        // query do not collide.
        sqlQueryBuilder.sqlQuery().select(enumAttrValueSqlQM.attributeDefinition_itemId(),
                                          getSqlAlias() + ALIASPOSTFIX_AttrDef_ItemId);
        sqlQueryBuilder.sqlQuery().select(enumAttrValueSqlQM.value(),
                                          getSqlAlias() + ALIASPOSTFIX_Value);
    }

    //
    // IFieldValue_Sortable implementations
    //

    @Override
    public void setOrderBy(DataQueryBuilder dataQueryBuilder, boolean bIsAscOrder)
    {
        //
        // This operation should only be used with SQL queries, not data queries.
        //
        throw new UnsupportedOperationException("This operation is to be used only with direct SQL queries, not data queries.");
    }

    /**
     * Sorts on an aggregate of each artifact's enum values, built in a joined table that is
     * limited to this attribute's definition ids and its resolved attribute-type ids.
     */
    @Override
    public void sql_setOrderBy(SqlQueryBuilder sqlQueryBuilder, boolean bIsAscOrder)
        throws InvalidQueryStructureException
    {
        // Get the SQL Query Model for the domain model element represented by the previous path item.
        DBArtifactSqlQM queryModel_Artifacts =
            sql_getArtifactSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());

        // Get the SQL Query Model for the ordering field
        DBEnumerationValueSqlQM queryModel_EnumValue = queryModel_Artifacts.enumAttrValue();

        // Get the joined table for ordering.
        SqlQMTable tableToOrder =
            queryModel_EnumValue.
                newSqlQMTableJoinedToOrder(getAttrDefParamList(sqlQueryBuilder),
                                           getAttrTypeParamList(sqlQueryBuilder),
                                           "VALUE_AGGREGATED");

        // The column name "VALUE_AGGREGATED" must match the name given to
        // newSqlQMTableJoinedToOrder, and the value is treated as an INTEGER for ordering.
        SqlQMFieldAggregated fieldToOrder = new SqlQMFieldAggregated(tableToOrder,
                                                                     "VALUE_AGGREGATED",
                                                                     ISqlFieldDataType.INTEGER);
        sqlQueryBuilder.sqlQuery().addOrderBy(fieldToOrder, getSqlAlias(), bIsAscOrder);
    }

    //
    // IFieldValue_Comparable implementations
    //

    @Override
    public IPredicate buildFilter_Compare(DataQueryBuilder dataQueryBuilder,
                                          CompareOperation compareOperation,
                                          Object expressionToCompareWith)
        throws InvalidQueryStructureException
    {
        // The transformer is built for decorated values: the type part of the expression has its
        // decoration removed before it is checked against this attribute's type URIs. It throws
        // IllegalStateException if the value has no '#'-separated type part or names another type.
        QualifiedToEnumValueIdTransformFunction transformer =
            new QualifiedToEnumValueIdTransformFunction(true, mapAttrDefUuidsWithAttrTypeUris.values());

        // Only the last URI segment is used, and the transformer maps it to the enum value's UUID.
        final UUID uuidValue =
            transformer.apply(Jaf06Util.uriToLastSegment(expressionToCompareWith.toString(), true));

        IUUIDInputArg value = dataQueryBuilder.newUuidArg(uuidValue);

        BaseDBEnumerationValueQueryModel.ManyDBEnumerationValueQueryModel enumAttrValueQueryModel =
            enumAttrValueQueryModel(dataQueryBuilder);

        // Equality on the value field of the artifact's enum-value model; the two supported
        // operations reuse this predicate.
        IPredicate predicate = enumAttrValueQueryModel.value()._eq(value);

        switch (compareOperation)
        {
            case EQUAL_TO:     return predicate;
            // NOT_EQUAL_TO negates the equality. Any other operation, such as an ordering
            // comparison, is reported as an internal server error.
            case NOT_EQUAL_TO: return predicate._not();
            default:
                throw RRSException.newInternalServerErrorException(
                            "Unimplemented " + enumAttrValueQueryModel.value().toString() +
                            " comparison: " + compareOperation.toString());
        }
    }

    /**
     * The SQL form wraps the test in EXISTS over enum-value rows. It needs a definition id in this
     * attribute's list and a value equal to the given enum UUID.
     */
    @Override
    public SqlPredicate sql_buildFilter_Compare(SqlQueryBuilder sqlQueryBuilder,
                                                CompareOperation compareOperation,
                                                Object objExpressionToCompare)
        throws InvalidQueryStructureException
    {
        // Fix up the expression value to a common format.
        QualifiedToEnumValueIdTransformFunction transformer =
            new QualifiedToEnumValueIdTransformFunction(true, mapAttrDefUuidsWithAttrTypeUris.values());

        final UUID uuidValue =
            transformer.apply(Jaf06Util.uriToLastSegment(objExpressionToCompare.toString(), true));

        // Get the SQL Query Model for the enum value
        DBEnumerationValueSqlQM enumAttrValueSqlQM =
            sql_enumAttrValueSqlQM(sqlQueryBuilder.modelProvider());

        // Limits the subquery to this attribute's definitions, so the same enum UUID stored under
        // another attribute does not match.
        SqlPredicate predicateOnAttrDef =
            enumAttrValueSqlQM.attributeDefinition_itemId().
            inList(getAttrDefParamList(sqlQueryBuilder));

        SqlQueryParameter parameterValue = sqlQueryBuilder.newUuidParameter(uuidValue);
        SqlPredicate predicateOnValue = enumAttrValueSqlQM.value().isEqual(parameterValue);

        // Add an EXISTS clause
        SqlPredicate predicate = enumAttrValueSqlQM.newExistsPredicate(predicateOnAttrDef, predicateOnValue);

        switch (compareOperation)
        {
            case EQUAL_TO:     return predicate;
            // Negating the whole EXISTS means an artifact passes NOT_EQUAL_TO when none of its
            // rows for these definitions hold the value. This includes artifacts with no value at
            // all.
            case NOT_EQUAL_TO: return predicate.not();
            default:
                throw RRSException.newInternalServerErrorException(
                            "Unimplemented " + enumAttrValueSqlQM.value().toString() +
                            " comparison: " + compareOperation.toString());
        }
    }

    //
    // IFieldValue_ExistCheck implementations
    //

    /**
     * Return an existence-check query.
     *
     * @param dataQueryBuilder - Used to build the query.
     * @param negativeFilter -  A negated filter?
     *
     * @return The query used to determine existence.
     */
    @Override
    public IPredicate buildFilter_Exists(DataQueryBuilder dataQueryBuilder, boolean negativeFilter)
        throws InvalidQueryStructureException
    {
        //
        // Construct an exists filter over all attribute definitions of this attribute.
        //
        IPredicate filterExists = buildExistsFilter(dataQueryBuilder, /*predicate*/null);

        // With a null predicate, buildExistsFilter tests only for some enum-value row under one of
        // this attribute's definitions.
        if (negativeFilter)
        {
            return filterExists._not();
        }
        else
        {
            return filterExists;
        }
    }

    @Override
    public SqlPredicate sql_buildFilter_Exists(SqlQueryBuilder sqlQueryBuilder, boolean bNegativeFilter)
        throws InvalidQueryStructureException
    {
        // Get the SQL Query Model for the enum value
        DBEnumerationValueSqlQM enumAttrValueSqlQM =
            sql_enumAttrValueSqlQM(sqlQueryBuilder.modelProvider());

        // Same test as the data-query form: EXISTS over enum-value rows whose definition id is in
        // this attribute's list, negated when asked.
        SqlPredicate predicateOnAttrDef =
            enumAttrValueSqlQM.attributeDefinition_itemId().inList(getAttrDefParamList(sqlQueryBuilder));

        // Build an exists predicate on the attribute definitions.
        SqlPredicate predicate =
            enumAttrValueSqlQM.newExistsPredicate(predicateOnAttrDef);

        if (bNegativeFilter)
        {
            return predicate.not();
        }
        else
        {
            return predicate;
        }
    }

    //
    // IFieldValue_InValuesCheck implementations
    //

    @Override
    public IPredicate buildFilter_InValues(DataQueryBuilder dataQueryBuilder,
                                           ListOfFilterValues listOfFilterValues,
                                           boolean bAll)
        throws InvalidQueryStructureException
    {
        // Flatten the list of filter values, so that it can be easier manipulated downstream
        listOfFilterValues.buildListOfSlugsFromListOfValueObjects(dataQueryBuilder.queryContext());

        // Flattened slugs are parsed as plain "type#enum" UUIDs, so the transformer is told they
        // carry no decoration.
        QualifiedToEnumValueIdTransformFunction function =
            new QualifiedToEnumValueIdTransformFunction(false /*bIsDecoratedValue*/, mapAttrDefUuidsWithAttrTypeUris.values());

        IPredicate filter;

        // Example: inner lists [[A,B],[C]] give exists(value in {A,B}) AND exists(value in {C}),
        // so the artifact must hold at least one value from each inner list.
        if (bAll)
        {
            // For each set of qualified enum values look for entries for this attribute that
            // reference those enum values. Since different artifacts will reference different
            // subsets of the potential enum values, we look for whether an artifact contains
            // values in each subset -- if so, then the artifact has values for the set intersection.
            BaseDBEnumerationValueQueryModel.ManyDBEnumerationValueQueryModel enumQM =
                enumAttrValueQueryModel(dataQueryBuilder);

            DataQueryAndFilter filterAnd = new DataQueryAndFilter();

            for (ListOfUriSlugs listOfUriSlugs : listOfFilterValues.getListOfListOfUriSlugs())
            {
                // Lists.transform returns a lazy view, so parsing and type checks, and any
                // IllegalStateException they throw, happen when newUuidListArgs reads the list.
                List<UUID> uuidList = Lists.transform(listOfUriSlugs, function);

                IUuidInputArgList inIds = dataQueryBuilder.newUuidListArgs(uuidList);

                IPredicate predicateInEnums =
                    inIds.buildFilter_ItemId_In(existsCheckEnumAttrValueQueryModel().value());

                IPredicate filterExists = buildExistsFilter(dataQueryBuilder, predicateInEnums);

                filterAnd.andFilter(filterExists);
            }

            filter = filterAnd.get();
        }
        else
        {
            // Any-of case: one exists filter over the flattened slugs of every inner list, so one
            // matching value is enough.
            List<UUID> uuidList = Lists.transform(listOfFilterValues.getListOfAllUriSlugs(), function);

            IUuidInputArgList inIds = dataQueryBuilder.newUuidListArgs(uuidList);

            IPredicate inClause =
                inIds.buildFilter_ItemId_In(existsCheckEnumAttrValueQueryModel().value());

            filter = buildExistsFilter(dataQueryBuilder, inClause);
        }

        return filter;
    }

    @Override
    public SqlPredicate sql_buildFilter_InValues(SqlQueryBuilder sqlQueryBuilder,
                                                 ListOfFilterValues listOfFilterValues,
                                                 boolean bAll,
                                                 boolean bNegativeFilter)
        throws InvalidQueryStructureException
    {
        // Starts null and is combined in the bAll loop. If the outer list is empty, the bAll
        // branch returns null.
        SqlPredicate filter = null;

        // Flatten the list of filter values, so that it can be easier manipulated downstream
        listOfFilterValues.buildListOfSlugsFromListOfValueObjects(sqlQueryBuilder.queryContext());

        QualifiedToEnumValueIdTransformFunction function =
            new QualifiedToEnumValueIdTransformFunction(false /*bIsDecoratedValue*/, mapAttrDefUuidsWithAttrTypeUris.values());

        // Get the SQL Query Model for the enum value
        DBEnumerationValueSqlQM enumAttrValueSqlQM =
            sql_enumAttrValueSqlQM(sqlQueryBuilder.modelProvider());

        // Shared by every EXISTS below, so each subquery sees only this attribute's definitions.
        SqlPredicate predicateOnAttrDef =
            enumAttrValueSqlQM.attributeDefinition_itemId().inList(getAttrDefParamList(sqlQueryBuilder));

        if (bAll)
        {
            // For each set of qualified enum values look for entries for this attribute that
            // reference those enum values. Since different artifacts will reference different
            // subsets of the potential enum values, we look for whether an artifact contains
            // values in each subset -- if so, then the artifact has values for the set intersection.

            for (ListOfUriSlugs listOfUriSlugs : listOfFilterValues.getListOfListOfUriSlugs())
            {
                List<UUID> uuidList = Lists.transform(listOfUriSlugs, function);
                SqlQueryParamList paramList = sqlQueryBuilder.newUuidParameterList(uuidList);
                SqlPredicate predicateInEnums = enumAttrValueSqlQM.value().inList(paramList);

                SqlPredicate filterExists = enumAttrValueSqlQM.newExistsPredicate(predicateOnAttrDef, predicateInEnums);

                // Append this predicate
                if (bNegativeFilter)
                {
                    // Negated all-of uses De Morgan: NOT(E1 AND E2) becomes NOT E1 OR NOT E2. The
                    // artifact is kept when it lacks a value from at least one inner list.
                    filter = SqlPredicate.OR(filter, filterExists.not());
                }
                else
                {
                    // Positive all-of needs every per-list EXISTS to hold.
                    filter = SqlPredicate.AND(filter, filterExists);
                }
            }
        }
        else
        {
            // Any-of case: one EXISTS over the value list flattened from all inner lists.
            List<UUID> uuidList = Lists.transform(listOfFilterValues.getListOfAllUriSlugs(), function);
            SqlQueryParamList paramList = sqlQueryBuilder.newUuidParameterList(uuidList);
            SqlPredicate predicateInEnums = enumAttrValueSqlQM.value().inList(paramList);

            filter = enumAttrValueSqlQM.newExistsPredicate(predicateOnAttrDef, predicateInEnums);

            // Negation here means the artifact has no value from the whole list for these
            // definitions. This also covers artifacts with no value.
            if (bNegativeFilter && (filter != null))
            {
                filter = filter.not();
            }
        }

        return filter;
    }

    /**
     * The negated in-values SQL is already built from NOT EXISTS over this attribute's rows, so
     * the caller need not add a separate exists check.
     */
    @Override
    public boolean mustAddExistsFilterForNegatedInValues()
    {
        //
        // The "exists" check is already built into the filter, so return FALSE.
        //
        return false;
    }

    //
    // IFieldValue_UnassignedCheck implementations
    //

    @Override
    public IPredicate buildFilter_Unassigned(DataQueryBuilder dataQueryBuilder)
        throws InvalidQueryStructureException
    {
        // An unassigned check depends on which object types use the attribute, so it is handed to
        // the shared helper with this field and that type list.
        return buildUnassignedFilterUsingObjectTypes(dataQueryBuilder, this, listObjectTypesUsingAttributes);
    }

    @Override
    public SqlPredicate sql_buildFilter_Unassigned(SqlQueryBuilder sqlQueryBuilder)
        throws InvalidQueryStructureException
    {
        return sql_buildUnassignedFilterUsingObjectTypes(sqlQueryBuilder, this, listObjectTypesUsingAttributes);
    }

    //
    // Value multiplicity
    //

    @Override
    public boolean isMultivalued()
    {
        return bIsMultivalued;
    }

    /**
     * An artifact can have several enum-value rows for one attribute, so one result may be built
     * from several query rows. valuePresent keeps the repeated URIs out.
     */
    @Override
    public boolean mayTakeMultipleRowsInQueryResults()
    {
        return true;
    }


    //
    // Utilities
    //

    private String fieldName(IQueryModelProvider queryModelProvider, String sName)
        throws InvalidQueryStructureException
    {
        // Prefixes sName with the previous path item's field-name path, so the row lookup uses the
        // same qualified name as the joined field.
        return QItem.path(previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider), sName);
    }

    /**
     * Linear scan of the result's bindings. A match needs a URI binding with the same URI and a
     * name that starts with this view binding name, so the same URI bound for another view column
     * does not count.
     */
    private boolean valuePresent( final String uri, Result result )
    {
        for (Binding binding : result.getBindings())
        {
            if (binding.getBindingType().equals(Binding.BINDING_TYPE.URI)
             && binding.getUri().equals(uri)
             && binding.getName().startsWith(getViewBindingName()))
            {
                return true;
            }
        }
        return false;
    }


    //
    // Internals
    //

    private IPredicate buildExistsFilter(DataQueryBuilder dataQueryBuilder, IPredicate predicate)
        throws InvalidQueryStructureException
    {
        // Example: definitions {D1,D2} and predicate P give EXISTS over root artifacts where the
        // root item id equals the outer artifact's id and (definition = D1 OR definition = D2) AND
        // P. If the map is empty, existsFilter stays null and P is not added either.
        IPredicate existsFilter = null;

        for (UUID sAttrDefUuid : mapAttrDefUuidsWithAttrTypeUris.keySet())
        {
            IPredicate extraExistsFilter = existsCheckEnumAttrValueQueryModel().attributeDefinition().itemId().
                _eq(dataQueryBuilder.newUuidArg(sAttrDefUuid));

            if (extraExistsFilter != null)
            {
                existsFilter = DataQueryOrFilter.or(existsFilter, extraExistsFilter);
            }
        }
        
        if (predicate != null)
        {
            if (existsFilter != null)
            {
                existsFilter = existsFilter._and(predicate);
            }
        }

        // The outer artifact model, from the previous path item, supplies the item id that the
        // exists subquery on ROOT is joined to.
        BaseDBArtifactQueryModel.DBArtifactQueryModel queryModel =
            getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider());
        
        IPredicate filterExists = queryModel._exists(BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT,
                                                     BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.itemId(),
                                                     queryModel.itemId(),
                                                     existsFilter);

        return filterExists;
    }

    /**
     * Fields here come from the static ROOT model used inside exists subqueries.
     * enumAttrValueQueryModel gives the outer query's model, and the two are not interchangeable.
     */
    private static BaseDBEnumerationValueQueryModel.ManyDBEnumerationValueQueryModel existsCheckEnumAttrValueQueryModel()
    {
        return BaseDBArtifactQueryModel.DBArtifactQueryModel.ROOT.enumAttrValue();
    }

    private BaseDBEnumerationValueQueryModel.ManyDBEnumerationValueQueryModel enumAttrValueQueryModel(DataQueryBuilder dataQueryBuilder)
        throws InvalidQueryStructureException
    {
        return getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider()).enumAttrValue();
    }

    private DBEnumerationValueSqlQM sql_enumAttrValueSqlQM(ISqlQueryModelProvider queryModelProvider)
        throws InvalidQueryStructureException
    {
        return sql_getArtifactSqlQMFromPreviousPathItem(queryModelProvider).enumAttrValue();
    }

    // Get the list of attribute definition IDs to be used as parameters
    protected SqlQueryParamList getAttrDefParamList(SqlQueryBuilder sqlQueryBuilder)
    {
        // Built from the map keys, one parameter per attribute definition of this attribute.
        return  sqlQueryBuilder.newUuidParameterList(mapAttrDefUuidsWithAttrTypeUris.keySet());
    }

    // Get the list of attribute type IDs to be used as parameters
    protected SqlQueryParamList getAttrTypeParamList(SqlQueryBuilder sqlQueryBuilder)
    {
        // Several definitions can share one attribute type, so each type URI is resolved once.
        // URIs with no model item handle are skipped, and the list follows the map's value order.
        ArrayList<UUID> listResult = new ArrayList<UUID>();

        HashSet<String> setDupCheck = new HashSet<String>();

        IUriToModelItemHandleConverter uriToItemHandleConverter =
            sqlQueryBuilder.queryContext().getUriToItemHandleConverter();

        for (String sAttrTypeUri : mapAttrDefUuidsWithAttrTypeUris.values())
        {
            if (setDupCheck.add(sAttrTypeUri))
            {
                Optional<IModelItemHandle> handle =
                    uriToItemHandleConverter.getHandleFromFrontingUri(sAttrTypeUri, null);

                if (handle.isPresent())
                {
                    listResult.add(handle.get().getItemId());
                }
            }
        }

        return sqlQueryBuilder.newUuidParameterList(listResult);
    }

    /**
     * Turns "typeId#enumId" into the enum UUID after checking that typeId is one of this
     * attribute's types. Example: "T1#E5" with T1 known gives E5. "T1", "a#b#c" and "T1#" all
     * throw, since String.split drops trailing empty strings and leaves "T1#" with one part.
     */
    private static final class QualifiedToEnumValueIdTransformFunction implements Function<String, UUID>
    {
        private final Collection<String> listAttrDataTypeUris;
        private final boolean isDecorated;

        protected QualifiedToEnumValueIdTransformFunction(boolean isDecorated, Collection<String> listAttrDataTypeUris)
        {
            this.listAttrDataTypeUris = listAttrDataTypeUris;
            this.isDecorated = isDecorated;
        }

        @Override
        public UUID apply(String qualifiedValue)
        {
            if (qualifiedValue == null)
            {
                throw new IllegalStateException("Enumeration values should be a#b");
            }
            
            String ids[] = qualifiedValue.split("#");

            if (2 == ids.length)
            {
                UUID attrTypeId;
                
                // Decorated type parts have their decoration removed before UUID parsing; plain
                // ones are parsed as they are.
                if (isDecorated)
                {
                    attrTypeId = UUID.valueOf(UriDecorator.removeDecorationFromSlug(ids[0]));
                }
                else
                {
                    attrTypeId = UUID.valueOf(ids[0]);
                }
                
                boolean idFound = false;
                // Linear search over the attribute's type URIs, comparing the UUID from each URI
                // with the parsed type id.
                for(String uri : listAttrDataTypeUris)
                {
                    if(UriDecorator.getUuidFromDecoratedUri(uri).equals(attrTypeId))
                    {
                        idFound = true;
                        break;
                    }                    
                }

                if(!idFound)
                {
                    throw new IllegalStateException("Attempt to build an inValues clause with values from a different attribute type");
                }
                
                // Only the enum part is returned; the type part served only to check the value.
                return UUID.valueOf(ids[1]);
            }
            else
            {
                throw new IllegalStateException("Enumeration values should be a#b");
            }
        }
    }
}
