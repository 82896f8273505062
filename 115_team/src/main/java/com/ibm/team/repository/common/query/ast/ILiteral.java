package com.ibm.team.repository.common.query.ast;

/**
 * A constant in a query.
 */
public interface ILiteral extends ISelectionElement {
}
