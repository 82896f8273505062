package com.ibm.team.repository.common.query.ast;

/**
 * An item handle parameter.
 */
public interface IItemHandleInputArg extends IInputArg {
}
