package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.query.ast.IAggregateFunction;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

/**
 * A query whose results are rows of selected values of the items that meet its condition.
 */
public interface IDataQuery extends IQuery {

    /**
     * Which properties the query service may blank out in the rows for readers who may not see
     * them.
     */
    enum RedactionRule {
        /** The query service applies its own rules. */
        USE_QUERY_SERVICE_RULES,
        /** Nothing is redacted. */
        NO_REDACT
    }

    /**
     * Creates data queries.
     */
    interface Factory {
        /** Returns a new query over the items of the model's type. */
        IDataQuery newInstance(IItemQueryModel model);
    }

    /** The factory for data queries. */
    Factory FACTORY = new Factory() {
        // Each call asks the query AST factory for a new query and sets it up as a data query over
        // the given model.
        public IDataQuery newInstance(IItemQueryModel model) {
            return QueryastFactory.eINSTANCE.createAstQuery().initDataQuery(model);
        }
    };

    /**
     * Narrows the return type of IQuery.filter so the call chains as a data query; a later filter
     * still replaces an earlier one.
     */
    IDataQuery filter(IPredicate predicate);

    /**
     * Narrows the return type of IQuery.distinct so it can be chained with select and the other
     * data query calls.
     */
    IDataQuery distinct();

    /** Adds the elements to the values each row holds, in order. */
    IDataQuery select(ISelectionElement... elements);

    /** Adds the element to the values each row holds. */
    IDataQuery select(ISelectionElement element);

    /** Returns the count of the results, to select. */
    IAggregateFunction count();

    /** Returns the count of the values of the field, to select. */
    IAggregateFunction count(IField field);

    /** Orders the rows by the field, ascending. */
    IDataQuery orderByAsc(IField field);

    /** Orders the rows by the field, descending. */
    IDataQuery orderByDsc(IField field);

    /** Whether the query runs against every stream and baseline. */
    void setQueryAgainstAllStreamsAndBaselines(boolean all);

    /** Returns the redaction rule; the default is the query service's rules. */
    RedactionRule getRedactionRule();

    /** Sets the redaction rule. */
    void setRedactionRule(RedactionRule rule);
}
