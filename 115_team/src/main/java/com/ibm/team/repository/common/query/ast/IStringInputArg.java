package com.ibm.team.repository.common.query.ast;

/**
 * A string parameter.
 */
public interface IStringInputArg extends IInputArg {
}
