package com.ibm.team.repository.common.query.ast;

/**
 * A function of the values of many rows.
 */
public interface IAggregateFunction extends ISelectionElement {
}
