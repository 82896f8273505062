/*
 * Exposes an artifact's format as a selectable, filterable and sortable query attribute for two
 * back ends: the repository data-query API (methods without a prefix) and generated SQL (the sql_
 * methods). Both back ends follow the same order. First the format column is added to the
 * selection, filters and ordering are built against that same column, and after execution the
 * result-binding method turns the stored integer into the well-known format URI supplied by the
 * QueryContext. In the SQL path the previous path item may resolve to an artifact model, which is
 * read through its format column, or to a view model, which is read through its scope column. The
 * two alias suffix constants keep those columns apart, so selection, ordering and row reading must
 * all use the same suffix. Filter values are format names, optionally prefixed by the external RM
 * namespace URL; names that are not formats but contain '/' are handed to
 * QAttribute_rm_wrappedResourceMimeType as MIME types.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.resource;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.ArtifactFormats;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DngQueryFieldNames;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldPath;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Comparable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_FormatCheck;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Sortable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IQSource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.attribute.AbsQAttr_Selectable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source.QSource_ArtifactResource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.CompareOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.IDataRowWrapper;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.SqlQueryResultRow;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBTitledResourceSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBViewSqlQM;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel.DBArtifactQueryModel;
import com.ibm.rdm.service.query.DataQueryOrFilter;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

import java.util.Collection;
import java.util.List;

public class QAttribute_rmTypes_ArtifactFormat extends AbsQAttr_Selectable implements
                                                     IFieldValue_FormatCheck, IFieldValue_Comparable, IFieldValue_Sortable {

    /**
     * Reports the artifact-resource source singleton as the source this attribute belongs to.
     */
    public static IQSource appropriateQSource() {
        return QSource_ArtifactResource.instance();
    }

    public QAttribute_rmTypes_ArtifactFormat(
        final String      sFieldObject,
        final IFieldPath  pathItem_Previous,
        final String      sViewBindingName) {

        // The view binding name goes to AbsQAttr_Selectable, which supplies getSqlAlias() used as
        // the base of every column alias below.
        super(sFieldObject, pathItem_Previous, sViewBindingName);
    }

    @Override
    public void createResultBinding(
        final IQueryModelProvider  queryModelProvider,
        final QueryContext         queryContext,
              Result               result,
              IDataRowWrapper      dataRow)  throws InvalidQueryStructureException {

        // Reads the value under the previous item's field path joined with the artifactFormat
        // field name, which is the same field that addSelectionElements put into the selection.
        final Integer nFormatValue =
            dataRow.getInt(
                QItem.path(
                    previousPathItem().fieldNamePath(getFieldObject(), queryModelProvider),
                    DngQueryFieldNames.DBARTIFACT.artifactFormat));
        if (nFormatValue != null)
        {
            final ArtifactFormat    rrsFormat = ArtifactFormat.findArtifactFormat(nFormatValue);
            final ArtifactFormats   rrsFormat_LocalEnum;

            // WrapperResource is mapped straight to its local constant; every other format goes
            // through ArtifactFormats.valueOf(ArtifactFormat).
            if (ArtifactFormat.WrapperResource == rrsFormat) {
                rrsFormat_LocalEnum = ArtifactFormats.WrapperResource;
            } else {
                rrsFormat_LocalEnum = ArtifactFormats.valueOf(rrsFormat);
            }
            // The URI comes from the query context rather than from the enum, so the bound value
            // is whatever URI the context registers for that format.
            final String sResourceFormatUri =
                queryContext.getWellKnownArtifactFormat(rrsFormat_LocalEnum);
            createResultUriBinding(result, sResourceFormatUri);
        }
        
        // Else the database value is NULL => ignore, don't set any format.
    }


    @Override
    public void sql_createResultBinding(
        final QueryContext         queryContext,
              Result               result,
              SqlQueryResultRow    dataRow) {

        // Artifact rows carry the value under the _ARFT alias and view rows carry it under the
        // _VSCP alias. sql_addSelectionElements selects only one of the two, so a null here means
        // a view row or an artifact with no stored format.
        Integer nFormatValue = dataRow.getInt(getSqlAlias() + ALIASPOSTFIX_ArtifactFormat);
        if (nFormatValue == null) {
            nFormatValue = dataRow.getInt(getSqlAlias() + ALIASPOSTFIX_ViewScope);
            // Any other scope value, or a null one, leaves the result without a format binding.
            if ((nFormatValue != null) && (nFormatValue.intValue() == 5)) {
                // Views with scope 5 are reported with the Collection format
                final String sResourceFormatUri = queryContext.getWellKnownArtifactFormat(ArtifactFormats.Collection);
                createResultUriBinding(result, sResourceFormatUri);
            }
        } else {
            // Same mapping as createResultBinding: WrapperResource is matched directly and
            // everything else is converted with valueOf.
            final ArtifactFormat    rrsFormat = ArtifactFormat.findArtifactFormat(nFormatValue);
            final ArtifactFormats   rrsFormat_LocalEnum;

            if (ArtifactFormat.WrapperResource == rrsFormat) {
                rrsFormat_LocalEnum = ArtifactFormats.WrapperResource;
            } else {
                rrsFormat_LocalEnum = ArtifactFormats.valueOf(rrsFormat);
            }
            final String sResourceFormatUri = queryContext.getWellKnownArtifactFormat(rrsFormat_LocalEnum);
            createResultUriBinding(result, sResourceFormatUri);
        }
    }

    @Override
    public void addSelectionElements(
        final DataQueryBuilder                                dataQueryBuilder,
        final Collection<ISelectionElement>  listSelections)  throws InvalidQueryStructureException {

        // The data-query path always treats the previous item as an artifact and selects its
        // artifactFormat field.
        listSelections.add(getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider()).artifactFormat());
    }
    
    @Override
    public void sql_addSelectionElements(final SqlQueryBuilder  sqlQueryBuilder)  throws InvalidQueryStructureException {

        // The model type decides which column is selected. A model that is neither an artifact nor
        // a view adds nothing, so sql_createResultBinding later finds both aliases null and binds
        // nothing.
        final DBTitledResourceSqlQM  queryModel_TitledResource = sql_getTitledResourceSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
        if (queryModel_TitledResource instanceof DBArtifactSqlQM) {
            sqlQueryBuilder.sqlQuery().select(
                ((DBArtifactSqlQM)queryModel_TitledResource).artifactFormat(),
                getSqlAlias() + ALIASPOSTFIX_ArtifactFormat);
        } else if (queryModel_TitledResource instanceof DBViewSqlQM) {
            sqlQueryBuilder.sqlQuery().select(
                ((DBViewSqlQM)queryModel_TitledResource).scope(),
                getSqlAlias() + ALIASPOSTFIX_ViewScope);
        }
    }


    @Override
    public IPredicate buildFilter_Format(
        final DataQueryBuilder  dataQueryBuilder,
        final List<String>      listFormatValues)  throws InvalidQueryStructureException {

        // Builds one predicate per requested value and ORs them together, so a row matches if its
        // format equals any listed value.
        final DataQueryOrFilter  filterOrFormats = new DataQueryOrFilter();

        final DBArtifactQueryModel  queryModel_Artifact = getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider());
        final IEnumField            fieldFormat = queryModel_Artifact.artifactFormat();

        // For example, a list holding one format name and one MIME type string yields a format
        // equality ORed with a wrapped-resource MIME type predicate.
        for (String sFilterValue : listFormatValues) {
            final IPredicate  filterFormat = buildFilter(fieldFormat, queryModel_Artifact, dataQueryBuilder, sFilterValue);
            filterOrFormats.orFilter(filterFormat);
        }
        return filterOrFormats.get();
   }


    @Override
    public SqlPredicate sql_buildFilter_Format(
        final SqlQueryBuilder  sqlQueryBuilder,
        final List<String>     listFormatValues, 
        final boolean          bNegativeFilter)  throws InvalidQueryStructureException {


        // Starts as null, so an empty value list or a model of any other type returns null.
        SqlPredicate  filterOrFormats = null;

        final DBTitledResourceSqlQM  queryModel_TitledResource = sql_getTitledResourceSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
        if (queryModel_TitledResource instanceof DBArtifactSqlQM) {
            final DBArtifactSqlQM  queryModel_Artifact = (DBArtifactSqlQM)queryModel_TitledResource; 
            final SqlQMField       fieldFormat = queryModel_Artifact.artifactFormat();

            for (String sFilterValue : listFormatValues) {
                final SqlPredicate  filterFormat = sql_buildFilter(fieldFormat, queryModel_Artifact, sqlQueryBuilder, sFilterValue);
                // Folds each new predicate into the running disjunction from left to right.
                filterOrFormats = SqlPredicate.OR(filterOrFormats, filterFormat);
            }
            // Negation is applied once to the whole disjunction, so a negative filter keeps rows
            // matching none of the listed formats; a null disjunction is returned as is.
            if ((filterOrFormats != null) && bNegativeFilter) {
                return filterOrFormats.not();
            } else {
                return filterOrFormats;
            }

        } else if (queryModel_TitledResource instanceof DBViewSqlQM) {
            final DBViewSqlQM  queryModel_View = (DBViewSqlQM)queryModel_TitledResource;
            final SqlQMField   fieldFormat = queryModel_View.scope();

            // Only a positive filter naming "View" or the "*" wildcard selects views by scope. All
            // other view filters, including every negative one, become a scope equality against -1
            // built by sql_buildFilter_Compare on this same view model.
            if ((! bNegativeFilter) && (listFormatValues.contains("View") || listFormatValues.contains("*"))) {
                // Match views with scope 5
                filterOrFormats = sql_buildFilter(fieldFormat, sqlQueryBuilder, 5);
            } else {
                // Compare the view scope with -1
                filterOrFormats = sql_buildFilter_Compare(sqlQueryBuilder, CompareOperation.EQUAL_TO, -1);
            }
            return filterOrFormats;
        } else {
            // Models of neither type produce no predicate.
            return filterOrFormats;
        }
    }

    @Override
    public IPredicate buildFilter_Compare(
        final DataQueryBuilder   dataQueryBuilder,
        final CompareOperation   compareOperation,
        final Object             expressionToCompareWith)  throws InvalidQueryStructureException {

        // The comparison value is converted with toString and resolved by the same name and MIME
        // type lookup used for format filters.
        final DBArtifactQueryModel  queryModel_Artifact = getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider());
        final IEnumField fieldFormat          = queryModel_Artifact.artifactFormat();
        IPredicate       filterFormatCompare  = buildFilter(fieldFormat, queryModel_Artifact, dataQueryBuilder, expressionToCompareWith.toString());

        // Only EQUAL_TO and NOT_EQUAL_TO are supported; NOT_EQUAL_TO wraps the equality in _not(),
        // and any other operation raises an internal server error.
        switch (compareOperation) {
                case EQUAL_TO :
                    // nothing
                    break;
                case NOT_EQUAL_TO :
                    filterFormatCompare = (filterFormatCompare._not());
                    break;
                default :
                    throw RRSException.newInternalServerErrorException("Unimplemented " + fieldFormat.toString() + " comparison: " + compareOperation.toString());
            }
        return filterFormatCompare;
    }


    @Override
    public SqlPredicate sql_buildFilter_Compare(
        final SqlQueryBuilder    sqlQueryBuilder,
        final CompareOperation   compareOperation,
        final Object             expressionToCompareWith)  throws InvalidQueryStructureException {


        SqlPredicate filterCompareFormats = null;

        // The branch taken mirrors sql_addSelectionElements, so the comparison targets the same
        // column that was selected.
        final DBTitledResourceSqlQM queryModel_TitledResource = sql_getTitledResourceSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
        if (queryModel_TitledResource instanceof DBArtifactSqlQM) {
            final DBArtifactSqlQM  queryModel_Artifact = (DBArtifactSqlQM)queryModel_TitledResource; 
            final SqlQMField fieldFormat = queryModel_Artifact.artifactFormat();
            // Artifact rows compare by format name or MIME type, as in sql_buildFilter_Format.
            filterCompareFormats = sql_buildFilter(fieldFormat, queryModel_Artifact, sqlQueryBuilder, expressionToCompareWith.toString());

            switch (compareOperation) {
                    case EQUAL_TO :
                        // nothing
                        break;
                    case NOT_EQUAL_TO :
                        filterCompareFormats = filterCompareFormats.not(); 
                        break;
                    default :
                        throw RRSException.newInternalServerErrorException("Unimplemented " + fieldFormat.toString() + " comparison: " + compareOperation.toString());
            }

        } else if (queryModel_TitledResource instanceof DBViewSqlQM) {
            final DBViewSqlQM  queryModel_View = (DBViewSqlQM)queryModel_TitledResource;
            final SqlQMField   fieldFormat = queryModel_View.scope();
            // View rows compare by numeric scope, so the value must parse as an integer. For
            // example, "5" becomes scope = 5, while non-numeric text makes Integer.valueOf throw
            // NumberFormatException.
            filterCompareFormats = sql_buildFilter(fieldFormat, sqlQueryBuilder, Integer.valueOf(expressionToCompareWith.toString()).intValue());

            switch (compareOperation) {
                    case EQUAL_TO :
                        // nothing
                        break;
                    case NOT_EQUAL_TO :
                        filterCompareFormats = filterCompareFormats.not(); 
                        break;
                    default :
                        throw RRSException.newInternalServerErrorException("Unimplemented " + fieldFormat.toString() + " comparison: " + compareOperation.toString());
            }
        }
        // A model of neither type leaves the predicate null.
        return filterCompareFormats;
    }


    @Override
    public void setOrderBy(
        final DataQueryBuilder   dataQueryBuilder,
        final boolean            bIsAscOrder)  throws InvalidQueryStructureException {

        // Data-query ordering always uses the artifact format column.
        dataQueryBuilder.orderBy(getArtifactQMFromPreviousPathItem(dataQueryBuilder.modelProvider()).artifactFormat(), bIsAscOrder);
    }


    @Override
    public void sql_setOrderBy(
        final SqlQueryBuilder    sqlQueryBuilder,
        final boolean            bIsAscOrder)  throws InvalidQueryStructureException {

        // Orders by whichever column was selected, under the same alias used in
        // sql_addSelectionElements; other model types add no ordering.
        final DBTitledResourceSqlQM queryModel_TitledResource = sql_getTitledResourceSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
        if (queryModel_TitledResource instanceof DBArtifactSqlQM) {
            sqlQueryBuilder.sqlQuery().addOrderBy(
                ((DBArtifactSqlQM)queryModel_TitledResource).artifactFormat(),
                getSqlAlias() + ALIASPOSTFIX_ArtifactFormat,
                bIsAscOrder);
        } else if (queryModel_TitledResource instanceof DBViewSqlQM) {
            sqlQueryBuilder.sqlQuery().addOrderBy(
                ((DBViewSqlQM)queryModel_TitledResource).scope(),
                getSqlAlias() + ALIASPOSTFIX_ViewScope,
                bIsAscOrder);
        }
    }


    /**
     * Resolves one filter value into a data-query predicate. If the value starts with the external
     * RM namespace URL, that prefix is stripped, leaving the local name. A local name accepted by
     * ArtifactFormat.valueOf becomes an equality on its integer value. If valueOf rejects the name
     * with IllegalArgumentException, the unstripped value is tried as a MIME type, but only when
     * it contains '/'. Otherwise the result is null.
     */
    private static IPredicate buildFilter(
        final IEnumField                              fieldFormat,
        final DBArtifactQueryModel                    queryModel_Artifact,
        final DataQueryBuilder                        dataQueryBuilder,
        final String                                  sFormatName) {

        // This should really change to an instances map lookup rather than an edge case branch in the code.
        String sFormatName_Processed = sFormatName;
        if (sFormatName_Processed.startsWith(XmlNamespaces.EXTERNAL_RM.getURL())) {
            sFormatName_Processed = sFormatName_Processed.substring(XmlNamespaces.EXTERNAL_RM.getURL().length());
        }
        try {
            final ArtifactFormat  rrsFormat = ArtifactFormat.valueOf(sFormatName_Processed);
            final int             nFormatValue = rrsFormat.getIntValue();
            return fieldFormat._eq(nFormatValue);
        } catch (IllegalArgumentException unmappableFormat) {
            // Fall-through and try a mimetype lookup
            IPredicate filterFormat =  null;
            if (sFormatName.indexOf("/") >= 0) {
                filterFormat = QAttribute_rm_wrappedResourceMimeType.buildFilter(dataQueryBuilder, queryModel_Artifact, sFormatName);
            }
            return filterFormat;
        }
    }

    /**
     * Suffixes appended to getSqlAlias(), one per column kind, so artifact format and view scope
     * columns get distinct aliases within a row.
     */
    private static final String ALIASPOSTFIX_ArtifactFormat  = "_ARFT";
    private static final String ALIASPOSTFIX_ViewScope       = "_VSCP";

    /**
     * SQL counterpart of buildFilter, following the same prefix stripping, valueOf lookup and '/'
     * fallback. The format's integer value is passed as a bound query parameter instead of being
     * written into the SQL.
     */
    private static SqlPredicate sql_buildFilter(
        final SqlQMField                              fieldFormat,
        final DBArtifactSqlQM                         queryModel_Artifact,
        final SqlQueryBuilder                         sqlQueryBuilder,
        final String                                  sFormatName) {

        SqlPredicate  filterFormat = null;

        // This should really change to an instances map lookup rather than an edge case branch in the code.
        String sFormatName_Processed = sFormatName;
        if (sFormatName_Processed.startsWith(XmlNamespaces.EXTERNAL_RM.getURL())) {
            sFormatName_Processed = sFormatName_Processed.substring(XmlNamespaces.EXTERNAL_RM.getURL().length());
        }
        try {
            final ArtifactFormat    rrsFormat = ArtifactFormat.valueOf(sFormatName_Processed);
            final SqlQueryParameter queryParam_ArtifactFormatId = sqlQueryBuilder.newIntegerParameter(rrsFormat.getIntValue());
            filterFormat = fieldFormat.isEqual(queryParam_ArtifactFormatId);

        } catch (IllegalArgumentException unmappableFormat) {
            // Fall-through and try a mimetype lookup
            if (sFormatName.indexOf("/") >= 0) {
                filterFormat = QAttribute_rm_wrappedResourceMimeType.sql_buildFilter(sqlQueryBuilder, queryModel_Artifact, sFormatName);
            }
        }
        return filterFormat;
    }


    /**
     * Overload for view models: builds an equality between the given field and the scope number,
     * passed as a bound integer parameter.
     */
    private static SqlPredicate sql_buildFilter(
        final SqlQMField                              fieldFormat,
        final SqlQueryBuilder                         sqlQueryBuilder,
        final int                                     viewScope) {

        final SqlQueryParameter  queryParam_ArtifactFormatId = sqlQueryBuilder.newIntegerParameter(viewScope);
        final SqlPredicate       filterFormat = fieldFormat.isEqual(queryParam_ArtifactFormatId);

        return filterFormat;
    }
}
