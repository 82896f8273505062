package com.ibm.team.repository.common.query.ast;

/**
 * A query model reached by a single-valued reference or used as a query's root.
 */
public interface ISingleItemQueryModel extends IItemQueryModel {
}
