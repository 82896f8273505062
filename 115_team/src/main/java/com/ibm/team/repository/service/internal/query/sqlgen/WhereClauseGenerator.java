package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.internal.queryast.Predicate;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;

/**
 * The WHERE clause of a query: the type condition of the root table when it stands alone (with
 * joins the FROM clause filters the root by type) and the query's filter.
 */
public class WhereClauseGenerator extends AbstractSqlGenerator {

    private QueryGenerator fParentQueryGenerator;

    private boolean fContinuesCondition = false;

    public WhereClauseGenerator(IComponentMetadataProviderManagerService cmpms, IMappingService mappingService) {
        super(cmpms, mappingService);
    }

    /**
     * The generator of the query this clause belongs to (sub-queries of the filter correlate with it).
     */
    public void parentQueryGenerator(QueryGenerator g) {
        fParentQueryGenerator = g;
    }

    /**
     * When set, the conditions continue a WHERE clause already started (they are added with "and").
     */
    public void continuesCondition(boolean b) {
        fContinuesCondition = b;
    }

    @Override
    public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException {
        boolean discriminator = tableJoins().hasDiscriminatorInWhereClause();
        Predicate filter = query().getFilter();
        // With neither condition nothing is written, not even "and" when continuing a clause.
        if (!discriminator && filter == null) {
            return;
        }
        // A sub-query has already written "where" for its correlation, so it continues with "and".
        b.append(fContinuesCondition ? " and " : " where "); //$NON-NLS-1$ //$NON-NLS-2$
        if (discriminator) {
            RootJoinStep root = tableJoins().rootTableExpression();
            // Parentheses keep an "or" inside the type condition or the filter from binding to the
            // other condition.
            b.openParen();
            root.discriminators().addDiscriminator(b, root.alias());
            b.closeParen();
            // "and" is added only when a filter follows, so the clause never ends with a dangling
            // "and".
            if (filter != null) {
                b.append(" and "); //$NON-NLS-1$
            }
        }
        if (filter != null) {
            PredicateGenerator p = predicateGen(filter);
            // Sub-queries in the filter correlate with the parent query and share its temp tables,
            // contexts and locale.
            p.parentQueryGenerator(fParentQueryGenerator);
            p.tempTables(tempTables());
            p.userSuppliedContextInfo(userSuppliedContextInfo());
            p.locale(locale());
            b.openParen();
            p.toSqlOn(b);
            b.closeParen();
        }
    }
}
