package com.ibm.team.repository.common.query.ast;

/**
 * A numeric parameter.
 */
public interface INumericInputArg extends IInputArg {
}
