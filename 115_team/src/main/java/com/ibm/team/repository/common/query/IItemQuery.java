package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A query whose results are handles of the items that meet its condition.
 */
public interface IItemQuery extends IQuery {

    /**
     * Creates item queries.
     */
    interface Factory {
        /** Returns a new query over the items of the model's type. */
        IItemQuery newInstance(IItemQueryModel model);
    }

    /** The factory for item queries. */
    Factory FACTORY = new Factory() {
        // Each call starts a new AST query and sets it up to return item handles for the model's
        // type.
        public IItemQuery newInstance(IItemQueryModel model) {
            return QueryastFactory.eINSTANCE.createAstQuery().initItemQuery(model);
        }
    };

    /**
     * Narrows IQuery's return type so filter, distinct and the ordering calls chain as an item
     * query.
     */
    IItemQuery filter(IPredicate predicate);

    IItemQuery distinct();

    IItemQuery orderByAsc(IField field);

    IItemQuery orderByDsc(IField field);
}
