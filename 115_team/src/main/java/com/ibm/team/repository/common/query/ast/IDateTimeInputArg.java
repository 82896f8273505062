package com.ibm.team.repository.common.query.ast;

/**
 * A timestamp parameter.
 */
public interface IDateTimeInputArg extends IInputArg {
}
