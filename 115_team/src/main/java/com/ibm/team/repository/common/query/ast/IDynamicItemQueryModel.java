package com.ibm.team.repository.common.query.ast;

/**
 * The query model of an item type, with fields and references looked up by name.
 */
public interface IDynamicItemQueryModel extends IDynamicQueryModel, IItemQueryModel {
}
