package com.ibm.team.repository.common.query.ast;

/**
 * A function of values of one row.
 */
public interface IScalarFunction extends ISelectionElement {
}
