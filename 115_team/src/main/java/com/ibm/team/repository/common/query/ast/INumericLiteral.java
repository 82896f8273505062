package com.ibm.team.repository.common.query.ast;

/**
 * A numeric constant.
 */
public interface INumericLiteral extends ILiteral {
}
