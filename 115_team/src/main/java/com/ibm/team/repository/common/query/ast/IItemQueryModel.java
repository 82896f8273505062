package com.ibm.team.repository.common.query.ast;

/**
 * The query model of an item type: its fields and references.
 */
public interface IItemQueryModel {
}
