package com.ibm.team.repository.common.query.ast;

/**
 * A UUID parameter.
 */
public interface IUUIDInputArg extends IInputArg {
}
