package com.ibm.team.repository.common.query.ast;

/**
 * An enumeration constant.
 */
public interface IEnumLiteral extends ILiteral {
}
