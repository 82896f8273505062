/*
 * Makes an artifact's recent comment count available for sorting in generated SQL queries only.
 * The constructor derives a column alias from the view binding name once, and sql_setOrderBy
 * orders by the count column of the artifact model's recentCommentCount aggregate under that
 * alias. Data-query ordering is rejected.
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

public class QAttribute_rrmAggregate_recentCommentCount extends QAttribute implements IFieldValue_Sortable {

    ////////////////////////////////////////////////////////////////////////////
    //                                                      SQL Query Builder
    ////////////////////////////////////////////////////////////////////////////

    private final String    sSqlColumnAlias;
    
    public static IQSource appropriateQSource() {
        return QSource_ArtifactResource.instance();
    }

    public QAttribute_rrmAggregate_recentCommentCount(
        final String      sFieldObject,
        final IFieldPath  pathItem_Previous,
        final String      sViewBindingName) {

        super(sFieldObject, pathItem_Previous);

        // The alias is computed once here, and every later getSqlAlias call returns this same
        // string.
        this.sSqlColumnAlias = formatFieldAlias(sViewBindingName);
    }

    @Override
    public String getSqlAlias() {
        return sSqlColumnAlias;
    }

    // These fields can NOT be used in data queries!

    @Override
    public void setOrderBy(
        final DataQueryBuilder   dataQueryBuilder,
        final boolean            bIsAscOrder) {

        // Data-query callers always get UnsupportedOperationException; sorting works only through
        // sql_setOrderBy.
        throw new UnsupportedOperationException("This operation is to be used only with direct SQL queries, not data queries.");
    }


    @Override
    public void sql_setOrderBy(
        final SqlQueryBuilder    sqlQueryBuilder,
        final boolean            bIsAscOrder)  throws InvalidQueryStructureException {

        // The previous path item must resolve to an artifact SQL model, whose recent-comment
        // aggregate supplies the commentCount column that the ORDER BY uses under this attribute's
        // alias.
        final DBArtifactSqlQM queryModel_Artifacts = sql_getArtifactSqlQMFromPreviousPathItem(sqlQueryBuilder.modelProvider());
        sqlQueryBuilder.sqlQuery().addOrderBy(
            queryModel_Artifacts.recentCommentCount().commentCount(),
            getSqlAlias(),
            bIsAscOrder);
    }

}
