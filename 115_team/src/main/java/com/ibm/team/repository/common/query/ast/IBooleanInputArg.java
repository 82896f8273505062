package com.ibm.team.repository.common.query.ast;

/**
 * A boolean parameter.
 */
public interface IBooleanInputArg extends IInputArg {
}
