package com.ibm.team.repository.common.query.ast;

/**
 * A query model reached by a multi-valued reference.
 */
public interface IManyItemQueryModel extends IItemQueryModel {
}
