package com.ibm.team.repository.common.query.ast;

/**
 * An enumeration parameter.
 */
public interface IEnumInputArg extends IInputArg {
}
