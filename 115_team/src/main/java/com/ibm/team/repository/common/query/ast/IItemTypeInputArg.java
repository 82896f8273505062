package com.ibm.team.repository.common.query.ast;

/**
 * An item type parameter.
 */
public interface IItemTypeInputArg extends IInputArg {
}
