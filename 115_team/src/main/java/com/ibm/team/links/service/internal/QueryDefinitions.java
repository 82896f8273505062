package com.ibm.team.links.service.internal;

import com.ibm.team.links.internal.links.query.BaseAuditableLinkQueryModel.AuditableLinkQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

/**
 * The fixed queries of the link service.
 */
final class QueryDefinitions {

    /** The links of a link type; parameter: the link type id. */
    static final IItemQuery IQRY_LINKS_BY_NAME;

    static {
        // A link keeps its link type id in the name column, so the query filters on name.
        AuditableLinkQueryModel model = AuditableLinkQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // This is the only input argument, so the type id is passed alone and in first position.
        IStringInputArg linkTypeId = query.newStringArg();
        query.filter(model.name()._eq(linkTypeId));
        IQRY_LINKS_BY_NAME = query;
    }

    private QueryDefinitions() {
    }
}
